/*
 * Drives the cloud-account part of the main screen from whatever CloudGatewayStore.load() returns,
 * and re-reads the stored config on each call instead of caching it. renderStatus paints the
 * status label and the setup button. showDialog opens an account dialog when logged in and the
 * login gate otherwise, and the invite and guide entry points both lead to that same gate. Logout
 * runs the auth client's logout and clears the session off the main thread, then returns to the UI
 * thread to refresh the status and notify the owner through onSaved.
 */
package cn.alravio.chenhua

import android.widget.TextView
import android.widget.Toast
import cn.alravio.chenhua.generation.CloudAuthClient
import cn.alravio.chenhua.generation.CloudGatewayConfig
import cn.alravio.chenhua.generation.CloudGatewayStore

internal class CloudGatewayDialogHelper(
    private val activity: MainActivity,
    private val cloudGatewayStore: CloudGatewayStore,
    private val onSaved: () -> Unit,
    private val onLoginRequired: () -> Unit
) {
    private val authClient = CloudAuthClient()

    fun isReady(): Boolean = cloudGatewayStore.load().isReady()

    fun renderStatus() {
        val config = cloudGatewayStore.load()
        activity.findViewById<TextView>(R.id.tvCloudGatewayStatus).text =
            if (config.isLoggedIn) {
                // A blank phone tail is shown as "----" so the formatted string never has an empty
                // slot.
                activity.getString(
                    R.string.cloud_status_logged_in,
                    config.accountPhoneTail.ifBlank { "----" }
                )
            } else {
                activity.getString(R.string.cloud_status_need_login)
            }
        activity.findViewById<TextView>(R.id.btnCloudGatewaySetup).text =
            if (config.isLoggedIn) activity.getString(R.string.btn_cloud_account)
            else activity.getString(R.string.btn_cloud_login)
    }

    fun showDialog() {
        val config = cloudGatewayStore.load()
        if (config.isLoggedIn) {
            showAccountDialog(config)
        } else {
            showLoginGate()
        }
    }

    fun showInviteDialog(
        saveButtonTextResId: Int = R.string.dlg_cloud_save,
        onSaveSuccess: (() -> Unit)? = null,
        onCancelled: (() -> Unit)? = null,
        entrySource: String = "home"
    ) {
        showLoginGate()
    }

    fun showGuideDialog(onDismissed: (() -> Unit)? = null) {
        // onDismissed fires right after the gate's toast and the onLoginRequired call, without
        // waiting for any user action.
        showLoginGate()
        onDismissed?.invoke()
    }

    private fun showAccountDialog(config: CloudGatewayConfig) {
        ChenhuaDialog.show(
            activity = activity,
            title = activity.getString(R.string.dlg_cloud_account_title),
            message = activity.getString(
                R.string.dlg_cloud_account_msg,
                config.accountPhoneTail.ifBlank { "----" }
            ),
            positiveText = activity.getString(R.string.dlg_cloud_close),
            onPositive = { },
            neutralText = activity.getString(R.string.dlg_cloud_logout),
            onNeutral = { logoutCurrentAccount() }
        )
    }

    private fun logoutCurrentAccount() {
        val config = cloudGatewayStore.load()
        // The config is loaded before the thread starts and logout is sent before
        // clearAuthSession, so the client receives the session values that are about to be
        // cleared.
        Thread {
            authClient.logout(config)
            cloudGatewayStore.clearAuthSession()
            // View updates and the toast have to run on the main thread, so they are posted back
            // once the background work finishes.
            activity.runOnUiThread {
                renderStatus()
                onSaved()
                Toast.makeText(
                    activity,
                    activity.getString(R.string.dlg_cloud_logged_out),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }.start()
    }

    private fun showLoginGate() {
        Toast.makeText(
            activity,
            activity.getString(R.string.toast_login_required),
            Toast.LENGTH_SHORT
        ).show()
        onLoginRequired()
    }
}
