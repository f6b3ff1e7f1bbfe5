/*
 * Renders the morning and dream mixes through ScriptAudioRenderer, with a fake voice synthesizer
 * and a BGM track fed to the shadow media extractor. It checks only the output format and frame
 * count. The expected count is the fixed BGM spans in milliseconds converted to 44.1 kHz frames,
 * plus the length of each voice part the mix uses.
 */
package cn.alravio.chenhua.generation

import android.media.MediaFormat
import cn.alravio.chenhua.MorningPrepConfig
import cn.alravio.chenhua.catalog.BgmCatalog
import cn.alravio.chenhua.catalog.DreamBgmCatalog
import cn.alravio.chenhua.data.dream.DreamConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The renderers as the preparation services call them; the MP3 decoder is Robolectric's pass-through codec. */
@RunWith(RobolectricTestRunner::class)
class AudioMixTest {
    private val context = RuntimeEnvironment.getApplication()
    private val renderer = ScriptAudioRenderer(context, AudioFileManager(context))
    /**
     * Five segments are passed; the synthesizer ignores their text, and the sums below use voice
     * parts 1 to 3 for the morning mix and parts 1 and 2 for the dream mix.
     */
    private val segments = (1..5).map { GeneratedScriptSegment("第${it}段") }

    // 0.1 s of stereo 16-bit PCM served for the BGM asset once AssetAudioDecoder has copied it to the cache.
    private fun bgm(assetPath: String) = ShadowMediaExtractor.addTrack(
        DataSource.toDataSource(File(context.cacheDir, "decoded_asset_" + assetPath.replace('/', '_')).absolutePath),
        MediaFormat.createAudioFormat("audio/mpeg", 44_100, 2),
        ByteArray(17_640) { (it % 97).toByte() },
    )

    // Part n is n × 0.5 s of 22.05 kHz mono, i.e. n × 22050 frames once mixed at 44.1 kHz stereo.
    private val parts = VoicePartSynthesizer { _, n, _ ->
        val file = File.createTempFile("part", ".wav", context.cacheDir)
        PcmWavReaderWriter.write(file, PcmAudio(22_050, 1, FloatArray(11_025 * n) { (it % 50) / 100f }))
        file.readBytes()
    }

    private fun assertFrames(expected: Int, wav: File) {
        val audio = PcmWavReaderWriter.read(wav)
        assertEquals("44100x2", "${audio.sampleRate}x${audio.channels}")
        assertEquals(expected, audio.frameCount)
    }

    @Test
    fun morningMixIsIntroVoicesBuffersAndOutro() {
        val config = MorningPrepConfig()
        bgm(BgmCatalog.find(config.bgmId).assetPath)
        val out = renderer.render(segments, config, File(context.filesDir, "morning.wav"), voicePartSynthesizer = parts)
        val s = AudioMixSettings()
        // ms × 441 / 10 converts milliseconds to 44.1 kHz frames, so 1,000 ms gives 44,100 frames;
        // the voices add 22,050 × (1 + 2 + 3) = 132,300 frames.
        assertFrames((s.introMs + s.buffer1Ms + s.buffer2Ms + s.outroMs) * 441 / 10 + 22_050 * (1 + 2 + 3), out)
    }

    @Test
    fun dreamMixIsIntroTwoVoicesBufferAndOutro() {
        val bgmPath = DreamBgmCatalog.find(DreamConfig().bgmId).assetPath
        bgm(bgmPath)
        val out = renderer.renderDreamTwoPart(segments, bgmPath, File(context.filesDir, "dream.wav"), voicePartSynthesizer = parts)
        // The fixed spans total 36,000 ms, which is 1,587,600 frames; parts 1 and 2 add 66,150
        // frames, for 1,653,750 frames in all.
        assertFrames((6_000 + 10_000 + 20_000) * 441 / 10 + 22_050 * (1 + 2), out)
    }
}
