/*
 * Pairs a generated script with the method string reported for its parse.
 */
package cn.alravio.chenhua.generation

data class WebScriptParseResult(
    val script: GeneratedScript,
    val method: String
)
