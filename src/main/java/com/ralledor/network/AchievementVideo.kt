/*
 * Encodes a four-second, 24 fps H.264 MP4 of frames drawn by a renderer and writes it to the given
 * file. It picks the largest of three portrait sizes that an encoder accepts. Each frame is drawn
 * into a bitmap and handed on with its timestamp, and encoded output is drained into a muxer
 * between frames and again after end of stream. The muxer starts only when the codec reports its
 * output format, and the track index comes from that event. Cancellation is polled on each frame
 * and each drain pass, and any failure is held until resources are released, then rethrown.
 */
package com.ralledor.network

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.SystemClock
import android.view.Surface
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

object AchievementVideo {
    @Throws(IOException::class)
    fun write(
        file: File,
        renderer: AchievementRenderer,
        options: AchievementOptions,
        lowMemory: Boolean,
        cancelled: () -> Boolean,
        progress: (Int) -> Unit,
    ) {
        val fps = 24
        // Sizes are tried in order, largest first. The first size with a matching AVC encoder
        // wins; if none has one, an IllegalStateException is thrown.
        val sizes = listOf(
            Pair(720, 1280),
            Pair(540, 960),
            Pair(360, 640),
        )
        val format = sizes.asSequence()
            .map { (w, h) ->
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                    setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                    )
                    // 720x1280 gets 4 Mbps and the smaller sizes get 2 Mbps. A key frame is
                    // requested every second.
                    setInteger(MediaFormat.KEY_BIT_RATE, if (w >= 720) 4_000_000 else 2_000_000)
                    setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                }
            }
            .firstOrNull { MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(it) != null }
            ?: throw IllegalStateException("AVC encoder unavailable")
        // The encoder is looked up again for the chosen format to get its name; the filter above
        // already found one for this format.
        val codec = MediaCodec.createByCodecName(
            requireNotNull(MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format))
        )
        var muxer: MediaMuxer? = null
        var egl: CardEncoderSurface? = null
        var inputSurface: Surface? = null
        var bitmap: Bitmap? = null
        var codecStarted = false
        var muxerStarted = false
        var muxerStopped = false
        var track = -1
        var samples = 0
        val buffer = MediaCodec.BufferInfo()
        // A non-final drain polls without waiting and returns as soon as the codec has nothing
        // ready. The final drain waits 10 ms per poll until end of stream and fails after 15
        // seconds.
        fun drain(output: MediaMuxer, end: Boolean) {
            val deadline = SystemClock.elapsedRealtime() + 15_000
            while (true) {
                if (cancelled()) throw CancellationException()
                val index = codec.dequeueOutputBuffer(buffer, if (end) 10_000L else 0L)
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!end) return
                    if (SystemClock.elapsedRealtime() < deadline) continue
                    throw IllegalStateException("Video encoder timed out")
                }
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The format event must come once, before any data. It adds the single track
                    // and starts the muxer.
                    check(!muxerStarted)
                    track = output.addTrack(codec.outputFormat)
                    output.start()
                    muxerStarted = true
                    continue
                }
                if (index < 0) continue
                try {
                    // Codec config data is dropped by zeroing its size, so only frame samples
                    // reach the muxer.
                    if (buffer.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) buffer.size = 0
                    if (buffer.size > 0) {
                        check(muxerStarted)
                        val data = requireNotNull(codec.getOutputBuffer(index))
                        data.position(buffer.offset)
                        data.limit(buffer.offset + buffer.size)
                        output.writeSampleData(track, data, buffer)
                        samples += 1
                    }
                } finally {
                    // The buffer is returned in finally, so it goes back to the codec even if
                    // writing the sample throws.
                    codec.releaseOutputBuffer(index, false)
                }
                if (buffer.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
        // Holds the failure so that cleanup runs before it is rethrown.
        var primary: Throwable? = null
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            inputSurface = codec.createInputSurface()
            egl = CardEncoderSurface(inputSurface)
            codec.start()
            codecStarted = true
            val output = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
            val width = format.getInteger(MediaFormat.KEY_WIDTH)
            val height = format.getInteger(MediaFormat.KEY_HEIGHT)
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // 24 fps times 4 gives 96 frames, which is four seconds.
            val total = fps * 4
            for (frame in 0 until total) {
                if (cancelled()) throw CancellationException()
                drain(output, false)
                val saved = canvas.save()
                // The renderer draws in 720x1280 units; at 540x960 this scales both axes by 0.75.
                canvas.scale(width / 720f, height / 1280f)
                // The time argument runs from 2.5 at frame 0 to about 6.46 at frame 95, or stays
                // at 2.5 when lowMemory is set.
                renderer.draw(canvas, options, if (lowMemory) 2.5f else 2.5f + frame / fps.toFloat())
                canvas.restoreToCount(saved)
                // Presentation time is in nanoseconds, so frame 24 gives 1,000,000,000.
                egl.frame(bitmap, frame * 1_000_000_000L / fps)
                drain(output, false)
                // Encoding reports at most 95: frame 0 gives 0 and frame 95 gives 95. The value
                // 100 follows only after the muxer stops.
                progress((frame + 1) * 95 / total)
            }
            codec.signalEndOfInputStream()
            drain(output, true)
            // Fails before the file is finished if no encoded sample was written.
            check(samples > 0)
            output.stop()
            muxerStopped = true
            progress(100)
        } catch (error: Throwable) {
            primary = error
        } finally {
            // Release failures are ignored so they never mask the outcome of encoding.
            bitmap?.recycle()
            runCatching { egl?.close() }
            runCatching { inputSurface?.release() }
            if (codecStarted) runCatching { codec.stop() }
            runCatching { codec.release() }
            // Only a muxer that was started and not yet stopped is stopped here.
            if (muxerStarted && !muxerStopped) runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
        }
        if (primary != null) throw primary
    }
}
