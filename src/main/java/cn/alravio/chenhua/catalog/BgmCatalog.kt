/*
 * Holds three fixed background-music presets; list exposes them, default returns the first, and
 * find turns a stored id back into a preset.
 */
package cn.alravio.chenhua.catalog

object BgmCatalog {
    /**
     * Order matters: the first entry is the one default returns.
     */
    private val presets = listOf(
        BgmPreset(
            id = "across_morning_floor",
            name = "Across the Morning Floor",
            description = "清冷、沉静的早晨钢琴曲",
            assetPath = "bgm/Across_the_Morning_Floor.mp3",
        ),
        BgmPreset(
            id = "sunday_floorboards",
            name = "Sunday on the Floorboards",
            description = "温暖、厚实的大提琴和弦",
            assetPath = "bgm/Sunday_On_The_Floorboards.mp3",
        ),
        BgmPreset(
            id = "morning_light",
            name = "Morning Light Awakening",
            description = "明亮、治愈的晨间钢琴曲",
            assetPath = "bgm/Morning_Light_Awakening.mp3",
        ),
    )

    fun list(): List<BgmPreset> = presets

    fun default(): BgmPreset = presets.first()

    /**
     * A null or unknown id never throws; it falls back to default, so find(null) gives
     * across_morning_floor.
     */
    fun find(id: String?): BgmPreset = presets.firstOrNull { it.id == id } ?: default()
}
