package net.telvetra.client.sprite

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import java.io.File
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * Turns sprite sheet images into bitmaps and composes ACT actions into frame strips that share
 * one canvas, so the foot point stays put while the strip plays.
 */
object AvatarRenderer {
    /** Frames of one action, all the same size; [bodyFootPadPx] is the height below the foot point. */
    data class ActionStrip(
        val frames: List<Bitmap>,
        val delayMs: Float,
        val bodyFootPadPx: Float,
    )

    /** Image [index] of the sheet; indices past the indexed images address the 32-bit ones. */
    fun frameToBitmap(spr: SprFile, index: Int): Bitmap? {
        val img = spr.indexed.getOrNull(index) ?: spr.rgba.getOrNull(index - spr.indexedCount) ?: return null
        if (img.width <= 0 || img.height <= 0) return null
        val argb = if (index < spr.indexedCount) IntArray(img.pixels.size) { spr.palette[img.pixels[it]] } else img.pixels
        return Bitmap.createBitmap(argb, img.width, img.height, Bitmap.Config.ARGB_8888)
    }

    fun renderNpcActionStrip(root: File, jobId: Int, action: Int, direction: Int, maxSize: Int): ActionStrip? {
        val spr = SprFile.load(File(root, NpcSprites.sprPath(jobId) ?: return null))
        val act = ActFile.load(File(root, NpcSprites.actPath(jobId) ?: return null))
        return composeStrip(spr, act, act.clipIndex(action, direction), maxSize)
    }

    /**
     * Draws every frame of action [index] onto a canvas that bounds all its clips and the foot
     * point; [maxSize] > 0 scales the strip down so neither side exceeds it.
     */
    internal fun composeStrip(spr: SprFile, act: ActFile, index: Int, maxSize: Int): ActionStrip? {
        val frames = act.actions.getOrNull(index)?.frames ?: return null
        val images = HashMap<Int, Bitmap?>()
        // A negative image number marks an empty clip.
        fun image(c: ActFile.Clip): Bitmap? {
            if (c.sprNo < 0) return null
            val i = if (c.sprType == 1) spr.indexedCount + c.sprNo else c.sprNo
            return images.getOrPut(i) { frameToBitmap(spr, i) }
        }
        // Bounds relative to the foot point, which is always inside so the pad is never negative.
        var minX = 0f; var minY = 0f; var maxX = 0f; var maxY = 0f
        var any = false
        for (f in frames) for (c in f.clips) {
            val bmp = image(c) ?: continue
            val hw = bmp.width * c.scaleX / 2f
            val hh = bmp.height * c.scaleY / 2f
            minX = minOf(minX, c.x - hw); maxX = max(maxX, c.x + hw)
            minY = minOf(minY, c.y - hh); maxY = max(maxY, c.y + hh)
            any = true
        }
        if (!any) return null
        val ox = floor(minX); val oy = floor(minY)
        val w = (ceil(maxX) - ox).toInt().coerceAtLeast(1)
        val h = (ceil(maxY) - oy).toInt().coerceAtLeast(1)
        val scale = if (maxSize > 0 && max(w, h) > maxSize) maxSize.toFloat() / max(w, h) else 1f
        val outW = (w * scale).toInt().coerceAtLeast(1)
        val outH = (h * scale).toInt().coerceAtLeast(1)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val m = Matrix()
        val out = frames.map { f ->
            val bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.scale(scale, scale)
            for (c in f.clips) {
                val img = image(c) ?: continue
                // Scale (negative x when mirrored) about the image centre, then centre it on the
                // clip offset.
                m.reset()
                m.postTranslate(-img.width / 2f, -img.height / 2f)
                m.postScale(if (c.mirror) -c.scaleX else c.scaleX, c.scaleY)
                m.postTranslate(c.x - ox, c.y - oy)
                canvas.drawBitmap(img, m, paint)
            }
            bmp
        }
        // The sheet images were only sources for the composed frames.
        images.values.forEach { it?.recycle() }
        return ActionStrip(out, act.indexDelayMs(index), ceil(maxY) * scale)
    }
}
