/*
 * Names the three categories of asset pack: voice, background music and theme.
 */
package cn.alravio.chenhua.data.assets

enum class AssetKind {
    VOICE,
    BGM,
    THEME
}
