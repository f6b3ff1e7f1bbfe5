/*
 * Two review kinds, each mapped to its matching ReviewAudioKind.
 */
package cn.alravio.chenhua.feature.review

import cn.alravio.chenhua.generation.ReviewAudioKind

enum class ReviewKind(
    val audioKind: ReviewAudioKind
) {
    MORNING(ReviewAudioKind.MORNING),
    DREAM(ReviewAudioKind.DREAM)
}
