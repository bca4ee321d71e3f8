package net.telvetra.client.render

import kotlin.math.hypot
import net.telvetra.client.world.MapWorld

/**
 * Companion geometry: the synthetic actor-id scheme that multiplexes companion
 * sprites (falcon, cart, and name/life/dialog/shop/cast/chat/emotion overlays),
 * plus the follow-trail that places a companion relative to its owner each frame.
 */
object CompanionLayout {
    /** Falcon/cart trail distance, in cells behind the owner. */
    const val FALCON_CELLS = 0.5f
    const val CART_CELLS = 1.2f

    const val FALCON_HEAD_CLEAR = 1.0f

    // Companions use a dedicated synthetic-id range: companionId(ownerId, KIND_*)
    // sets the top nibble (bits 60-63) to 0x7 and stores the kind in bits 56-59,
    // leaving the low 56 bits as the owner actor id.
    const val KIND_CART: Int = 1
    const val KIND_FALCON: Int = 2
    const val KIND_LIFE: Int = 3
    const val KIND_DIALOG: Int = 4
    const val KIND_NAME: Int = 5
    const val KIND_SHOP: Int = 6
    const val KIND_CAST: Int = 7
    const val KIND_CHAT: Int = 8
    const val KIND_EMOTION: Int = 9
    const val KIND_LOCKON: Int = 10
    const val KIND_PVP_CIRCLE: Int = 11

    /** World size of one cell when no map is loaded. */
    private const val DEFAULT_CELL_WORLD = 5.0f
    private const val FALLBACK_BODY_PX = 110.0f

    // Direction (0..7) → GAT (cellX, cellY) step.
    private val DIR_CELL: Array<IntArray> = arrayOf(
        intArrayOf(0, 1),
        intArrayOf(-1, 1),
        intArrayOf(-1, 0),
        intArrayOf(-1, -1),
        intArrayOf(0, -1),
        intArrayOf(1, -1),
        intArrayOf(1, 0),
        intArrayOf(1, 1),
    )

    /**
     * Only the kind nibble is compared here; the 0x7 top nibble is not checked.
     */
    fun isFalconCompanion(id: Long): Boolean =
        companionKind(id) == KIND_FALCON

    class CartTrail {
        var x: Float = 0f
        var z: Float = 0f
        var active: Boolean = false // false until first seated next to the owner
    }

    fun followCart(
        trail: CartTrail,
        w: MapWorld?,
        ownerX: Float,
        ownerZ: Float,
        dir: Int,
        cells: Float = CART_CELLS,
    ) {
        val cell = if (w != null) w.worldWidth / w.gat.width.toFloat() else DEFAULT_CELL_WORLD
        // The first call seats the cart next to the owner, so the trail never starts from (0,0).
        if (!trail.active) seatCart(trail, w, ownerX, ownerZ, dir, cells)
        // Teleport/login snap: never drag across the map.
        var dx = ownerX - trail.x
        var dz = ownerZ - trail.z
        var dist = hypot(dx.toDouble(), dz.toDouble()).toFloat()
        // With the default 5.0 cell, anything past 4 × 5 = 20 world units is re-seated, and the
        // distance is recomputed from the new seat.
        if (dist > SNAP_CELLS * cell) {
            seatCart(trail, w, ownerX, ownerZ, dir, cells)
            dx = ownerX - trail.x
            dz = ownerZ - trail.z
            dist = hypot(dx.toDouble(), dz.toDouble()).toFloat()
        }
        val ideal = cells * cell
        if (dist > ideal && dist > 0.0001f) {
            // Pulls the cart toward the owner just enough to sit at the ideal distance: dist 10,
            // ideal 6 gives t = 0.4, a 4-unit move. A closer cart stays put, and the tiny-distance
            // guard avoids dividing by zero.
            val t = (dist - ideal) / dist
            trail.x += dx * t
            trail.z += dz * t
        }
    }

    private fun seatCart(trail: CartTrail, w: MapWorld?, ownerX: Float, ownerZ: Float, dir: Int, cells: Float) {
        val off = facingWorldOffset(w, dir, true, cells)
        trail.x = ownerX + off[0]
        trail.z = ownerZ + off[2]
        trail.active = true
    }

