package net.telvetra.client.sprite

import java.nio.ByteBuffer
import java.nio.ByteOrder

// SPR/ACT builders shared by the sprite tests and the map tests' font fixtures.

/** The bytes [fill] writes into a little-endian buffer. */
internal fun le(fill: ByteBuffer.() -> Unit): ByteArray {
    val b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN).apply(fill)
    return b.array().copyOf(b.position())
}

/**
 * v2.1 sheet: indexed 2x2 [1 0 / 0 2] run-length packed, a 32-bit 1x2 image stored bottom
 * row first as A,B,G,R (red bottom, blue top), palette 0 magenta, 1 red, 2 green.
 */
internal val SPR_SHEET = le {
    put("SP".toByteArray()); putShort(0x201); putShort(1); putShort(1)
    putShort(2); putShort(2); putShort(4); put(byteArrayOf(1, 0, 2, 2))
    putShort(1); putShort(2); put(byteArrayOf(-1, 0, 0, -1, -1, -1, 0, 0))
    val pal = ByteArray(1024)
    pal[0] = -1; pal[2] = -1; pal[4] = -1; pal[9] = -1
    put(pal)
}

internal fun ByteBuffer.clip(v: Int, x: Int, y: Int, no: Int, mirror: Boolean, type: Int, sx: Float, sy: Float) {
    putInt(x); putInt(y); putInt(no); putInt(if (mirror) 1 else 0)
    putInt(-1); putFloat(sx); if (v >= 0x204) putFloat(sy)
    putInt(0); putInt(type); if (v >= 0x205) { putInt(0); putInt(0) }
}

internal fun ByteBuffer.frame(v: Int, event: Int, attach: Int, clips: ByteBuffer.() -> Int) {
    put(ByteArray(32))
    val at = position(); putInt(0)
    putInt(at, clips())
    putInt(event)
    if (v >= 0x203) { putInt(attach); put(ByteArray(16 * attach)) }
}

internal fun ByteBuffer.head(v: Int, actions: Int) {
    put("AC".toByteArray()); putShort(v.toShort()); putShort(actions.toShort()); put(ByteArray(10))
}

/** A v2.0 font: [glyphs] actions of one frame, each the sheet's indexed image scaled by [scale]. */
internal fun fontAct(glyphs: Int, scale: Float): ByteArray = le {
    head(0x200, glyphs)
    repeat(glyphs) { putInt(1); frame(0x200, -1, 0) { clip(0x200, 0, 0, 0, false, 0, scale, scale); 1 } }
}
