/*
 * Chooses whether an experience is prepared before its trigger or immediately.
 */
package cn.alravio.chenhua.experience.core

/**
 * 体验生成策略。
 */
enum class PreparationMode {
    PREPARE_BEFORE_TRIGGER,

    PREPARE_IMMEDIATELY,
}
