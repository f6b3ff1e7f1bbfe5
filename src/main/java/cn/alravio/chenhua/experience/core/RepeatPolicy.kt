/*
 * Says whether an experience repeats daily or plays only once.
 */
package cn.alravio.chenhua.experience.core

enum class RepeatPolicy {
    DAILY,

    ONCE,
}
