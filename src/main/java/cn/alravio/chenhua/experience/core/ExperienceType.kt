/*
 * The two experience kinds, used by configs, sessions, requests and generators.
 */
package cn.alravio.chenhua.experience.core

enum class ExperienceType {
    MORNING,
    DREAM
}
