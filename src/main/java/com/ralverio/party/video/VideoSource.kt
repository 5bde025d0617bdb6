/*
 * Decodes an H.264 stream with a MediaCodec that renders directly onto the Surface from
 * SurfaceManagerImpl, with native code reached through nativePtr. start, given the size and
 * SPS/PPS, must succeed before feedFrame and render can decode; stop or release end it. Surface
 * changes arrive through the listener set at construction and become native pause, resume or
 * update calls, and onUpdateSurface moves the codec output. Results are ErrorCode values as Ints.
 * On API 34 and lower, codec failures are classified for recovery; on newer versions they are
 * logged and reported as success.
 */
package com.ralverio.party.video

import android.media.MediaCodec
import android.media.MediaCodec.CodecException
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import resources.Logger
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

class VideoSource

@Throws(IOException::class)
constructor() {
  companion object {
    /**
     * True for API 34 and lower, so 33 gives true and 35 gives false.
     */
    internal fun needsLegacyCodecRecovery(sdkInt: Int): Boolean = sdkInt <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    /**
     * A rebuild is signalled only when the decoder is running with a surface; any other state
     * reports success.
     */
    internal fun classifyIllegalStateException(started: Boolean, hasSurface: Boolean): ErrorCode =
        if (started && hasSurface) ErrorCode.RECOVERABLE else ErrorCode.SUCCESS
  }

  private external fun nativeOnFirstFrameRendered(ptr: Long)
  private external fun nativePause(ptr: Long)
  private external fun nativeResume(ptr: Long)
  private external fun nativeUpdateSurface(ptr: Long)
  enum class ErrorCode(val value: Int) {
    SUCCESS(0),
    TRANSIENT(-1),
    RECOVERABLE(-2),
    FATAL(-3),
    ;
    companion object {
      fun success(): Int = SUCCESS.value
      fun transient(): Int = TRANSIENT.value
      fun recoverable(): Int = RECOVERABLE.value
      fun fatal(): Int = FATAL.value
    }
  }

  private val mimeType: String = MediaFormat.MIMETYPE_VIDEO_AVC
  private val codec: MediaCodec
  private val useLegacyCodecRecovery = needsLegacyCodecRecovery(Build.VERSION.SDK_INT)
  private var started: Boolean = false
  private var surface: Surface? = null
  private var outputFormat: MediaFormat? = null
  // Set by start. Each frame is shown at this nanoTime base plus its presentation time: a base of
  // 5,000,000,000 ns and 40,000 us give 5,040,000,000 ns.
  private var baseRenderTimestampNs: Long = 0
  private var nativePtr: Long = 0

  private fun callNativeOnFirstFrameRendered() = nativeOnFirstFrameRendered(nativePtr)
  private fun callNativePause() = nativePause(nativePtr)
  private fun callNativeResume() = nativeResume(nativePtr)
  private fun callNativeUpdateSurface() = nativeUpdateSurface(nativePtr)

  private fun decideRenderTimestampNs(presentationTimeUs: Long): Long {
    return baseRenderTimestampNs + TimeUnit.MICROSECONDS.toNanos(presentationTimeUs)
  }

  // Transient is checked first, so an exception flagged both ways maps to TRANSIENT.
  private fun parseCodecException(e: CodecException): Int =
    when {
      e.isTransient -> ErrorCode.transient()
      e.isRecoverable -> ErrorCode.recoverable()
      else -> ErrorCode.fatal()
    }

  private fun handleCodecException(e: CodecException): Int {
    if (!useLegacyCodecRecovery) {
      Logger.info(e)
      return ErrorCode.success()
    }

    Logger.warn(
      "$e, isRecoverable: ${e.isRecoverable}, isTransient: ${e.isTransient}, errorCode: ${e.errorCode}",
    )
    return parseCodecException(e)
  }

  private fun handleIllegalStateException(e: IllegalStateException): Int {
    Logger.info(e)
    if (!useLegacyCodecRecovery) {
      return ErrorCode.success()
    }

    return classifyIllegalStateException(started, surface != null).value
  }

  private fun setSurface(s: Surface?) {
    Logger.info("Surface changed")
    val oldSurface = surface
    // On the legacy path, passing the same surface again does nothing, which avoids a needless
    // native pause and resume.
    if (useLegacyCodecRecovery && oldSurface === s) {
      return
    }

    surface = s

    // Clearing the surface always pauses, and so does a swap on the legacy path. Otherwise native
    // code updates the output in place and nothing else runs.
    if (oldSurface != null) {
      when {
        s == null -> callNativePause()
        useLegacyCodecRecovery -> callNativePause()
        else -> callNativeUpdateSurface()
      }

      if (!useLegacyCodecRecovery) {
        return
      }
    }

    // Reached for a first surface, or after the legacy pause. Any non-null surface then resumes
    // native code.
    if (surface != null) {
      callNativeResume()
    }
  }

  init {
    Logger.info("init")
    // The listener slot holds one callback, so this replaces any earlier one. The current surface
    // is read directly, without a native call.
    SurfaceManagerImpl.setSurfaceListener { s: Surface? -> setSurface(s) }
    surface = SurfaceManagerImpl.getSurface()

    codec = MediaCodec.createDecoderByType(mimeType)

    Logger.info("Codec name: ${codec.getCodecInfo().name}")

    for (type in codec.getCodecInfo().getSupportedTypes()) {
      val caps = codec.getCodecInfo().getCapabilitiesForType(type)
      Logger.info("AdaptivePlayback: ${caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback)}")

      Logger.info("Support  360p:${caps.getVideoCapabilities().isSizeSupported( 640,  360)}")
      Logger.info("Support  480p:${caps.getVideoCapabilities().isSizeSupported( 720,  480)}")
      Logger.info("Support  720p:${caps.getVideoCapabilities().isSizeSupported(1280,  720)}")
      Logger.info("Support 1080p:${caps.getVideoCapabilities().isSizeSupported(1920, 1080)}")
      Logger.info("Support 2160p:${caps.getVideoCapabilities().isSizeSupported(3840, 2160)}")
    }
  }

  private fun updateBaseRenderTimestampNs() {
    val delayMs: Long = 100
    // Frames are scheduled 100 ms after start; a nanoTime of 1,000,000,000 gives a base of
    // 1,100,000,000.
    baseRenderTimestampNs = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMs)
  }

  fun onPause() {
    Logger.info("Paused")
  }

  fun onResume() {
    Logger.info("Resumed")
  }

  fun onUpdateSurface() {
    // setOutputSurface needs a configured codec, so before start a change is only recorded, and
    // start then uses that surface.
    if (!started) return

    surface?.let {
      codec.setOutputSurface(it)
      Logger.info("Surface updated")
    }
  }

  fun release() {
    Logger.info("release")
    stop()
    codec.release()
    SurfaceManagerImpl.setSurfaceListener(null)
    nativePtr = 0
  }

  fun render(): Int {
    try {
      val bufferInfo = MediaCodec.BufferInfo()

      // The timeout is in microseconds, so this waits up to 30 ms for decoded output.
      var outputBufferIndex =
        codec.dequeueOutputBuffer(
          bufferInfo,
          30000L,
        )
      when {
        outputBufferIndex >= 0 -> {
          val renderTimestampNs = decideRenderTimestampNs(bufferInfo.presentationTimeUs)
          // Passing a timestamp renders this buffer to the surface at that time instead of at
          // once.
          codec.releaseOutputBuffer(outputBufferIndex, renderTimestampNs)
        }
        outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
          outputFormat = codec.outputFormat
          Logger.info("Output format changed: $outputFormat")
        }
        // No output within the timeout still returns success.
        outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> { }
        else -> Logger.info("Unexpected info code: $outputBufferIndex")
      }

      return ErrorCode.success()
    } catch (e: CodecException) {
      return handleCodecException(e)
    } catch (e: IllegalStateException) {
      return handleIllegalStateException(e)
    } catch (e: Exception) {
      Logger.error(e)
      return ErrorCode.fatal()
    }
  }

  fun feedFrame(buffer: ByteBuffer, timestampUs: Long): Int {
    try {
      buffer.order(ByteOrder.nativeOrder())
      // Waits up to 60 ms. With no free input buffer the frame is dropped and success is still
      // returned.
      val inputBufferIndex = codec.dequeueInputBuffer(60000L)
      if (inputBufferIndex >= 0) {
        val inputBuffer = codec.getInputBuffer(inputBufferIndex)
        inputBuffer?.put(buffer)

        // The size is the buffer's capacity, not its remaining bytes, so the whole buffer is
        // queued as one frame.
        codec.queueInputBuffer(
          inputBufferIndex,
          0,
          buffer.capacity(),
          timestampUs,
          0,
        )
      }

      return ErrorCode.success()
    } catch (e: CodecException) {
      return handleCodecException(e)
    } catch (e: IllegalStateException) {
      return handleIllegalStateException(e)
    } catch (e: Exception) {
      Logger.error(e)
      return ErrorCode.fatal()
    }
  }

  fun setNativePtr(nativePtr: Long) {
    this.nativePtr = nativePtr
  }

  fun start(
    width: Int,
    height: Int,
    sps: ByteBuffer,
    pps: ByteBuffer,
  ): Int {
    Logger.info("start: $width x $height")
    if (started) {
      Logger.info("Already started")
      return ErrorCode.success()
    }

    // Without a surface, start reports success but leaves the codec unstarted. Because started
    // stays false, later IllegalStateExceptions then classify as success.
    if (surface == null) {
      Logger.info("No valid surface to render")
      return ErrorCode.success()
    }

    sps.order(ByteOrder.nativeOrder())
    pps.order(ByteOrder.nativeOrder())

    val format = MediaFormat.createVideoFormat(mimeType, width, height)
    // csd-0 and csd-1 hand the SPS and PPS to the decoder as codec-specific data.
    format.setByteBuffer("csd-0", sps)
    format.setByteBuffer("csd-1", pps)
    Logger.info("Input format: $format")

    codec.setOnFrameRenderedListener(
      { mediaCodec, _, _ ->
        // Only the first rendered frame is reported
        mediaCodec.setOnFrameRenderedListener(null, null)

        callNativeOnFirstFrameRendered()
      },
      null,
    )

    try {
      codec.configure(format, surface, null, 0)
      outputFormat = codec.outputFormat
      Logger.info("Initial output format: $outputFormat")
      codec.start()
      started = true

      updateBaseRenderTimestampNs()
      return ErrorCode.success()
    } catch (e: Exception) {
      Logger.error(e)
      return ErrorCode.fatal()
    }
  }

  // Returns true only if a running codec was stopped, or, on the legacy path, reset after stop
  // threw.
  fun stop(): Boolean {
    Logger.info("stop")
    if (!started) {
      Logger.info("Not started")
      return false
    }

    try {
      codec.stop()
      started = false

      return true
    } catch (e: Exception) {
      Logger.error(e)

      if (!useLegacyCodecRecovery) {
        return false
      }

      try {
        codec.reset()
        started = false

        return true
      } catch (e2: Exception) {
        Logger.error(e2)
      }

      return false
    }
  }
}
