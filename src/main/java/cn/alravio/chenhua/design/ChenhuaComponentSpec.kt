/*
 * Gathers fixed sizes and text style references for shared components in one object, so layout and
 * view code draw on the same values. The numeric constants are plain floats whose unit is carried
 * only by the DP or SP suffix, so callers convert them against display density themselves. The
 * remaining fields hold R.style resource ids, not resolved styles.
 */
package cn.alravio.chenhua.design

import cn.alravio.chenhua.R

object ChenhuaComponentSpec {
    const val CARD_CORNER_RADIUS_DP = 22f
    const val SMALL_CORNER_RADIUS_DP = 18f
    const val CARD_ELEVATION_DP = 3f

    /**
     * Full-width action buttons are 48 dp tall; the small variant is 8 dp shorter.
     */
    const val BUTTON_HEIGHT_DP = 48f
    const val SMALL_BUTTON_HEIGHT_DP = 40f

    const val SECTION_SPACING_DP = 22f
    const val NAV_ICON_SIZE_DP = 24f
    const val NAV_LABEL_TEXT_SIZE_SP = 12f
    const val NAV_PADDING_DP = 8f
    const val NAV_DOT_SIZE_DP = 4f

    val SECTION_TITLE = R.style.SectionTitle
    val FIELD_LABEL = R.style.FieldLabel
    val HOME_GREETING = R.style.HomeGreeting
    val HOME_GREETING_SUB = R.style.HomeGreetingSub
    val HOME_CARD_LABEL = R.style.HomeCardLabel
    val HOME_PLAY_TIME = R.style.HomePlayTime
    val HOME_COUNTDOWN = R.style.HomeCountdown
    val HOME_PREP_HINT = R.style.HomePrepHint
    val HOME_VOICE_MIX = R.style.HomeVoiceMix
    val HOME_WEAK_LINK = R.style.HomeWeakLink
    val TOPIC_CHIP = R.style.TopicChip
    val PAGE_TITLE = R.style.PageTitle
    val PAGE_SUBTITLE = R.style.PageSubtitle
    val CARD_SECTION_TITLE = R.style.CardSectionTitle
    val SETTING_ROW_LABEL = R.style.SettingRowLabel
    val SELECTION_ROW = R.style.SelectionRow
    val MAIN_ACTION_BUTTON = R.style.MainActionButton
    val SMALL_ACTION_BUTTON = R.style.SmallActionButton
    val EDITOR_PREVIEW_BUTTON = R.style.EditorPreviewButton
}
