package cn.alravio.chenhua.data.content

import cn.alravio.chenhua.experience.core.ExperienceType

/**
 * 上下文信号定义。表达晨醒或晚梦中可参与上下文拼装的信号。
 */
data class ContextSignal(
    val id: String,
    val name: String,
    val description: String,
    val supportedExperiences: Set<ExperienceType>,
    val enabled: Boolean = true,
)
