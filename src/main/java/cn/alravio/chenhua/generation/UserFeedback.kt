/*
 * User answers about a session; defaults are null, -1 and empty strings.
 */
package cn.alravio.chenhua.generation

data class UserFeedback(
    val wokeUp: Boolean? = null,
    val fellAsleepAgain: Boolean? = null,
    val rememberedInfoCount: Int = -1,
    val voiceFeel: String = "",
    val bgmBufferFeel: String = "",
    val notes: String = ""
)
