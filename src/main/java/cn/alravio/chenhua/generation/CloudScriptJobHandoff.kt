/*
 * Carries a submitted cloud script job's id, type and submission time.
 */
package cn.alravio.chenhua.generation

data class CloudScriptJobHandoff(
    val jobId: String,
    val jobType: String,
    val submittedAtMillis: Long,
)
