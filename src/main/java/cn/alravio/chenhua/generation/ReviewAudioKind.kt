/*
 * Two constants that tell morning review audio apart from dream review audio.
 */
package cn.alravio.chenhua.generation

enum class ReviewAudioKind {
    MORNING,
    DREAM,
}
