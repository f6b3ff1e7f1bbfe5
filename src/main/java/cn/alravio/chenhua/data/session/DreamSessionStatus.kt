/*
 * Lifecycle states a dream session record moves through, persisted by name.
 */
package cn.alravio.chenhua.data.session

/**
 * 梦境会话的生命周期状态。
 */
enum class DreamSessionStatus {
    CREATED,
    PREPARING,
    READY,
    PLAYING,
    PLAYED,
    FAILED,
    EXPIRED,
}
