/*
 * Finds the highest of four fixed AVC resolutions at which the platform's chosen decoder reports
 * achievable frame rates fast enough, and caches that resolution together with its rate range.
 * getMetrics runs the probe lazily on first use, and later calls reuse the cached value. Any
 * failure during the codec query falls back to 720p.
 */
package com.ralverio.party.video

import android.media.MediaCodecList
import android.media.MediaFormat
import com.ralverio.party.LogUtil

class VideoCapability {

    enum class Resolution(val value: Int) {
        k1080p(1080),
        k720p(720),
        k540p(540),
        k360p(360);

        companion object {
            /**
             * Throws NoSuchElementException on an unknown value. It is only fed heights from
             * RESOLUTIONS, and each of those has a matching entry.
             */
            fun fromInt(value: Int) = Resolution.values().first { it.value == value }
        }
    }

    fun getMetrics(): String {
        if (maxResolution == null) {
            getSupportedMaxResolution()
        }
        // For example, a cached k1080p with range [60, 120] gives "1080: [60, 120]". If no size
        // qualified, frameRates stays unset and only the resolution prints.
        return "${maxResolution.toString().removePrefix("k")}: $frameRates"
    }

    fun getSupportedMaxResolution(): Resolution {
        if (maxResolution != null) {
            LogUtil.d("maxResolution: $maxResolution (from cache)")
            return maxResolution!!
        }

        val t0 = System.currentTimeMillis()

        // Kept when the query throws or when no listed size passes the rate test.
        var maxResolution = Resolution.k720p // you can change this default resolution

        try {
            // Constants
            val CODEC_NAME = "video/avc"
            val RESOLUTIONS = arrayOf(
                Pair(1920, 1080),
                Pair(1280, 720),
                Pair(960, 540),
                Pair(640, 360),
            )

            // Create MediaFormat to query
            val mediaFormat = MediaFormat().apply {
                setString(MediaFormat.KEY_MIME, CODEC_NAME)
            }

            // Query MediaCodecInfo for the specified MediaFormat
            val mediaCodecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            // Returns null when no decoder handles the format. The following first() then throws
            // NoSuchElementException, which is caught below.
            val decoder = mediaCodecList.findDecoderForFormat(mediaFormat)
            val codecInfo = mediaCodecList.codecInfos.first { info -> info.name == decoder }

            // Check if CODEC_NAME is found
            if (codecInfo.supportedTypes.contains(CODEC_NAME)) {
                // Query MediaCodecInfo.CodecCapabilities for CODEC
                val capabilities = codecInfo.getCapabilitiesForType(CODEC_NAME)

                // Check which resolutions the decoder supports. The highest one with a
                // sufficient frame rate is taken.
                for (res in RESOLUTIONS) {
                    val width = res.first
                    val height = res.second
                    LogUtil.d("checking resolution: ($width, $height)")
                    // Null when the device publishes no measured rates for this size, and the next
                    // smaller size is then tried.
                    val supported = capabilities.videoCapabilities.getAchievableFrameRatesFor(width, height)
                    if (supported != null) {
                        LogUtil.d("range: $supported")
                        // Integer division means the lower bound must be at least 60: 59 / 2 = 29
                        // fails, while 60 / 2 = 30 passes.
                        if ((supported.lower) / 2 >= 30) {
                            maxResolution = Resolution.fromInt(height)
                            frameRates = supported.toString()
                            LogUtil.d("maxResolution: $maxResolution, frameRates: $frameRates")
                            break
                        }
                    }
                }
            } else {
                throw Exception("$CODEC_NAME not found")
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        }

        val t1 = System.currentTimeMillis()
        LogUtil.d("elapsed ${t1 - t0} [ms]")

        // Cached even after a failure, so the probe never reruns.
        this.maxResolution = maxResolution
        return maxResolution
    }

    private var maxResolution : Resolution? = null
    private var frameRates = ""
}
