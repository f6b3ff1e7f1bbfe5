/*
 * Supplies shared timings, easing curves and helpers that show, hide, fade and scale views. Every
 * helper first reads the system animator duration scale and, when animations are off, applies the
 * end state at once. setVisible is the main entry: given a parent ViewGroup it hands the change to
 * a bounds-and-fade transition on that parent, otherwise it falls back to fadeIn or fadeOut on the
 * view alone. Each view has one ViewPropertyAnimator, so most helpers cancel it before starting,
 * and fadeOut resets alpha and offset when it ends so a later show starts clean.
 */
package cn.alravio.chenhua.design

import android.provider.Settings
import android.transition.ChangeBounds
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.PathInterpolator

object ChenhuaMotion {
    const val WAVEFORM_ANIMATION_INTERVAL_MS = 80L
    const val FADE_DURATION_MS = 220L
    const val SHEET_DURATION_MS = 230L
    const val NAV_DURATION_MS = 240L
    const val SLIDE_DURATION_MS = 240L
    const val EXPAND_DURATION_MS = 220L
    const val PRESS_IN_DURATION_MS = 70L
    const val PRESS_OUT_DURATION_MS = 120L

    /**
     * Cubic Bezier with control points (0.2, 0) and (0, 1): a soft start and a long, slow settle.
     */
    val standardEasing: Interpolator = PathInterpolator(0.2f, 0f, 0f, 1f)
    val quickEasing: Interpolator = PathInterpolator(0.3f, 0f, 0.2f, 1f)
    val decelerateEasing: Interpolator = DecelerateInterpolator()

    fun beginDelayedTransition(parent: ViewGroup?, duration: Long = EXPAND_DURATION_MS) {
        // This must run before the layout change it animates, since TransitionManager captures the
        // start state now and animates at the next layout pass.
        if (parent == null || !animationsEnabled(parent)) return
        TransitionManager.beginDelayedTransition(
            parent,
            TransitionSet()
                .addTransition(ChangeBounds())
                .addTransition(Fade(Fade.IN or Fade.OUT))
                .setDuration(duration)
                .setInterpolator(standardEasing)
        )
    }

    fun setVisible(
        view: View,
        visible: Boolean,
        parent: ViewGroup? = view.parent as? ViewGroup,
        animate: Boolean = true
    ) {
        val target = if (visible) View.VISIBLE else View.GONE
        // A call that matches the current visibility changes nothing, except that a show cancels a
        // running fadeOut, whose end action would hide the view again.
        if (view.visibility == target) {
            if (visible) {
                view.animate().cancel()
                view.alpha = 1f
                view.translationY = 0f
            }
            return
        }
        view.animate().cancel()
        // With a parent, the transition animates both this view and the shifting of its siblings;
        // alpha and offset are reset because Fade handles the look.
        if (animate && animationsEnabled(view) && parent != null) {
            beginDelayedTransition(parent)
            view.alpha = 1f
            view.translationY = 0f
            view.visibility = target
            return
        }
        // Here parent is null, so the view animates on its own without moving siblings.
        if (animate && animationsEnabled(view)) {
            if (visible) fadeIn(view) else fadeOut(view)
        } else {
            view.alpha = 1f
            view.translationY = 0f
            view.visibility = target
        }
    }

    fun fadeIn(view: View, fromYDp: Float = 8f, duration: Long = FADE_DURATION_MS) {
        view.animate().cancel()
        if (!animationsEnabled(view)) {
            view.alpha = 1f
            view.translationY = 0f
            view.visibility = View.VISIBLE
            return
        }
        // The view starts transparent and shifted down, e.g. 8 dp is 24 px at density 3, then
        // rises into place.
        view.alpha = 0f
        view.translationY = dp(view, fromYDp)
        view.visibility = View.VISIBLE
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(duration)
            .setInterpolator(standardEasing)
            .start()
    }

    fun fadeOut(view: View, toYDp: Float = 4f, duration: Long = FADE_DURATION_MS, endVisibility: Int = View.GONE) {
        view.animate().cancel()
        if (!animationsEnabled(view)) {
            view.alpha = 1f
            view.translationY = 0f
            view.visibility = endVisibility
            return
        }
        view.animate()
            .alpha(0f)
            .translationY(dp(view, toYDp))
            .setDuration(duration)
            .setInterpolator(quickEasing)
            .withEndAction {
                // Visibility changes only once the fade finishes; a cancel before then skips this
                // action, which is why setVisible cancels on a show.
                view.visibility = endVisibility
                view.alpha = 1f
                view.translationY = 0f
            }
            .start()
    }

    fun applyPressFeedback(view: View, pressedScale: Float = 0.985f) {
        // This replaces any touch listener the view already had.
        view.setOnTouchListener { target, event ->
            if (animationsEnabled(target) && target.isEnabled) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> target.animate()
                        .scaleX(pressedScale)
                        .scaleY(pressedScale)
                        .setDuration(PRESS_IN_DURATION_MS)
                        .setInterpolator(quickEasing)
                        .start()
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> target.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(PRESS_OUT_DURATION_MS)
                        .setInterpolator(standardEasing)
                        .start()
                }
            }
            // Returning false leaves the event unconsumed, so clicks and the view's own pressed
            // state still work.
            false
        }
    }

    fun nudge(view: View, scale: Float = 1.035f) {
        if (!animationsEnabled(view)) return
        view.animate().cancel()
        view.animate()
            .scaleX(scale)
            .scaleY(scale)
            .setDuration(PRESS_OUT_DURATION_MS)
            .setInterpolator(quickEasing)
            .withEndAction {
                // The second stage returns the scale to 1 more slowly, giving a 120 ms swell and
                // then a 220 ms settle.
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(FADE_DURATION_MS)
                    .setInterpolator(standardEasing)
                    .start()
            }
            .start()
    }

    private fun dp(view: View, value: Float): Float {
        // Converts dp to pixels, e.g. 4 dp at density 2.0 gives 8 px.
        return value * view.resources.displayMetrics.density
    }

    // A system animator scale of zero disables animations; read failures count as enabled.
    private fun animationsEnabled(view: View): Boolean {
        return runCatching {
            Settings.Global.getFloat(
                view.context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            ) != 0f
        }.getOrDefault(true)
    }
}
