package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base of the windows MainActivity holds over the map: created hidden, a title line above a text
 * area that shows what the window is bound to. The EP5 chrome swaps the classic frame for the EP5
 * one.
 */
internal open class HudWindow(context: Context) : FrameLayout(context) {

    protected val titleView = TextView(context).apply {
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(11).toFloat())
        typeface = Typeface.DEFAULT_BOLD
        setPadding(css(6), css(3), css(6), css(3))
        // No title line until a title is set.
        visibility = GONE
    }

    /** What the window shows. */
    protected val content = TextView(context).apply {
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, css(10).toFloat())
        setPadding(css(6), css(4), css(6), css(6))
    }

    protected val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(titleView)
        addView(content)
    }

    /** The title the EP5 chrome last set; empty before. */
    var ep5Title: String = ""
        private set

    init {
        visibility = GONE
        setBackgroundColor(CLASSIC_BG)
        addView(column, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }

    protected fun css(v: Int) = RoWindowChrome.css(context, v)

    open fun dismiss() {
        visibility = GONE
    }

    fun hide() = dismiss()

    open fun clear() {
        content.text = ""
    }

    /** Empties the window and hides it. */
    protected fun clearAndHide() {
        clear()
        dismiss()
    }

    /** Switches the frame to the EP5 colours, with a dark title bar. */
    fun applyEp5Chrome() {
        background = GradientDrawable().apply {
            setColor(EP5_BG)
            setStroke(css(1), EP5_BORDER)
            cornerRadius = css(3).toFloat()
        }
        titleView.setBackgroundColor(EP5_TITLE_BG)
        titleView.setTextColor(Color.WHITE)
    }

    /** The EP5 frame titled [title]; the frame art replaces the drawn frame once it has loaded. */
    fun applyEp5Chrome(textures: UiTextureLoader, scope: CoroutineScope, title: String) {
        ep5Title = title
        titleView.text = title
        titleView.visibility = VISIBLE
        applyEp5Chrome()
        loadBackground(textures, scope, EP5_FRAME_ART)
    }

    /** Loads the art at [path] off the main thread and makes it the background once it has loaded. */
    protected fun loadBackground(textures: UiTextureLoader, scope: CoroutineScope, path: String) {
        scope.launch(Dispatchers.IO) {
            val art = textures.load(path)
            withContext(Dispatchers.Main) {
                if (art != null) background = BitmapDrawable(resources, art)
            }
        }
    }

    private companion object {
        const val EP5_FRAME_ART = "basic_interface/ep5_window_bg.bmp"
        const val CLASSIC_BG = 0xF0FFFFFF.toInt()
        const val EP5_BG = 0xF0F4F1EA.toInt()
        const val EP5_BORDER = 0xFF6D7B94.toInt()
        const val EP5_TITLE_BG = 0xFF44506A.toInt()
    }
}
