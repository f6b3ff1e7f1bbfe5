/*
 * Holds one location lookup outcome: optional data, a status word and a warning.
 */
package cn.alravio.chenhua.generation

data class AndroidLocationResult(
    val data: Map<String, Any?>?,
    val status: String,
    val warning: String = ""
)
