/*
 * Lists the lifecycle stages of a morning talk, each carrying a display label.
 */
package cn.alravio.chenhua.generation

/**
 * 单个晨话方案的生命周期状态。
 */
enum class MorningTalkStatus(val label: String) {
    NOT_PREPARED("未准备"),
    GENERATING("生成中"),
    READY("已准备"),
    SCHEDULED("已安排播放"),
    PLAYED("播放完成"),
    FAILED("失败"),
}
