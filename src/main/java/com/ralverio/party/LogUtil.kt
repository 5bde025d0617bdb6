/*
 * Wraps android.util.Log so that every message is prefixed with the current thread's name and the
 * simple class and method name of the code that called the logger, read from the live stack trace.
 * Each level (d, e, i, p, v, w) has a plain-message form and a vararg form whose pieces are
 * joined; most levels also have an Int-only format form and a general format form. Most of these
 * methods check a fixed mode flag before building any string. memoryCheck logs heap figures
 * through the info level and, when given a Handler, reschedules itself.
 */
package com.ralverio.party

import android.os.Handler
import android.util.Log

object LogUtil {

  private const val appTag = "Party"
  /**
   * Resolves to "Party_Profiling", so profiling output can be filtered apart from the plain
   * "Party" tag even though both are written at verbose priority.
   */
  private const val appProfilingTag = "${appTag}_Profiling"

  /**
   * Depth of the frame reported as the caller, counted from the top of Thread.getStackTrace. It
   * assumes exactly one public logging method and one xImple method lie between the caller and
   * getCallerMethodInfoAsString. Adding or removing a wrapper layer shifts which frame is named.
   */
  private const val DEBUG_STACK_INDEX = 6
  /**
   * Delay in milliseconds, the unit Handler.postDelayed takes, so memoryCheck runs every 10
   * seconds.
   */
  private const val MEMORY_CHECK_INTERVAL = 10000L

  private const val isProfilingLogMode = false
  private const val isDebuggingMode = false
  private const val isVerboseLogMode = false
  private val isInfoLogMode = false

  private fun dImple(msgObj: Any?) {
    Log.d(appTag, "${getCallerMethodInfoAsString()} $msgObj")
  }

  private fun eImple(msgObj: Any?) {
    Log.e(appTag, "${getCallerMethodInfoAsString()} $msgObj")
  }

  private fun iImple(msgObj: Any?) {
    Log.i(appTag, "${getCallerMethodInfoAsString()} $msgObj")
  }

  private fun pImple(msgObj: Any?) {
    Log.v(appProfilingTag, "${getCallerMethodInfoAsString()} $msgObj")
  }

  private fun vImple(msgObj: Any?) {
    Log.v(appTag, "${getCallerMethodInfoAsString()} $msgObj")
  }

  private fun wImple(msgObj: Any?) {
    Log.w(appTag, "${getCallerMethodInfoAsString()} $msgObj")
  }

  /** Calls String.format with the same arguments; supports 1 to 9 arguments, otherwise returns an empty string */
  private fun formatIntArgs(format: String, vararg args: Int): String {
    // toTypedArray boxes the ints so they can be spread into String.format's Object varargs; e.g.
    // ("%d of %d", 3, 7) gives "3 of 7".
    if (args.size in 1..9) {
      val formatted = String.format(format, *args.toTypedArray())
      return formatted
    } else {
      return ""
    }
  }

  private fun getCallerMethodInfoAsString(): String {
    val stackInfo = getTraceInfoByIndex(DEBUG_STACK_INDEX)
    val fullClassName = stackInfo.className
    val className = getSimpleClassName(fullClassName)
    val methodName = stackInfo.methodName
    val threadName = Thread.currentThread().name
    // For a call from HomeScreen.onResume on the main thread this gives
    // "[thread:main][HomeScreen.onResume()]".
    return "[thread:$threadName][$className.$methodName()]"
  }

  private fun getSimpleClassName(fullClassName: String): String {
    // "com.ralverio.party.LogUtil" gives "LogUtil". Nested classes keep their "$" part, e.g.
    // "Outer$Inner". lastOrNull skips empty segments left by a trailing dot.
    val nodes: List<String> = fullClassName.split(Regex("\\."))
    val className = nodes.lastOrNull { it.isNotEmpty() } ?: ""
    return className
  }

  private fun getTraceInfoByIndex(index: Int) = Thread.currentThread().stackTrace[index]

  private fun stringJoin(vararg args: Any?): String {
    // Pieces are appended with no separator, and a null piece becomes "null"; e.g. d("count=", 3)
    // yields "count=3". 256 is only the initial capacity.
    val builder = StringBuilder(256)
    for (arg in args) {
      builder.append(arg)
    }
    val s = builder.toString()
    return s
  }

  fun d(msg: Any) {
    if (!isLogOutputEnabled()) return
    dImple(msg)
  }

  fun dfi(format: String, vararg args: Int) {
    if (!isLogOutputEnabled()) return
    val msgObj = formatIntArgs(format, *args)
    dImple(msgObj)
  }

  fun dfs(format: String, vararg args: Any) {
    if (!isLogOutputEnabled()) return
    val msgObj = String.format(format, *args)
    dImple(msgObj)
  }

  fun e(msg: Any) {
    if (!isLogOutputEnabled()) return
    eImple(msg)
  }

