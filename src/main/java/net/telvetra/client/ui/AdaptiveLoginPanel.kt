/*
 * Lays out a centred login column (back link, service label, username and password fields,
 * remember box, Login button with a spinner beside it, and a Register link) inside a FrameLayout.
 * The owner sets the three callback properties and pushes state through setCredentials,
 * setLoading, setRegisterAvailable and setServiceLabel. Tapping Login reads the fields at that
 * moment and hands them to onLogin. setCredentials remembers what it last applied, so a repeated
 * state emit leaves the user's edits alone.
 */
package net.telvetra.client.ui

import android.content.Context
import android.graphics.Paint
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import net.telvetra.client.ui.LobbyPanelKit.DIM
import net.telvetra.client.ui.LobbyPanelKit.TEXT
import net.telvetra.client.ui.LobbyPanelKit.dp
import net.telvetra.client.ui.LobbyPanelKit.rowParams
import net.telvetra.client.ui.LobbyPanelKit.text

/** Account login form for the chosen service: user, password, remember, Login and Register. */
internal class AdaptiveLoginPanel(context: Context) : FrameLayout(context) {
    /**
     * The username arrives trimmed and the password exactly as typed. While this is null, tapping
     * Login does nothing.
     */
    var onLogin: ((user: String, password: String, remember: Boolean) -> Unit)? = null
    var onRegister: (() -> Unit)? = null
    var onBack: (() -> Unit)? = null

    private val serviceLabel = text(context, "", 18f).apply { gravity = Gravity.CENTER }
    private val user = field("Username", InputType.TYPE_CLASS_TEXT)
    private val password =
        field("Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    private val remember = CheckBox(context).apply {
        text = "Remember me"
        setTextColor(TEXT)
    }
    private val loginButton = LobbyPanelKit.button(context, LOGIN) {
        onLogin?.invoke(user.text.toString().trim(), password.text.toString(), remember.isChecked)
    }
    /**
     * Hidden at start. Only setLoading(true) shows it.
     */
    private val spinner = ProgressBar(context).apply { visibility = View.GONE }
    private val register = link("Register") { onRegister?.invoke() }

    // The values last taken from the state. The collector calls setCredentials on every emit, so a
    // field is only overwritten when the state brings a new value, never with the old one while
    // the user is typing.
    private var lastUser: String? = null
    private var lastPassword: String? = null
    private var lastRemember: Boolean? = null

    init {
        val col = LobbyPanelKit.column(this, 340)
        col.addView(link("‹ Back") { onBack?.invoke() }, rowParams(context, 0, LinearLayout.LayoutParams.WRAP_CONTENT))
        col.addView(serviceLabel, rowParams(context, 4))
        col.addView(user, rowParams(context, 12))
        col.addView(password, rowParams(context))
        col.addView(remember, rowParams(context))
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        // Weight 1 gives the button whatever width the spinner's 32dp and 8dp margin leave. While
        // the spinner is GONE, the button fills the row.
        row.addView(loginButton, LinearLayout.LayoutParams(0, dp(context, 44), 1f))
        row.addView(spinner, LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)).apply {
            leftMargin = dp(context, 8)
        })
        col.addView(row, rowParams(context, 12))
        register.gravity = Gravity.CENTER
        col.addView(register, rowParams(context, 12))
    }

    /**
     * Each value passes two checks. It must differ from the last value pushed, and only then is it
     * compared with the widget, so setText runs only when the text really differs. Example: the
     * state emits ("ann", "", false) twice while the user types "annie". The second call changes
     * nothing and "annie" stays.
     */
    fun setCredentials(username: String, password: String, rememberMe: Boolean) {
        if (username != lastUser) {
            lastUser = username
            if (user.text.toString() != username) user.setText(username)
        }
        if (password != lastPassword) {
            lastPassword = password
            if (this.password.text.toString() != password) this.password.setText(password)
        }
        if (rememberMe != lastRemember) {
            lastRemember = rememberMe
            if (remember.isChecked != rememberMe) remember.isChecked = rememberMe
        }
    }

    fun setRegisterAvailable(available: Boolean) {
        register.visibility = if (available) View.VISIBLE else View.GONE
    }

    /**
     * Disabling the button while loading stops a second onLogin during a request. Passing false
     * restores the LOGIN label.
     */
    fun setLoading(loading: Boolean) {
        loginButton.isEnabled = !loading
        loginButton.text = if (loading) "…" else LOGIN
        spinner.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun setServiceLabel(label: String) {
        serviceLabel.text = label
    }

    private fun field(hintText: String, type: Int) = EditText(context).apply {
        hint = hintText
        // A text input type without the multi-line flag already makes the field single-line;
        // setSingleLine after it would drop the password masking.
        inputType = type
        setTextColor(TEXT)
        setHintTextColor(DIM)
    }

    private fun link(label: String, onClick: () -> Unit) = text(context, label, 14f, LobbyPanelKit.ACCENT).apply {
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        setPadding(0, dp(context, 4), 0, dp(context, 4))
        setOnClickListener { onClick() }
    }

    /**
     * Used both when the button is built and in setLoading, so the label restored after loading
     * matches the first one.
     */
    private companion object {
        const val LOGIN = "Login"
    }
}
