@file:JvmName("ThreePartMorningAudioMixerKt")

package cn.alravio.chenhua.generation

internal const val DEFAULT_BGM_ASSET_PATH = "bgm/Across_the_Morning_Floor.mp3"

internal const val TARGET_SAMPLE_RATE = 44_100

internal const val TARGET_CHANNELS = 2

internal const val TAG = "MorningTalk"

/**
 * The multiply is done in Long, so large ms values cannot overflow before the divide; the result
 * truncates, e.g. 1 ms gives 44 frames.
 */
internal fun msToFrames(ms: Int): Int = ms.toLong()
    .times(TARGET_SAMPLE_RATE)
    .div(1_000L)
    .toInt()
