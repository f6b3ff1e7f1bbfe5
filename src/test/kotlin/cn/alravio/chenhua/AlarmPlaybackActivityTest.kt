/*
 * Checks under Robolectric how the alarm playback screen closes. A drag to half the slider's width
 * does nothing. A full drag or Back starts a service with the STOP action and finishes the screen.
 * A second open screen finishes once the playback service has handled that same STOP intent and
 * the main looper has run.
 */
package cn.alravio.chenhua

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmPlaybackActivityTest {
    /**
     * Sends down at x = 5, then move and up at toX, at the view's vertical middle with one shared
     * timestamp, so the slider sees one complete gesture.
     */
    private fun SlideToStopView.drag(toX: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)) {
            dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, height / 2f, 0))
        }
    }

    @Test
    fun slideOrBackSendsStopAndScreenFinishesOnInactiveBroadcast() {
        val screen = Robolectric.buildActivity(AlarmPlaybackActivity::class.java).setup().get()
        val slider = screen.findViewById<SlideToStopView>(R.id.slideToStopView)
        // Half the width must not count as a stop, so no service is started and the screen stays
        // open.
        slider.drag(slider.width / 2f)
        assertNull(shadowOf(screen).nextStartedService)
        assertFalse(screen.isFinishing)

        slider.drag(slider.width.toFloat())
        val stop = shadowOf(screen).nextStartedService
        assertEquals("cn.alravio.chenhua.STOP", stop.action)
        assertTrue(screen.isFinishing)

        // Back closes the screen too, and it also stops the playback.
        val backed = Robolectric.buildActivity(AlarmPlaybackActivity::class.java).setup().get()
        backed.onBackPressed()
        assertEquals("cn.alravio.chenhua.STOP", shadowOf(backed).nextStartedService?.action)
        assertTrue(backed.isFinishing)

        // A second screen (e.g. a second alarm) closes when the service reports the stop.
        val other = Robolectric.buildActivity(AlarmPlaybackActivity::class.java).setup().get()
        // Feeds the slider's own STOP intent to a real service instance; idling the main looper
        // lets whatever it posts reach the other screen.
        Robolectric.buildService(ChenhuaPlaybackService::class.java, stop).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(other.isFinishing)
    }
}
