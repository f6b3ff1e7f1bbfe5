/*
 * Drives the Review tab of MainActivity under Robolectric. It signs in against a MockWebServer,
 * checks the empty state, then stores one dream session and two morning run records whose audio
 * files sit in the archive folders, and opens the tab again. Rows are read back through the view
 * tree by their text. Share actions are clicked and followed through the chooser intent to the
 * content URI each one hands out. texts collects the strings of a row; click performs a share and
 * returns the URI it produced.
 */
package cn.alravio.chenhua.feature.review

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.alravio.chenhua.MainActivity
import cn.alravio.chenhua.R
import cn.alravio.chenhua.data.session.DreamSessionState
import cn.alravio.chenhua.data.session.DreamSessionStatus
import cn.alravio.chenhua.data.session.DreamSessionStore
import cn.alravio.chenhua.generation.MorningRunLogStore
import cn.alravio.chenhua.generation.MorningRunRecord
import cn.alravio.chenhua.generation.PcmAudio
import cn.alravio.chenhua.generation.PcmWavReaderWriter
import cn.alravio.chenhua.generation.ReviewAudioArchiveManager
import cn.alravio.chenhua.signInTo
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReviewControllerTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Walks the tree depth-first, so a row's strings come in child order; the test reads index 1
     * of each row as its title, which holds only while exactly one TextView precedes the title.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Clicks the row's first child, then the first TextView found depth-first whose text equals
     * label; the !! makes a missing label fail the test instead of clicking nothing.
     */
    private fun click(row: View, label: String): Uri {
        (row as ViewGroup).getChildAt(0).performClick()
        fun find(v: View): View? = if (v is TextView && v.text == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(row)!!.performClick()
        // Robolectric records started activities rather than launching them, so the share is
        // observed as the intent taken from the activity's shadow.
        val chooser = shadowOf(row.context as MainActivity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(ContentResolver.SCHEME_CONTENT, uri.scheme)
        // The URI must come from the app's FileProvider authority with the content scheme, so
        // receivers get a grant instead of a raw file path.
        assertEquals("cn.alravio.chenhua.fileprovider", uri.authority)
        return uri
    }

    @Test
    fun listsRecordsNewestFirstAndSharesThroughFileProvider() {
        server.start()
        val context = RuntimeEnvironment.getApplication()
        signInTo(context, server)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tab = activity.findViewById<View>(R.id.tabReview)
        tab.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvReviewEmpty).visibility)

        val archive = ReviewAudioArchiveManager(context)
        // Writes 800 silent samples at 8 kHz mono (0.1 s) as a real WAV file and returns its path
        // for a record's audioPath.
        val wav = { file: File -> file.also { PcmWavReaderWriter.write(it, PcmAudio(8000, 1, FloatArray(800))) }.path }
        val now = System.currentTimeMillis()
        val logStore = MorningRunLogStore(context)
        // The timestamps passed beyond now are 2,000,000 ms for d1, 1,000,000 for m1 and 500,000
        // for m0, which is exactly the order 星河, 晨光, 旧晨 asserted below.
        logStore.upsert(MorningRunRecord("m1", now + 1_000_000, now, generationSuccess = true, scriptTitle = "晨光",
            scriptText = "早上好。\n\n今天晴。", audioPath = wav(File(archive.getMorningArchiveDir(), "m1.wav"))))
        // m0 points at a text file that cannot be read as WAV, so its row is expected to lack the
        // audio share action, as the last assertion checks.
        val broken = File(archive.getMorningArchiveDir(), "m0.wav").apply { writeText("not a wav file at all, just text here.....") }
        logStore.upsert(MorningRunRecord("m0", now + 500_000, now, generationSuccess = true, scriptTitle = "旧晨",
            audioPath = broken.path))
        DreamSessionStore(context).upsert(DreamSessionState("d1", now, now + 2_000_000, DreamSessionStatus.READY,
            audioPath = wav(File(archive.getDreamAudioDir(), "d1.wav")), scriptTitle = "星河", dreamIntentionName = "安眠"))
        // The second click reloads the list after the stores were written; the first click only
        // showed the empty state.
        tab.performClick()

        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvReviewEmpty).visibility)
        val list = activity.findViewById<ViewGroup>(R.id.reviewListContainer)
        assertEquals(listOf("星河", "晨光", "旧晨"), (0 until list.childCount).map { texts(list.getChildAt(it))[1] })
        // Only the prefix of the card's path is fixed; the rest of the file name varies, so
        // startsWith is used.
        assertTrue(click(list.getChildAt(0), "分享卡片").path!!.startsWith("/review_share/dream_d1_"))
        // The audio share exposes the archived WAV itself: the morning archive folder appears
        // under /audio/review/morning/ and keeps the file name m1.wav.
        assertEquals("/audio/review/morning/m1.wav", click(list.getChildAt(1), "分享音频").path)
        assertFalse("分享音频" in texts(list.getChildAt(2)))
    }
}
