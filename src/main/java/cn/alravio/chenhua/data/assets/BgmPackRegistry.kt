/*
 * Maps each BgmCatalog entry to a BGM AssetPack on every call, leaving tags empty and the pack
 * enabled.
 */
package cn.alravio.chenhua.data.assets

import cn.alravio.chenhua.catalog.BgmCatalog

object BgmPackRegistry {
    fun list(): List<AssetPack> = BgmCatalog.list().map {
        AssetPack(
            id = it.id,
            kind = AssetKind.BGM,
            name = it.name,
            description = it.description
        )
    }
}
