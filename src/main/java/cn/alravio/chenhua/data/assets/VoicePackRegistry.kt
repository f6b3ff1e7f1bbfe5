/*
 * Maps each VoiceCatalog entry to a VOICE AssetPack on every call, tagging it with the provider
 * from its hidden TTS config.
 */
package cn.alravio.chenhua.data.assets

import cn.alravio.chenhua.catalog.VoiceCatalog

object VoicePackRegistry {
    fun list(): List<AssetPack> = VoiceCatalog.list().map {
        AssetPack(
            id = it.id,
            kind = AssetKind.VOICE,
            name = it.name,
            description = it.description,
            tags = setOf(it.hiddenTtsConfig.provider)
        )
    }
}