  fun efi(format: String, vararg args: Int) {
    if (!isLogOutputEnabled()) return
    val msgObj = formatIntArgs(format, *args)
    eImple(msgObj)
  }

  fun efs(format: String, vararg args: Any) {
    val msgObj = String.format(format, *args)
    eImple(msgObj)
  }

  fun i(msg: Any) {
    if (!isInfoLogMode) return
    iImple(msg)
  }

  fun ifi(format: String, vararg args: Int) {
    if (!isInfoLogMode) return
    val msgObj = formatIntArgs(format, *args)
    iImple(msgObj)
  }

  fun ifs(format: String, vararg args: Any) {
    if (!isInfoLogMode) return
    val msgObj = String.format(format, *args)
    iImple(msgObj)
  }

  fun p(msg: Any) {
    if (!isProfilingLogMode) return
    pImple(msg)
  }

  fun pfi(format: String, vararg args: Int) {
    if (!isProfilingLogMode) return
    val msgObj = formatIntArgs(format, *args)
    pImple(msgObj)
  }

  fun pfs(format: String, vararg args: Any) {
    if (!isProfilingLogMode) return
    val msgObj = String.format(format, *args)
    pImple(msgObj)
  }

  fun v(msg: Any) {
    if (!isVerboseLogMode) return
    vImple(msg)
  }

  fun vfi(format: String, vararg args: Int) {
    if (!isVerboseLogMode) return
    val msgObj = formatIntArgs(format, *args)
    vImple(msgObj)
  }

  fun vfs(format: String, vararg args: Any) {
    if (!isVerboseLogMode) return
    val msgObj = String.format(format, *args)
    vImple(msgObj)
  }

  fun w(msg: Any) {
    if (!isLogOutputEnabled()) return
    wImple(msg)
  }

  fun wfi(format: String, vararg args: Int) {
    if (!isLogOutputEnabled()) return
    val msgObj = formatIntArgs(format, *args)
    wImple(msgObj)
  }

  fun wfs(format: String, vararg args: Any) {
    val msgObj = String.format(format, *args)
    wImple(msgObj)
  }

  /**
   * A call with exactly one argument resolves to the non-vararg d(msg) overload, so this joining
   * form runs only for zero or two or more arguments. The same holds for the other vararg
   * overloads below.
   */
  fun d(vararg args: Any) {
    if (!isLogOutputEnabled()) return
    val msgObj = stringJoin(*args)
    dImple(msgObj)
  }

  fun e(vararg args: Any) {
    if (!isLogOutputEnabled()) return
    val msgObj = stringJoin(*args)
    eImple(msgObj)
  }

  fun i(vararg args: Any) {
    if (!isInfoLogMode) return
    val msgObj = stringJoin(*args)
    iImple(msgObj)
  }

  fun p(vararg args: Any) {
    if (!isProfilingLogMode) return
    val msgObj = stringJoin(*args)
    pImple(msgObj)
  }

  fun v(vararg args: Any) {
    if (!isVerboseLogMode) return
    val msgObj = stringJoin(*args)
    vImple(msgObj)
  }

  fun w(vararg args: Any) {
    if (!isLogOutputEnabled()) return
    val msgObj = stringJoin(*args)
    wImple(msgObj)
  }

  /**
   * The Throwable is interpolated into a string, so only its toString, the class and message, is
   * logged and not its stack trace.
   */
  fun e(e: Throwable) {
    if (!isLogOutputEnabled()) return
    eImple(e)
  }

  /**
   * Returns isDebuggingMode. The d, e and w methods that check a flag check this one, while the i,
   * p and v methods use their own flags.
   */
  private fun isLogOutputEnabled(): Boolean {
    if (isDebuggingMode) {
      return true
    }

    return false
  }

  fun memoryCheck(handler: Handler?) {
    if (!isInfoLogMode) return
    val runtime = Runtime.getRuntime()
    val total = runtime.totalMemory()
    val free = runtime.freeMemory()
    // Shifting right by 10 divides by 1024 to give KB; e.g. 268435456 bytes becomes 262144 KB.
    val used = total - free
    val max = runtime.maxMemory()
    // The pieces are joined with no spaces, giving text such as "Memory total=262144KB, free=...".
    // Because this goes through the vararg i overload, the frame reported as the caller is
    // memoryCheck itself.
    i(
      "Memory total=",
      (total shr 10).toInt(),
      "KB",
      ", free=",
      (free shr 10).toInt(),
      "KB",
      ", used=",
      (used shr 10).toInt(),
      "KB",
      ", max=",
      (max shr 10).toInt(),
      "KB",
    )

    if (handler != null) {
      // Each run posts a new lambda, so the repeating chain continues until the handler's pending
      // callbacks are cleared, its looper stops, or the info flag check returns early.
      val mCheckMemory = { memoryCheck(handler) }
      handler.postDelayed(mCheckMemory, MEMORY_CHECK_INTERVAL)
    }
  }
}
