/*
 * One dream-music choice; description may be omitted and is then empty.
 */
package cn.alravio.chenhua.catalog

data class DreamBgmPreset(
    val id: String,
    val name: String,
    val assetPath: String,
    val description: String = "",
)
