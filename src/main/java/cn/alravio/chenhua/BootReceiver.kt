/*
 * Re-arms the next playback after a device boot or an update of this app. Other broadcasts are
 * ignored. Nothing is scheduled unless auto-play is enabled in the config and the gateway is
 * ready.
 */
package cn.alravio.chenhua

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import cn.alravio.chenhua.generation.CloudGatewayStore
import cn.alravio.chenhua.generation.MorningTalkRepository

/**
 * 开机 / 应用更新后重新排定下一轮播放。
 * 先检查 config + cloudGateway 是否满足最低条件。
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The receiver returns early for any other action, so unexpected intents cannot trigger
        // scheduling.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        Log.d("MorningTalk", "BootReceiver: ${intent.action}")

        val app = context.applicationContext
        val repo = MorningTalkRepository(app)
        val config = repo.loadConfig()
        val cloud = CloudGatewayStore(app)
        // Config and gateway objects are built before this check but read only here. Either
        // failing check ends the receiver silently.
        if (!config.autoPlayEnabled) return
        if (!cloud.load().isReady()) return

        // Any allowed action other than a package replace, which here can only be boot completed,
        // is reported as boot.
        val reason = when (intent.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> "package_replaced"
            else -> "boot"
        }
        val result = MorningAutoScheduler.scheduleNext(app, reason = reason)
        // Only the result's class name is logged; its contents are not inspected.
        Log.d("MorningTalk", "BootReceiver scheduleNext result: ${result::class.simpleName}")
    }
}
