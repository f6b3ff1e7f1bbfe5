/*
 * Runs the app's update check and shows its outcome in a settings row. setup binds the row and two
 * text views and makes a tap start a manual check. checkOnStartup and checkManually both go
 * through runCheck, which fetches the manifest on the IO dispatcher, records the check in the
 * store, asks UpdateDecider, and then updates the status text, shows a toast or opens a dialog on
 * the main thread. Startup checks respect a dismissed version and stay quiet on failure, while
 * manual checks ignore the dismissal and report every outcome. setup must run before a result
 * arrives, because the result branches write tvAppUpdateStatus without checking that it is
 * initialized.
 */
package cn.alravio.chenhua.update

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import cn.alravio.chenhua.ChenhuaDialog
import cn.alravio.chenhua.MainActivity
import cn.alravio.chenhua.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateController(
    private val activity: MainActivity,
    private val manifestUrl: String = "https://updates.example/update.json",
    private val client: UpdateManifestClient = UpdateManifestClient(),
    private val store: UpdateStateStore = UpdateStateStore(activity.applicationContext),
) {
    /**
     * MainScope runs its coroutines on the main thread, so the view writes inside launch are made
     * on the UI thread; after cancel() this scope starts nothing new.
     */
    private val scope = MainScope()
    /**
     * Holds the latest check so runCheck can refuse to start an overlapping one; a finished job
     * stays here with isActive false.
     */
    private var checkJob: Job? = null

    /**
     * Assigned only in setup; renderIdle and runCheck check isInitialized first.
     */
    private lateinit var rowAppUpdate: View
    private lateinit var tvAppVersion: TextView
    private lateinit var tvAppUpdateStatus: TextView

    fun setup() {
        rowAppUpdate = activity.findViewById(R.id.rowAppUpdate)
        tvAppVersion = activity.findViewById(R.id.tvAppVersion)
        tvAppUpdateStatus = activity.findViewById(R.id.tvAppUpdateStatus)
        rowAppUpdate.setOnClickListener { checkManually() }
        renderIdle()
    }

    fun renderIdle() {
        // Before setup has run, this returns without touching any view.
        if (!::tvAppVersion.isInitialized) return
        tvAppVersion.text = activity.getString(
            R.string.update_version_value,
            "1.5",
            6,
        )
        if (!::tvAppUpdateStatus.isInitialized) return
        // Only reset the status line when it is empty or still shows "checking".
        tvAppUpdateStatus.let { tv ->
            if (tv.text.isNullOrBlank() || tv.text == activity.getString(R.string.update_status_checking)) {
                // A status such as failed, up to date or available is kept, so a quiet startup
                // result cannot wipe out a message from an earlier manual check.
                tv.text = activity.getString(R.string.update_status_idle)
            }
        }
    }

    fun checkOnStartup() {
        // A blank source or a store that says no check is due ends the call silently, with no
        // toast.
        if (manifestUrl.isBlank() || !store.shouldAutoCheck()) return
        runCheck(userInitiated = false)
    }

    fun checkManually() {
        if (manifestUrl.isBlank()) {
            Toast.makeText(activity, R.string.update_toast_source_missing, Toast.LENGTH_SHORT).show()
            return
        }
        runCheck(userInitiated = true)
    }

    fun cancel() {
        // The job is cancelled before the scope, and cancelling the scope also stops any later
        // launch.
        checkJob?.cancel()
        scope.cancel()
    }

    private fun runCheck(userInitiated: Boolean) {
        // A request made while a check is running is dropped rather than queued; only a manual
        // request gets a toast about it.
        if (checkJob?.isActive == true) {
            if (userInitiated) {
                Toast.makeText(activity, R.string.update_toast_checking, Toast.LENGTH_SHORT).show()
            }
            return
        }

        // Only manual checks show the checking text, which renderIdle later treats as resettable.
        if (userInitiated && ::tvAppUpdateStatus.isInitialized) {
            tvAppUpdateStatus.text = activity.getString(R.string.update_status_checking)
        }

        checkJob = scope.launch {
            // runCatching turns any exception from fetch into a failed Result, so it ends up in
            // onFailure instead of breaking the coroutine.
            val result = withContext(Dispatchers.IO) { runCatching { client.fetch(manifestUrl) } }
            // The check is recorded before the result is looked at, so a failed fetch still counts
            // as a check for the store.
            store.markChecked()
            result.onSuccess { info ->
                when (
                    val decision = UpdateDecider.evaluate(
                        info = info,
                        currentPackageName = "cn.alravio.chenhua",
                        currentVersionCode = 6,
                        rolloutSeed = store.rolloutSeed(),
                        dismissedVersionCode = store.dismissedVersionCode(),
                        respectDismissed = !userInitiated,
                    )
                ) {
                    is UpdateDecision.Available -> {
                        // This runs for startup checks too, so a background check can open the
                        // dialog.
                        tvAppUpdateStatus.text = activity.getString(R.string.update_status_available)
                        showUpdateDialog(decision.info)
                    }
                    is UpdateDecision.Ignored -> {
                        if (userInitiated) {
                            tvAppUpdateStatus.text = activity.getString(R.string.update_status_up_to_date)
                            Toast.makeText(activity, R.string.update_toast_up_to_date, Toast.LENGTH_SHORT).show()
                        } else {
                            // After a quiet ignore, the status line is reset only if it is empty
                            // or still shows the checking text.
                            renderIdle()
                        }
                        Log.d(TAG, "Update ignored: ${decision.reason}")
                    }
                }
            }.onFailure { error ->
                Log.w(TAG, "Update check failed: ${error.message}")
                if (userInitiated) {
                    tvAppUpdateStatus.text = activity.getString(R.string.update_status_failed)
                    Toast.makeText(activity, R.string.update_toast_check_failed, Toast.LENGTH_SHORT).show()
                } else {
                    // A failed startup check leaves no visible trace apart from the log line.
                    renderIdle()
                }
            }
        }
    }

    private fun showUpdateDialog(info: AppUpdateInfo) {
        if (activity.isFinishing || activity.isDestroyed) return
        // The prompt is recorded before the dialog opens, even if the user then closes it without
        // choosing.
        store.markPrompted(info.latestVersionCode)
        // Keeps at most four notes as bullet lines after a blank line; with six notes, only the
        // first four appear, and with none, nothing is added.
        val notes = info.notes.take(4).let { lines ->
            if (lines.isEmpty()) "" else "\n\n" + lines.joinToString(separator = "\n") { "· $it" }
        }
        // Choosing Later records a dismissal of this version code, which later startup checks skip
        // but manual checks still offer; choosing Download records no dismissal.
        ChenhuaDialog.show(
            activity = activity,
            title = info.title.ifBlank { activity.getString(R.string.update_dialog_title) },
            message = activity.getString(
                R.string.update_dialog_message,
                "1.5",
                info.latestVersionName,
            ) + notes,
            positiveText = activity.getString(R.string.update_dialog_download),
            onPositive = { openDownloadPage(info) },
            negativeText = activity.getString(R.string.update_dialog_later),
            onNegative = { store.dismiss(info.latestVersionCode) },
        )
    }

    private fun openDownloadPage(info: AppUpdateInfo) {
        // If downloadPageUrl is blank, apkUrl is opened instead.
        val target = info.downloadPageUrl.ifBlank { info.apkUrl }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
        } catch (error: Exception) {
            // Any failure to start the viewer, such as having no app that can handle the intent,
            // ends in a log line and a toast.
            Log.w(TAG, "Open update download page failed: ${error.message}")
            Toast.makeText(activity, R.string.update_toast_open_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private companion object {
        const val TAG = "ChenhuaUpdate"
    }
}
