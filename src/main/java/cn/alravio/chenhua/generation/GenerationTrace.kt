/*
 * Generation progress sink; only updateOperation is required, shouldAbort defaults to false.
 */
package cn.alravio.chenhua.generation

interface GenerationTrace {
    fun updateOperation(name: String, message: String)

    fun shouldAbort(): Boolean = false

    fun appendPhase(phase: String, detail: String = "") = Unit
}