    /** Trail distance, in cells, beyond which the cart is re-seated instead of dragged. */
    private const val SNAP_CELLS = 4f

    /** World-space (X, 0, Z) offset for a facing and a distance in cells; `behind` places it behind the owner. */
    fun facingWorldOffset(w: MapWorld?, dir: Int, behind: Boolean, cells: Float): FloatArray {
        // Without a map the offset is zero, so a seated cart lands exactly on the owner.
        if (w == null) return floatArrayOf(0f, 0f, 0f)
        // Masking with 7 keeps any int in range; a dir of 9 acts as 1.
        val d = DIR_CELL[dir and 7]
        val s = if (behind) -1f else 1f
        val cellX = w.worldWidth / w.gat.width.toFloat()
        val cellZ = w.worldDepth / w.gat.height.toFloat()
        val gx: Int
        val gy: Int
        // Behind negates the facing step; otherwise the step is rotated to (-y, x), a side offset.
        // Dir 0 (0,1) gives (0, -cells·cellZ) behind and (-cells·cellX, 0) beside.
        if (behind) {
            gx = d[0]
            gy = d[1]
        } else {
            gx = -d[1]
            gy = d[0]
        }
        return floatArrayOf(s * gx * cells * cellX, 0f, s * gy * cells * cellZ)
    }

    /**
     * Kind is masked to 4 bits and the owner to its low 56 bits. Owner 0x123 with KIND_FALCON (2)
     * gives 0x7200000000000123; wider owner ids lose their high byte.
     */
    fun companionId(ownerId: Long, kind: Int): Long =
        0x7000000000000000L or ((kind.toLong() and 0xFL) shl 56) or (ownerId and 0x00FFFFFFFFFFFFFFL)

    /**
     * Reads bits 56-59 whatever the top nibble holds, so pair it with isCompanion for arbitrary
     * ids.
     */
    fun companionKind(id: Long): Int = ((id ushr 56) and 0xFL).toInt()

    fun companionOwnerId(id: Long): Long = id and 0x00FFFFFFFFFFFFFFL

    /** True for ids in the companion range (top nibble 0x7). */
    fun isCompanion(id: Long): Boolean = (id ushr 60) == 7L

    fun isUiOverlay(id: Long): Boolean {
        if (!isCompanion(id)) return false
        return when (companionKind(id)) {
            KIND_NAME, KIND_SHOP, KIND_LIFE, KIND_DIALOG, KIND_CAST, KIND_CHAT -> true
            else -> false
        }
    }

    /** Life bar and cast bar overlays. */
    fun isNearestUiOverlay(id: Long): Boolean {
        if (!isCompanion(id)) return false
        return when (companionKind(id)) {
            KIND_LIFE, KIND_CAST -> true
            else -> false
        }
    }

    /** Name, shop, dialog and chat overlays. */
    fun isTextOverlay(id: Long): Boolean {
        if (!isCompanion(id)) return false
        return when (companionKind(id)) {
            KIND_NAME, KIND_SHOP, KIND_DIALOG, KIND_CHAT -> true
            else -> false
        }
    }

    // Top two bits set (0xC000000000000000).
    fun companionStripKey(kind: Int, variant: Int, action: Int, dir: Int): Long =
        (0xCL shl 60) or ((kind.toLong() and 0xFL) shl 52) or
                ((variant.toLong() and 0xFFFL) shl 40) or ((action.toLong() and 0x1FL) shl 3) or
                (dir.toLong() and 7L)

    // Falcon altitude: the owner's body height without foot padding, or a fallback
    // height when that is too small.
    fun falconRisePx(bodyPixelH: Float, bodyFootPadPx: Float): Float {
        val bodyH = bodyPixelH - bodyFootPadPx
        // Heights of 1 px or less after removing foot padding fall back to 110 px.
        val bodyHSrc = if (bodyH > 1f) bodyH else FALLBACK_BODY_PX
        return bodyHSrc
    }
}
