/*
 * Immutable record of one asset pack; tags default to empty and enabled to true.
 */
package cn.alravio.chenhua.data.assets

data class AssetPack(
    val id: String,
    val kind: AssetKind,
    val name: String,
    val description: String,
    val tags: Set<String> = emptySet(),
    val enabled: Boolean = true
)
