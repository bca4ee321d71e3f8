package net.telvetra.client.render

import android.content.Context
import android.view.View
import net.telvetra.client.screens.ChatRoomSign
import net.telvetra.client.screens.ShopSign

/**
 * Stand-in for the map renderer (no GL here): a plain View that reports its logical size and light
 * to the HUD layout when laid out, and on each frame asks the lock-on, PvP-circle and sign
 * controllers for what it would draw, keeping the last frame's lists.
 */
class MapGlView(context: Context) : View(context) {
    /** Receives (logical width, logical height, light) whenever the view is laid out. */
    var hudLayout: ((Float, Float, Int) -> Unit)? = null
        set(value) {
            field = value
            if (width > 0) reportLayout()
        }
    var lockOnFx: LockOnFxController? = null
    var pvpCircleFx: PvpCircleFxController? = null
    var shopSigns: EntityShopSignController? = null
    var chatRooms: EntityChatRoomController? = null

    /** The map's ambient light, 0..255. */
    var light: Int = 255

    /** True while the lock-on marker may be drawn on this map. */
    var lockOnAllowed = true

    /** True while no world is there to draw yet. */
    var blocked = false

    private var paused = true

    var lastLockOn: List<LockOnFxController.Billboard> = emptyList()
        private set
    var lastDecals: List<SkillFxController.LockOnDecal> = emptyList()
        private set
    var lastShopSigns: List<ShopSign> = emptyList()
        private set
    var lastChatRooms: List<ChatRoomSign> = emptyList()
        private set

    fun onPause() {
        paused = true
    }

    fun onResume() {
        paused = false
        postInvalidateOnAnimation()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Reported after this layout pass: the HUD's new layout params, set during the pass, would
        // be dropped for siblings laid out after this view.
        post { reportLayout() }
    }

    private fun reportLayout() {
        val density = resources.displayMetrics.density
        hudLayout?.invoke(width / density, height / density, light)
    }

    /** Collects one frame's draw lists from the controllers. */
    fun renderFrame(nowMs: Long) {
        if (paused || blocked) return
        lastLockOn = if (lockOnAllowed) {
            lockOnFx?.update(nowMs, { null }, { null }, { null }).orEmpty()
        } else {
            emptyList()
        }
        lastDecals = pvpCircleFx?.decals(nowMs).orEmpty()
        lastShopSigns = shopSigns?.entries().orEmpty()
        lastChatRooms = chatRooms?.entries().orEmpty()
    }

    override fun onDraw(canvas: android.graphics.Canvas) {
        super.onDraw(canvas)
        renderFrame(android.os.SystemClock.uptimeMillis())
    }
}
