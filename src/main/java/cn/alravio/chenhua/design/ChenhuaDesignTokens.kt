/*
 * Maps design roles such as page, surface, text, accent, status, divider and progress colors, plus
 * a few dimensions, to Android resource ids. View code reads these instead of naming R.color and
 * R.dimen entries directly. Each field holds only the id, not a resolved color or size, so callers
 * still resolve it through a Context or Resources and get whatever the active resource qualifiers
 * select.
 */
package cn.alravio.chenhua.design

import cn.alravio.chenhua.R

object ChenhuaDesignTokens {
    val pageBg: Int = R.color.bg_page
    val surfaceBg: Int = R.color.bg_surface
    val surfaceRaised: Int = R.color.bg_surface_raised
    val hintBubbleBg: Int = R.color.bg_hint_bubble
    val warmSurfaceTranslucent: Int = R.color.warm_surface_translucent
    val dreamBg: Int = R.color.dream_bg
    val dreamSurface: Int = R.color.dream_surface

    val textPrimary: Int = R.color.text_primary
    val textSecondary: Int = R.color.text_secondary_semantic
    val textTertiary: Int = R.color.text_tertiary
    val textOnAccent: Int = R.color.text_on_accent
    val textSlideHint: Int = R.color.text_slide_hint

    val accent: Int = R.color.accent
    val accentStrong: Int = R.color.accent_strong
    val ripple: Int = R.color.ripple
    val dreamAccent: Int = R.color.dream_accent

    val statusReady: Int = R.color.status_ready
    val statusGenerating: Int = R.color.status_generating
    val statusSuccess: Int = R.color.status_success
    val statusError: Int = R.color.status_error
    val statusInactive: Int = R.color.status_inactive

    val divider: Int = R.color.divider
    val dividerForm: Int = R.color.divider_form
    val progressFill: Int = R.color.progress_fill
    val progressTrack: Int = R.color.progress_track
    val glow: Int = R.color.warm_glow
    val glowStrong: Int = R.color.warm_glow_strong

    /**
     * This names a dimen resource, while ChenhuaComponentSpec.NAV_DOT_SIZE_DP is a separate raw
     * float; nothing in code ties the two together.
     */
    val navDotSize: Int = R.dimen.nav_dot_size
    val pagePadding: Int = R.dimen.chenhua_page_padding
    val cardRadius: Int = R.dimen.chenhua_card_radius
    val cardRadiusSmall: Int = R.dimen.chenhua_card_radius_small
}
