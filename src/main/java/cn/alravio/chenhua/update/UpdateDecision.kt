/*
 * Result of evaluate: either the update to offer or a short reason for skipping it.
 */
package cn.alravio.chenhua.update

sealed class UpdateDecision {
    data class Available(val info: AppUpdateInfo) : UpdateDecision()
    data class Ignored(val reason: String) : UpdateDecision()
}
