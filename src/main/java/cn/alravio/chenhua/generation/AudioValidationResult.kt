/*
 * Reports whether audio passed validation, with a reason string that defaults to "ok".
 */
package cn.alravio.chenhua.generation

data class AudioValidationResult(
    val isValid: Boolean,
    val reason: String = "ok",
)
