/*
 * Mixes three voice parts over looping background music into a single 44.1 kHz stereo WAV.
 * assemble reads each part, converts it to the target format, normalizes it and applies the voice
 * gain; the BGM asset goes through the same conversion and normalization. Timeline.from then lays
 * out the segments back to back in frames: intro, voice 1, buffer 1, voice 2, buffer 2, voice 3,
 * outro. mixBgm fills the output with looped BGM at a per-frame level from bgmGainAt, and
 * overlayVoice then adds each voice at its start frame. bgmGainAt picks a dB level for the current
 * segment and multiplies it by a linear fade that applies only in the intro and outro.
 */
package cn.alravio.chenhua.generation

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException

internal const val DEFAULT_BGM_ASSET_PATH = "bgm/Across_the_Morning_Floor.mp3"

internal const val TARGET_SAMPLE_RATE = 44_100

internal const val TARGET_CHANNELS = 2

internal const val TAG = "MorningTalk"

/**
 * Multiplies in Long because Int ms × 44 100 would overflow above about 48 700 ms, and the
 * division truncates, so 250 ms gives 11 025 frames.
 */
internal fun msToFrames(ms: Int): Int = ms.toLong()
    .times(TARGET_SAMPLE_RATE)
    .div(1_000L)
    .toInt()

