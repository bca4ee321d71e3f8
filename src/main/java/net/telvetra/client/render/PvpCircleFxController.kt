/*
 * Keeps the set of actor ids that currently have a ranking and draws a spinning, pulsing thin
 * white ring decal at each one's feet. applyRanking updates the set and triggers a one-time
 * background decode of the ring texture. decals runs per frame and returns nothing until that
 * bitmap exists. Positions come from resolveWorldPos; while it is null, no decals are produced.
 */
package net.telvetra.client.render

import android.graphics.Bitmap
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.net.MapPropertyPackets
import net.telvetra.client.ui.TgaBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.min

/**
 * 排位范围圈：从 lockon128.tga 取外圈细环的 alpha，转成纯白薄环，在每个有排名的角色脚底贴花。
 */
class PvpCircleFxController(
    private val dataStore: RemoteDataStore,
) {

    /**
     * A concurrent key set, so updates from applyRanking do not break the forEach in decals.
     */
    private val ranks: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    @Volatile
    private var circleBmp: Bitmap? = null

    @Volatile
    private var loadStarted = false

    /** aid→世界脚底坐标；返回 null 则跳过该角色。 */
    var resolveWorldPos: ((Long) -> FloatArray?)? = null

    /**
     * After the first call, later calls return at once. circleBmp stays null until the daemon
     * thread finishes, and it stays null for good if loading returns null.
     */
    fun ensureLoaded() {
        if (loadStarted) return
        loadStarted = true
        Thread(
            {
                circleBmp = loadThinWhiteCircle()
            },
            "pvp-circle-tex",
        ).apply { isDaemon = true }.start()
    }

    fun applyRanking(update: MapPropertyPackets.Ranking) {
        ensureLoaded()
        // A total of 0 or less wipes every rank whatever the aid. A ranking of 0 or less removes
        // only this aid, and a repeated add has no effect.
        when {
            update.total <= 0 -> ranks.clear()
            update.ranking <= 0 -> ranks.remove(update.aid)
            else -> ranks.add(update.aid)
        }
    }

    fun clear() {
        ranks.clear()
    }

    /** 每个有排名的角色一个白环贴花。 */
    fun decals(nowMs: Long): List<SkillFxController.LockOnDecal> {
        if (ranks.isEmpty()) return emptyList()
        val bmp = circleBmp ?: return emptyList()
        if (bmp.isRecycled) return emptyList()
        val out = ArrayList<SkillFxController.LockOnDecal>(ranks.size)
        // One full turn every 8 s; for example nowMs=2000 gives 0.25·2π = π/2.
        val phase = (nowMs % 8_000L) / 8_000.0 * 2.0 * PI
        // Alpha swings between 0.76 and 1.0 with a period of about 2π·450 ≈ 2827 ms.
        val pulse = (0.88f + 0.12f * kotlin.math.sin(nowMs / 450.0).toFloat()).coerceIn(0.75f, 1f)
        ranks.forEach { aid ->
            val w = resolveWorldPos?.invoke(aid) ?: return@forEach
            out.add(
                SkillFxController.LockOnDecal(
                    id = CompanionLayout.companionId(aid, CompanionLayout.KIND_PVP_CIRCLE),
                    x = w[0],
                    y = w[1],
                    z = w[2],
                    sizePx = 15.1875f,
                    alpha = pulse,
                    spinRad = phase.toFloat(),
                    bitmap = bmp,
                ),
            )
        }
        return out
    }

    companion object {

        private const val LOCKON_TGA = "texture/effect/lockon128.tga"

        private const val DIAMETER_SCALE = 0.5f

        private const val HOLD_SIZE_BOOST = 1.35f
    }

    /**
     * 保留贴图外圈 [inner, outer] 半径内的 alpha 环，RGB 统一为纯白；环内没有像素时退回整张贴图的 alpha。
     */
    private fun loadThinWhiteCircle(): Bitmap? {
        val tgaFile = dataStore.ensureFile(LOCKON_TGA) ?: return null
        val src = TgaBitmap.decode(tgaFile, false) ?: return null
        val w = src.width
        val h = src.height
        // The centre sits between the middle pixels: a 128-wide texture gives cx=63.5, r=63.5,
        // inner≈55.9 and outer≈63.2.
        val cx = (w - 1) * 0.5f
        val cy = (h - 1) * 0.5f
        val r = min(cx, cy)
        // 细环内缘
        val inner = r * 0.88f
        val outer = r * 0.995f
        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)
        // The source is no longer needed once its pixels are copied into the array.
        src.recycle()
        val out = IntArray(w * h)
        var opaque = 0
        for (y in 0 until h) {
            val dy = y - cy
            for (x in 0 until w) {
                val i = y * w + x
                val a = (pixels[i] ushr 24) and 0xFF
                // Alpha below 16 counts as empty in both the ring pass and the fallback.
                if (a < 16) {
                    out[i] = 0
                    continue
                }
                val d = hypot((x - cx).toDouble(), dy.toDouble()).toFloat()
                if (d < inner || d > outer) {
                    out[i] = 0
                    continue
                }
                // Keeps the source alpha and forces RGB to white.
                out[i] = (a.coerceIn(0, 255) shl 24) or 0x00FFFFFF
                opaque++
            }
        }
        // If no pixel fell inside the ring, the whole texture's alpha is used instead, so the
        // result is never fully blank because of the radius cut.
        if (opaque == 0) {
            for (i in pixels.indices) {
                val a = (pixels[i] ushr 24) and 0xFF
                out[i] = if (a < 16) 0 else (a shl 24) or 0x00FFFFFF
            }
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            setPixels(out, 0, w, 0, 0, w, h)
        }
    }
}
