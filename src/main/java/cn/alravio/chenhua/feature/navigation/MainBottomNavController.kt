/*
 * Runs a four-tab bottom bar and shows the content container for the selected tab. setup must run
 * before any other method, because it looks up and assigns every view field. currentIndex records
 * the selected tab. Both tab clicks and the delayed end action of a fade-out read it. Tab clicks
 * first close the routine editor through Callbacks. Then they restyle the tab, report the change,
 * switch containers and ask the host to redraw the dream or review page.
 */
package cn.alravio.chenhua.feature.navigation

import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cn.alravio.chenhua.R
import cn.alravio.chenhua.design.ChenhuaMotion

class MainBottomNavController(
    private val activity: AppCompatActivity,
    private val callbacks: Callbacks,
) {
    interface Callbacks {
        fun isRoutineEditorVisible(): Boolean
        fun closeRoutineEditor()
        fun onTabChanged(index: Int)
        fun renderDreamPage()
        fun renderReview()
    }

    /**
     * These lateinit views are only assigned in setup. Calling hideAllContent, the hint methods or
     * syncForRoutineEditor earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var bottomNav: LinearLayout
    private lateinit var containerHome: View
    private lateinit var containerDream: View
    private lateinit var containerReview: View
    private lateinit var containerSettings: View
    private lateinit var tvBottomHintBubble: TextView
    /**
     * Indexes the tabs in the order Home, Dream, Review, Settings. It starts at 0, matching the
     * initial state that setup draws.
     */
    private var currentIndex: Int = 0

    fun setup() {
        containerHome = activity.findViewById(R.id.containerHome)
        containerDream = activity.findViewById(R.id.containerDream)
        containerReview = activity.findViewById(R.id.containerReview)
        containerSettings = activity.findViewById(R.id.containerSettings)
        tvBottomHintBubble = activity.findViewById(R.id.tvBottomHintBubble)

        bottomNav = activity.findViewById(R.id.bottomNav)
        // tabs, dots and labels must stay in the same order as the containers in showTab. One
        // index addresses all four lists.
        val tabs = listOf<LinearLayout>(
            activity.findViewById(R.id.tabHome),
            activity.findViewById(R.id.tabDream),
            activity.findViewById(R.id.tabReview),
            activity.findViewById(R.id.tabSettings),
        )
        val dots = listOf<View>(
            activity.findViewById(R.id.dotHome),
            activity.findViewById(R.id.dotDream),
            activity.findViewById(R.id.dotReview),
            activity.findViewById(R.id.dotSettings),
        )
        val labels = listOf<TextView>(
            activity.findViewById(R.id.tvTabHome),
            activity.findViewById(R.id.tvTabDream),
            activity.findViewById(R.id.tvTabReview),
            activity.findViewById(R.id.tvTabSettings),
        )
        val accent = ContextCompat.getColor(activity, R.color.warm_accent)
        val muted = ContextCompat.getColor(activity, R.color.warm_muted)
        // The active label rises by 2dp converted to pixels. For example, at density 3 it rises
        // 6px.
        val lift = 2f * activity.resources.displayMetrics.density

        // Hides every dot, then styles each label. The active label gets the accent colour, full
        // alpha and the lift, while the others are muted at alpha 0.5 and rest at zero offset. An
        // index outside 0..3 throws when the code reaches dots[index].
        fun setActive(index: Int, animate: Boolean) {
            dots.forEach { it.visibility = View.INVISIBLE }
            labels.forEachIndexed { i, label ->
                val active = i == index
                val alpha = if (active) 1f else 0.5f
                val y = if (active) -lift else 0f
                val color = if (active) accent else muted
                label.setTextColor(color)
                label.compoundDrawableTintList = ColorStateList.valueOf(color)
                if (animate) {
                    // Cancelling first makes a quick second tap retarget the animation from the
                    // label's current values.
                    label.animate().cancel()
                    label.animate()
                        .translationY(y)
                        .alpha(alpha)
                        .setDuration(220)
                        .setInterpolator(ChenhuaMotion.standardEasing)
                        .start()
                } else {
                    label.translationY = y
                    label.alpha = alpha
                }
            }
            dots[index].visibility = View.VISIBLE
            if (animate) {
                dots[index].animate().cancel()
                // The new dot restarts at 60% alpha and 85% scale, then grows to full over 220ms.
                dots[index].alpha = 0.6f
                dots[index].scaleX = 0.85f
                dots[index].scaleY = 0.85f
                dots[index].animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(220)
                    .setInterpolator(ChenhuaMotion.standardEasing)
                    .start()
            } else {
                dots[index].alpha = 1f
                dots[index].scaleX = 1f
                dots[index].scaleY = 1f
            }
        }

        // The initial state is drawn without animation, so Home appears at once with its tab
        // highlighted.
        setActive(0, animate = false)
        showTab(0, animate = false)

        tabs.forEachIndexed { index, tab ->
            ChenhuaMotion.applyPressFeedback(tab, 0.96f)
            tab.setOnClickListener {
                // closedEditor is true when the editor was open and is now being closed. In that
                // case even a tap on the current tab counts as a transition, so the tab is
                // restyled and onTabChanged fires again.
                val closedEditor = callbacks.isRoutineEditorVisible()
                if (closedEditor) callbacks.closeRoutineEditor()
                hideHintBubble()
                // For example, with currentIndex at 1 and the editor hidden, a tap on Dream skips
                // setActive. showTab(1, false) then just snaps the Dream container to rest.
                val animateTransition = index != currentIndex || closedEditor
                if (index != currentIndex || closedEditor) {
                    setActive(index, animate = true)
                    currentIndex = index
                    callbacks.onTabChanged(index)
                }
                showTab(index, animate = animateTransition)
                // The dream and review pages are redrawn on every tap, including repeated taps on
                // the same tab. The home and settings tabs trigger no redraw.
                when (index) {
                    1 -> callbacks.renderDreamPage()
                    2 -> callbacks.renderReview()
                }
            }
        }
    }

    /**
     * Returns the selected tab index, which only setup's click handler updates.
     */
    fun currentIndex(): Int = currentIndex

    fun hideAllContent() {
        containerHome.visibility = View.GONE
        containerDream.visibility = View.GONE
        containerReview.visibility = View.GONE
        containerSettings.visibility = View.GONE
    }

    /**
     * Shows container 0 with animation but leaves currentIndex and the tab highlight unchanged.
     */
    fun showHomeContent() {
        showTab(0, animate = true)
    }

    /**
     * While the routine editor is open, the bar fades out and the hint bubble is dismissed. When
     * the editor closes, the bar fades back in over NAV_DURATION_MS and the bubble stays as it
     * was.
     */
    fun syncForRoutineEditor(editorVisible: Boolean) {
        if (editorVisible) {
            ChenhuaMotion.fadeOut(bottomNav, 8f, ChenhuaMotion.FADE_DURATION_MS)
        } else {
            ChenhuaMotion.fadeIn(bottomNav, 8f, ChenhuaMotion.NAV_DURATION_MS)
        }
        if (editorVisible) hideHintBubble()
    }

    fun toggleHintBubble() {
        // The bubble counts as hidden when it is INVISIBLE or GONE, so either state toggles it to
        // shown.
        ChenhuaMotion.setVisible(tvBottomHintBubble, tvBottomHintBubble.visibility != View.VISIBLE, null)
    }

    fun hideHintBubble() {
        ChenhuaMotion.setVisible(tvBottomHintBubble, false, null)
    }

    private fun showTab(index: Int, animate: Boolean = true) {
        // travel is 8dp in pixels. For example, at density 2 it is 16px, so the incoming container
        // rises from 16px below and outgoing ones drift up 5.6px (0.35 × 16).
        val travel = 8f * activity.resources.displayMetrics.density
        val views = listOf(containerHome, containerDream, containerReview, containerSettings)
        views.forEachIndexed { i, view ->
            view.animate().cancel()
            when {
                i == index -> {
                    // Only a container that was not yet visible slides in. One that is already
                    // visible snaps to alpha 1 and zero offset, which also clears a half-finished
                    // fade.
                    if (animate && view.visibility != View.VISIBLE) {
                        view.alpha = 0f
                        view.translationY = travel
                        view.visibility = View.VISIBLE
                        view.animate()
                            .alpha(1f)
                            .translationY(0f)
                            .setDuration(ChenhuaMotion.NAV_DURATION_MS)
                            .setInterpolator(ChenhuaMotion.standardEasing)
                            .start()
                    } else {
                        view.visibility = View.VISIBLE
                        view.alpha = 1f
                        view.translationY = 0f
                    }
                }
                // Other containers that are visible fade out. Containers that are already hidden
                // are left alone.
                view.visibility == View.VISIBLE -> {
                    if (animate) {
                        view.animate()
                            .alpha(0f)
                            .translationY(-travel * 0.35f)
                            .setDuration(220)
                            .setInterpolator(ChenhuaMotion.quickEasing)
                            .withEndAction {
                                // This runs 220ms later and hides the container only if its tab is
                                // not selected at that moment. Alpha and offset are reset either
                                // way, so the next show starts from rest.
                                if (i != currentIndex) view.visibility = View.GONE
                                view.alpha = 1f
                                view.translationY = 0f
                            }
                            .start()
                    } else {
                        view.visibility = View.GONE
                        view.alpha = 1f
                        view.translationY = 0f
                    }
                }
            }
        }
    }
}
