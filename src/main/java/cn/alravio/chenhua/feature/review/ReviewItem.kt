/*
 * Immutable record of one review entry, carrying preformatted labels, color and icon resource ids,
 * and optional audio, script and dream-intention fields that default to empty strings or false.
 */
package cn.alravio.chenhua.feature.review

data class ReviewItem(
    val key: String,
    val kind: ReviewKind,
    val timeMillis: Long,
    val timeLabel: String,
    val dateTimeLabel: String,
    val typeLabel: String,
    val title: String,
    val meta: String,
    val statusLabel: String,
    val statusColorRes: Int,
    val iconRes: Int,
    val iconTintRes: Int,
    val iconBgRes: Int,
    val audioPath: String = "",
    val audioAvailable: Boolean = false,
    val scriptTitle: String = "",
    val scriptText: String = "",
    val dreamIntentionName: String = "",
    val dreamIntentionDescription: String = ""
)