class ThreePartMorningAudioMixer(
    context: Context,
    private val settings: AudioMixSettings = AudioMixSettings(),
    private val bgmAssetPath: String = DEFAULT_BGM_ASSET_PATH,
    private val decoder: AssetAudioDecoder = AssetAudioDecoder(context.applicationContext)
) : ThreePartAudioAssembler {

    @Throws(IOException::class)
    override fun assemble(partFiles: List<File>, outputFile: File): File {
        val startedAt = System.currentTimeMillis()
        // Timeline and bgmGainAt index the voices and starts 0..2, so any other count fails here
        // with IllegalArgumentException.
        require(partFiles.size == 3) { "Three-part morning audio requires exactly 3 voice parts" }
        Log.d(TAG, "Audio mix assemble started: parts=${partFiles.map { it.length() }} bgm=$bgmAssetPath")
        val voices = partFiles.map { readVoicePart(it).toFormat(TARGET_SAMPLE_RATE, TARGET_CHANNELS).normalized().withGainDb(settings.voiceGainDb) }
        val bgm = decoder.decode(bgmAssetPath).toFormat(TARGET_SAMPLE_RATE, TARGET_CHANNELS).normalized()
        // mixBgm loops with frame % bgm.frameCount, so an empty BGM would divide by zero.
        require(bgm.frameCount > 0) { "BGM asset contains no audio frames" }

        val timeline = Timeline.from(voices, settings)
        // Samples are interleaved, two per frame, so frame f, channel c lives at f * 2 + c.
        val output = FloatArray(timeline.totalFrames * TARGET_CHANNELS)
        Log.d(TAG, "Audio mix timeline: voiceDurations=${voices.map { it.durationMs }}ms bgmDuration=${bgm.durationMs}ms total=${timeline.totalFrames * 1000L / TARGET_SAMPLE_RATE}ms samples=${output.size}")
        val mixStartedAt = System.currentTimeMillis()
        // The BGM must be written first because mixBgm assigns with = while overlayVoice adds with
        // +=; in the other order the voices would be overwritten. The summed samples are not
        // clamped here.
        mixBgm(output, bgm, timeline)
        voices.forEachIndexed { index, voice ->
            overlayVoice(output, voice, timeline.voiceStarts[index])
        }
        Log.d(TAG, "Audio mix samples completed in ${System.currentTimeMillis() - mixStartedAt}ms")
        val writeStartedAt = System.currentTimeMillis()
        PcmWavReaderWriter.write(
            file = outputFile,
            audio = PcmAudio(
                sampleRate = TARGET_SAMPLE_RATE,
                channels = TARGET_CHANNELS,
                samples = output
            )
        )
        Log.d(TAG, "Audio mix WAV written: bytes=${outputFile.length()} writeMs=${System.currentTimeMillis() - writeStartedAt} totalMs=${System.currentTimeMillis() - startedAt}")
        return outputFile
    }

    // Falls back to the general decoder when the part is not a plain 16-bit PCM WAV.
    private fun readVoicePart(file: File): PcmAudio = try {
        PcmWavReaderWriter.read(file)
    } catch (error: IllegalArgumentException) {
        // Only these two reader messages switch to the general decoder; any other
        // IllegalArgumentException from the WAV reader propagates.
        if (error.message?.contains("not a standard WAV") == true || error.message?.contains("must be 16-bit PCM WAV") == true) {
            decoder.decodeFile(file)
        } else {
            throw error
        }
    }

    // The BGM loops to cover the whole timeline.
    private fun mixBgm(output: FloatArray, bgm: PcmAudio, timeline: Timeline) {
        repeat(timeline.totalFrames) { frame ->
            val bgmFrame = frame % bgm.frameCount
            val bgmGain = bgmGainAt(frame, timeline)
            repeat(TARGET_CHANNELS) { channel ->
                output[frame * TARGET_CHANNELS + channel] = bgm.samples[bgmFrame * TARGET_CHANNELS + channel] * bgmGain
            }
        }
    }

    // Each voice fits inside the output because Timeline reserves exactly frameCount frames for it
    // starting at startFrame.
    private fun overlayVoice(output: FloatArray, voice: PcmAudio, startFrame: Int) {
        repeat(voice.frameCount) { frame ->
            val outputIndex = (startFrame + frame) * TARGET_CHANNELS
            val voiceIndex = frame * TARGET_CHANNELS
            repeat(TARGET_CHANNELS) { channel ->
                output[outputIndex + channel] += voice.samples[voiceIndex + channel]
            }
        }
    }

    private fun bgmGainAt(frame: Int, timeline: Timeline): Float {
        // The segments are checked in timeline order, so the first bound the frame is below wins:
        // BGM level in the intro, duck level under voices, recovery then pre-duck in buffers, and
        // recovery in the outro.
        val gainDb = when {
            frame < timeline.voiceStarts[0] -> introGainDb(frame, timeline.voiceStarts[0])
            frame < timeline.bufferStarts[0] -> settings.duckGainDb
            frame < timeline.voiceStarts[1] -> bufferGainDb(frame - timeline.bufferStarts[0], timeline.bufferDurations[0])
            frame < timeline.bufferStarts[1] -> settings.duckGainDb
            frame < timeline.voiceStarts[2] -> bufferGainDb(frame - timeline.bufferStarts[1], timeline.bufferDurations[1])
            frame < timeline.outroStart -> settings.duckGainDb
            else -> outroGainDb(frame - timeline.outroStart, timeline.outroFrames)
        }
        // Only the intro and outro are faded; everything between keeps scale 1.
        val fadeScale = when {
            frame < timeline.voiceStarts[0] -> fadeInScale(frame, timeline.voiceStarts[0])
            frame >= timeline.outroStart -> fadeOutScale(frame - timeline.outroStart, timeline.outroFrames)
            else -> 1.0f
        }
        // The level is chosen in dB and then multiplied by the linear fade, so a fade scale of 0
        // silences the BGM whatever the dB level.
        return PcmAudio.dbToLinear(gainDb) * fadeScale
    }

    private fun introGainDb(localFrame: Int, durationFrames: Int): Float = applyPreDuck(
        gainDb = settings.bgmGainDb,
        localFrame = localFrame,
        durationFrames = durationFrames
    )

    private fun bufferGainDb(localFrame: Int, durationFrames: Int): Float {
        // The ramp is capped at the buffer length. With recoveryMs 500 (22 050 frames), local
        // frame 11 025 sits halfway in dB between the duck level and the BGM level.
        val recoveryFrames = minOf(durationFrames, msToFrames(settings.recoveryMs))
        val recoveryGainDb = if (recoveryFrames > 0 && localFrame < recoveryFrames) {
            lerp(settings.duckGainDb, settings.bgmGainDb, localFrame.toFloat() / recoveryFrames)
        } else {
            settings.bgmGainDb
        }
        // The pre-duck can still pull the level lower at the buffer's end, so a short buffer may
        // never reach full BGM level.
        return applyPreDuck(recoveryGainDb, localFrame, durationFrames)
    }

    private fun outroGainDb(localFrame: Int, durationFrames: Int): Float {
        val recoveryFrames = minOf(durationFrames, msToFrames(settings.recoveryMs))
        return if (recoveryFrames > 0 && localFrame < recoveryFrames) {
            lerp(settings.duckGainDb, settings.bgmGainDb, localFrame.toFloat() / recoveryFrames)
        } else {
            settings.bgmGainDb
        }
    }

    // Ramps the BGM down towards the duck level at the end of a segment, before the next voice starts.
    private fun applyPreDuck(gainDb: Float, localFrame: Int, durationFrames: Int): Float {
        var result = gainDb
        // The ramp is capped at the segment length; a zero-length segment gives no pre-duck and
        // the level is left unchanged.
        val preDuckFrames = minOf(durationFrames, msToFrames(settings.preDuckMs))
        if (preDuckFrames > 0) {
            val preDuckStart = durationFrames - preDuckFrames
            if (localFrame >= preDuckStart) {
                // minOf keeps the quieter of the two levels where the recovery and pre-duck ramps
                // overlap.
                result = minOf(result, lerp(settings.bgmGainDb, settings.duckGainDb, (localFrame - preDuckStart).toFloat() / preDuckFrames))
            }
        }
        return result
    }

    private fun fadeInScale(localFrame: Int, durationFrames: Int): Float {
        val fadeFrames = minOf(durationFrames, msToFrames(settings.fadeInMs))
        // Rises linearly from 0 at frame 0 to 1 at fadeFrames, and stays 1 when the fade is zero.
        return if (fadeFrames > 0 && localFrame < fadeFrames) localFrame.toFloat() / fadeFrames else 1.0f
    }

    private fun fadeOutScale(localFrame: Int, durationFrames: Int): Float {
        val fadeFrames = minOf(durationFrames, msToFrames(settings.fadeOutMs))
        if (fadeFrames <= 0) return 1.0f
        val fadeStart = durationFrames - fadeFrames
        // With an 88 200-frame outro and fadeOutMs 1 000 (44 100 frames), the fade starts at local
        // frame 44 100, and local frame 66 150 gives 0.5.
        return if (localFrame < fadeStart) 1.0f else 1.0f - ((localFrame - fadeStart).toFloat() / fadeFrames)
    }

    // Clamping keeps every ramp between its endpoints even when progress runs past 0 or 1.
    private fun lerp(from: Float, to: Float, progress: Float): Float =
        from + (to - from) * progress.coerceIn(0.0f, 1.0f)

    // Frame offsets for the contiguous segments; each segment starts exactly where the previous
    // one ends.
    private data class Timeline(
        val voiceStarts: IntArray,
        val bufferStarts: IntArray,
        val bufferDurations: IntArray,
        val outroStart: Int,
        val outroFrames: Int,
        val totalFrames: Int
    ) {
        companion object {
            fun from(voices: List<PcmAudio>, settings: AudioMixSettings): Timeline {
                val introFrames = msToFrames(settings.introMs)
                val buffer1Frames = msToFrames(settings.buffer1Ms)
                val buffer2Frames = msToFrames(settings.buffer2Ms)
                val outroFrames = msToFrames(settings.outroMs)

                val voice1Start = introFrames
                val voice1End = voice1Start + voices[0].frameCount
                val buffer1Start = voice1End
                val buffer1End = buffer1Start + buffer1Frames
                val voice2Start = buffer1End
                val voice2End = voice2Start + voices[1].frameCount
                val buffer2Start = voice2End
                val buffer2End = buffer2Start + buffer2Frames
                val voice3Start = buffer2End
                val voice3End = voice3Start + voices[2].frameCount
                val outroStart = voice3End
                // totalFrames also sizes the output array, so it must cover the voices and all the
                // configured gaps.
                val totalFrames = outroStart + outroFrames

                return Timeline(
                    voiceStarts = intArrayOf(voice1Start, voice2Start, voice3Start),
                    bufferStarts = intArrayOf(buffer1Start, buffer2Start),
                    bufferDurations = intArrayOf(buffer1Frames, buffer2Frames),
                    outroStart = outroStart,
                    outroFrames = outroFrames,
                    totalFrames = totalFrames
                )
            }
        }
    }
}
