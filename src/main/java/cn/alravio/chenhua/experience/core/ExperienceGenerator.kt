/*
 * Contract for turning a GenerationRequest into a GenerationResult, with each implementation
 * reporting the ExperienceType it serves.
 */
package cn.alravio.chenhua.experience.core

import cn.alravio.chenhua.generation.CloudScriptJobPendingException
import java.io.IOException
import org.json.JSONException

interface ExperienceGenerator {
    val type: ExperienceType

    @Throws(
        CloudScriptJobPendingException::class,
        IOException::class,
        InterruptedException::class,
        JSONException::class
    )
    fun generate(request: GenerationRequest): GenerationResult
}
