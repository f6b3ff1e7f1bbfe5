/*
 * One music choice: lookup id, display texts and bundled audio path.
 */
package cn.alravio.chenhua.catalog

data class BgmPreset(
    val id: String,
    val name: String,
    val description: String,
    val assetPath: String,
)
