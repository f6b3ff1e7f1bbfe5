/*
 * Signals an unfinished cloud script job; the message joins endpoint label, state and job id.
 */
package cn.alravio.chenhua.generation

class CloudScriptJobPendingException(
    val endpointLabel: String,
    val jobId: String,
    val state: String
) : Exception("cloud_script_job_pending:$endpointLabel:$state:$jobId")
