/*
 * Chooses background and auto-start settings screens for the running device by matching
 * lower-cased Build.MANUFACTURER substrings against five brand groups, then either launches one of
 * them or builds a step-by-step guide around them. getOemGuideInfo repeats the brand checks of
 * getAutoStartActions in the same order and takes the first action from that list, so the two when
 * blocks must stay in step. showOemGuideDialog joins these: its neutral button calls
 * openAutoStartSettings, and its positive button stores a flag in private shared preferences that
 * wasOemGuided reads back.
 */
package cn.alravio.chenhua

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.util.Locale

/**
 * OEM厂商后台白名单帮助类
 * 检测品牌并提供精准的跳转 Intent 与使用指南
 */
object OemAutoStartHelper {

    /**
     * Preferences file shared by markOemGuided and wasOemGuided; the key "oem_guided" is written
     * out separately in both, so renaming it in only one loses the stored flag.
     */
    private const val PREFS_NAME = "chenhua_oem_guide"

    /** OEM指南信息，包含标题、步骤和跳转按钮动作 */
    data class OemGuideInfo(
        val title: String,
        val steps: List<String>,
        val settingsAction: OemAutoStartAction
    )

    /**
     * 尝试打开 OEM 后台白名单设置页面
     */
    fun openAutoStartSettings(activity: Activity): Boolean {
        /**
         * Candidates are tried in list order, and the first startActivity that does not throw
         * wins; if the first component is missing on the device, the exception is swallowed and
         * the next entry is tried.
         */
        val actions = getAutoStartActions()
        for (option in actions) {
            try {
                // The explicit Intent carries only a component, with no action or package data.
                val intent = Intent().setComponent(option.componentName)
                activity.startActivity(intent)
                return true
            } catch (_: Exception) {}
        }
        /**
         * Reached when the list is empty or every candidate threw; it opens the system app details
         * page for this package, so false comes back only if this launch also fails.
         */
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:${activity.packageName}")
            activity.startActivity(intent)
            return true
        } catch (_: Exception) {}
        return false
    }

    /**
     * componentName is the package and activity class that is launched; in this object only
     * componentName is read, while label is carried along for display.
     */
    data class OemAutoStartAction(val componentName: ComponentName, val label: String)

    /**
     * 获取 OEM 自启动 Intent 列表
     */
    fun getAutoStartActions(): List<OemAutoStartAction> {
        /**
         * Lower-casing makes the substring checks case-insensitive, e.g. "Xiaomi" becomes "xiaomi"
         * and matches the first branch, giving one action; branches are checked top to bottom, so
         * the first match wins.
         */
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
        return when {
            manufacturer.contains("xiaomi") || manufacturer.contains("redmi") -> listOf(
                OemAutoStartAction(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"), "自启动管理")
            )
            // Entries within a group are ordered by preference because openAutoStartSettings stops
            // at the first one that launches.
            manufacturer.contains("huawei") || manufacturer.contains("honor") -> listOf(
                OemAutoStartAction(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), "启动管理"),
                OemAutoStartAction(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"), "后台保护")
            )
            // Three candidates are listed for this group, so up to three launches are attempted
            // before the app details fallback.
            manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus") -> listOf(
                OemAutoStartAction(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"), "自启动管理"),
                OemAutoStartAction(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"), "启动管理"),
                OemAutoStartAction(ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"), "自启动管理")
            )
            manufacturer.contains("vivo") || manufacturer.contains("iqoo") -> listOf(
                OemAutoStartAction(ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"), "后台启动管理"),
                OemAutoStartAction(ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"), "后台启动管理")
            )
            manufacturer.contains("meizu") -> listOf(
                OemAutoStartAction(ComponentName("com.meizu.safe", "com.meizu.safe.permission.BackgroundActivity"), "后台管理")
            )
            else -> emptyList()
        }
    }

    /**
     * True only for the five brand groups listed in getAutoStartActions.
     */
    fun isOemDetected(): Boolean = getAutoStartActions().isNotEmpty()

    /**
     * Only the first character is upper-cased, so "xiaomi" becomes "Xiaomi" while an all-caps
     * value stays unchanged.
     */
    fun getOemLabel(): String = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }

    // ==================== 使用标记 & 查询 ====================

    /** 标记用户已完成 OEM 后台设置引导 */
    fun markOemGuided(context: Context) {
        // apply() writes to disk asynchronously, but the in-memory value is updated at once, so a
        // following wasOemGuided call in the same process sees true.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean("oem_guided", true).apply()
    }

    /** 是否已完成过 OEM 后台设置引导 */
    fun wasOemGuided(context: Context): Boolean {
        // Returns false until markOemGuided has run for this app's data.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean("oem_guided", false)
    }

    /**
     * 获取当前设备的 OEM 后台设置引导信息
     * 返回 null 表示不支持该品牌
     */
    fun getOemGuideInfo(): OemGuideInfo? {
        // Each branch calls getAutoStartActions().first(), which throws on an empty list, so every
        // brand matched here must also return a non-empty list there.
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
        return when {
            manufacturer.contains("xiaomi") || manufacturer.contains("redmi") -> OemGuideInfo(
                title = "小米/Redmi 后台运行设置",
                steps = listOf(
                    "① 点击「自启动」→ 允许「晨话」自启动",
                    "② 长按「晨话」图标 →「应用信息」→「省电策略」→ 选择「无限制」",
                    "③ 打开最近任务页 → 长按「晨话」→ 锁定"
                ),
                settingsAction = getAutoStartActions().first()
            )
            manufacturer.contains("huawei") || manufacturer.contains("honor") -> OemGuideInfo(
                title = "华为/荣耀 后台运行设置",
                steps = listOf(
                    "① 点击「应用启动管理」→ 找到「晨话」→ 关闭「自动管理」",
                    "② 在弹出的选项中，全部打开：自启动、关联启动、后台活动",
                    "③ 进入「设置→应用→权限管理→特殊访问权限→忽略电池优化」→ 允许"
                ),
                settingsAction = getAutoStartActions().first()
            )
            manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus") -> OemGuideInfo(
                title = "OPPO/OnePlus 后台运行设置",
                steps = listOf(
                    "① 点击「自启动」→ 允许「晨话」自启动",
                    "② 打开最近任务页 → 下拉「晨话」卡片锁定",
                    "③ 「设置→电池→省电模式→应用速冻」→ 关闭「晨话」的自动冻结"
                ),
                settingsAction = getAutoStartActions().first()
            )
            manufacturer.contains("vivo") || manufacturer.contains("iqoo") -> OemGuideInfo(
                title = "vivo/iQOO 后台运行设置",
                steps = listOf(
                    "① 点击「自启动」→ 允许「晨话」自启动",
                    "② 「设置→电池→后台高耗电」→ 允许「晨话」",
                    "③ 打开最近任务页 → 下拉「晨话」卡片锁定"
                ),
                settingsAction = getAutoStartActions().first()
            )
            manufacturer.contains("meizu") -> OemGuideInfo(
                title = "魅族 后台运行设置",
                steps = listOf(
                    "① 「手机管家→权限管理→后台管理」→ 允许「晨话」后台运行"
                ),
                settingsAction = getAutoStartActions().first()
            )
            else -> null
        }
    }

    /**
     * 显示 OEM 设置引导弹窗，用户确认后标记已引导
     */
    fun showOemGuideDialog(activity: Activity, onCompleted: (() -> Unit)? = null) {
        // For unmatched manufacturers nothing is shown and onCompleted is never invoked.
        val info = getOemGuideInfo() ?: return
        // Steps become one newline-separated message.
        val stepsText = info.steps.joinToString("\n")

        // Only the positive button marks the guide as done and then runs the callback; the neutral
        // button opens settings without marking and ignores the Boolean result, and no handler is
        // passed for the negative button.
        ChenhuaDialog.show(
            activity = activity,
            title = info.title,
            message = stepsText,
            positiveText = "我已完成",
            onPositive = {
                markOemGuided(activity)
                onCompleted?.invoke()
            },
            negativeText = "关闭",
            neutralText = "去设置",
            onNeutral = {
                openAutoStartSettings(activity)
            }
        )
    }
}
