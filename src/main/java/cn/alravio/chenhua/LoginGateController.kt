/*
 * Drives the login screen. setup() binds the views and routes the keyboard Done action and the
 * submit button to one submit path. submit() checks the inputs on the UI thread, then logs in on a
 * background thread using the stored gateway settings. A returned session is saved and the owner
 * is notified through the callback, while any exception is shown as a localized message. Every
 * view field is lateinit, so setup() must run before show(), hide() or a submit.
 */
package cn.alravio.chenhua

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

import cn.alravio.chenhua.design.ChenhuaMotion
import cn.alravio.chenhua.generation.CloudAuthClient
import cn.alravio.chenhua.generation.CloudGatewayStore

import com.google.android.material.button.MaterialButton

class LoginGateController(
    private val activity: MainActivity,
    private val cloudGatewayStore: CloudGatewayStore,
    private val callbacks: Callbacks
) {
    private val authClient = CloudAuthClient()
    private lateinit var root: View
    private lateinit var phoneInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var showPasswordCheck: AppCompatCheckBox
    private lateinit var submitButton: MaterialButton
    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView

    /**
     * Looks the views up in the activity's current layout, so that layout must already contain
     * these ids.
     */
    fun setup() {
        root = activity.findViewById(R.id.containerLogin)
        phoneInput = activity.findViewById(R.id.etLoginPhone)
        passwordInput = activity.findViewById(R.id.etLoginPassword)
        showPasswordCheck = activity.findViewById(R.id.cbLoginShowPassword)
        submitButton = activity.findViewById(R.id.btnLoginSubmit)
        progress = activity.findViewById(R.id.progressLogin)
        errorText = activity.findViewById(R.id.tvLoginError)

        passwordInput.transformationMethod = PasswordTransformationMethod.getInstance()
        showPasswordCheck.setOnCheckedChangeListener { _, checked ->
            // Keep the caret in place while switching between masked and plain text.
            val selection = passwordInput.selectionStart.coerceAtLeast(0)
            // A null transformation method shows the password as plain text.
            passwordInput.transformationMethod = if (checked) null else PasswordTransformationMethod.getInstance()
            passwordInput.setSelection(selection.coerceAtMost(passwordInput.text.length))
        }
        // Done submits like the button does; other actions return false, so their default handling
        // still runs.
        passwordInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else {
                false
            }
        }
        submitButton.setOnClickListener { submit() }
        ChenhuaMotion.applyPressFeedback(submitButton)
        ChenhuaMotion.applyPressFeedback(showPasswordCheck, 0.98f)
    }

    /**
     * Each showing starts idle with no old error and focus on the phone field; typed text is kept.
     */
    fun show() {
        ChenhuaMotion.fadeIn(root, 8f, 240L)
        setLoading(false)
        errorText.visibility = View.GONE
        phoneInput.requestFocus()
    }

    fun hide() {
        ChenhuaMotion.fadeOut(root, 6f, ChenhuaMotion.FADE_DURATION_MS)
        setLoading(false)
        errorText.visibility = View.GONE
    }

    private fun submit() {
        // The phone is trimmed but the password is used exactly as typed; the blank check still
        // rejects an all-space password.
        val phone = phoneInput.text.toString().trim()
        val password = passwordInput.text.toString()
        if (phone.isBlank()) {
            showError(activity.getString(R.string.toast_phone_required))
            return
        }
        if (password.isBlank()) {
            showError(activity.getString(R.string.toast_password_required))
            return
        }
        // Disables the inputs before the worker starts, so the button cannot start a second
        // request while one is running.
        setLoading(true)
        Thread {
            try {
                // Gateway settings are loaded again for each attempt.
                val session = authClient.loginWithPassword(cloudGatewayStore.load(), phone, password)
                cloudGatewayStore.saveAuthSession(
                    session.token,
                    session.phoneTail,
                    session.expiresAtMillis
                )
                activity.runOnUiThread {
                    setLoading(false)
                    // The password is cleared only after a success; after a failure it stays for a
                    // retry.
                    passwordInput.setText("")
                    callbacks.onLoggedIn()
                }
            } catch (error: Exception) {
                activity.runOnUiThread {
                    setLoading(false)
                    showError(loginErrorMessage(error))
                }
            }
        }.start()
    }

    /**
     * true disables the four inputs, swaps the button label and shows the progress bar; false
     * reverses all of it.
     */
    private fun setLoading(loading: Boolean) {
        phoneInput.isEnabled = !loading
        passwordInput.isEnabled = !loading
        showPasswordCheck.isEnabled = !loading
        submitButton.isEnabled = !loading
        submitButton.text = if (loading) {
            activity.getString(R.string.login_submitting)
        } else {
            activity.getString(R.string.login_submit)
        }
        ChenhuaMotion.setVisible(progress, loading, null)
    }

    /**
     * Only fades the error in; it stays visible until show() or hide() hides it.
     */
    private fun showError(message: String) {
        errorText.text = message
        ChenhuaMotion.fadeIn(errorText, 4f, ChenhuaMotion.FADE_DURATION_MS)
    }

    // Maps server error codes found in the exception message to localized text.
    private fun loginErrorMessage(error: Exception): String {
        // Checks run in order and the first hit wins, e.g. "HTTP 429 login_rate_limited" gives the
        // rate-limit text.
        val message = error.message.orEmpty()
        return when {
            message.contains("invalid_credentials") -> activity.getString(R.string.error_invalid_credentials)
            message.contains("login_rate_limited") -> activity.getString(R.string.error_login_rate_limited)
            message.contains("account_disabled") -> activity.getString(R.string.error_account_disabled)
            message.contains("invalid_phone") -> activity.getString(R.string.error_phone_invalid)
            message.contains("auth_store_not_configured") -> activity.getString(R.string.error_network)
            else -> message.ifBlank { activity.getString(R.string.error_network) }
        }
    }

    /**
     * The owner implements this to move on once a session has been saved.
     */
    interface Callbacks {
        fun onLoggedIn()
    }
}
