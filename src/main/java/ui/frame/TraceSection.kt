package ui.frame

import com.facebook.systrace.Systrace

/** Traces a section from construction until [close]; meant for try-with-resources or `use`. */
class TraceSection(sectionName: String) : AutoCloseable {
  init {
    Systrace.beginSection(0L, sectionName)
  }

  override fun close() {
    // Close exactly once, on the thread that opened it, so begin and end stay paired.
    Systrace.endSection(0L)
  }
}
