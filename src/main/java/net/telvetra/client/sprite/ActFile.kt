package net.telvetra.client.sprite

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.telvetra.client.world.RoReader

/**
 * Animation data for a sprite sheet (`.act`): actions (8 directions each for actors) made of
 * frames, each frame a stack of clips placing sheet images around the actor's foot point.
 */
class ActFile private constructor(
    val actions: List<Action>,
    /** Sound file names that frame event ids index into. */
    val sounds: List<String>,
    /** Per action, the frame delay in 25 ms ticks. */
    private val delays: FloatArray,
) {
    class Action(val frames: List<Frame>)

    /** [eventId] indexes [sounds]; -1 plays nothing. */
    class Frame(val clips: List<Clip>, val eventId: Int)

    /** One sheet image placed with its centre at ([x], [y]) from the foot point. */
    class Clip(
        val sprType: Int,
        val sprNo: Int,
        val scaleX: Float,
        val scaleY: Float,
        val x: Int,
        val y: Int,
        val mirror: Boolean,
    )

    /** Actor files hold 8 directions per action; out-of-range picks fall on the nearest action. */
    fun clipIndex(action: Int, direction: Int): Int =
        (action * 8 + direction).coerceAtMost(actions.size - 1).coerceAtLeast(0)

    fun delayMs(action: Int, direction: Int): Float = indexDelayMs(clipIndex(action, direction))

    /** Delay of the action at [index]; files before 2.2 carry none and play at 4 ticks. */
    internal fun indexDelayMs(index: Int): Float = (delays.getOrNull(index) ?: 4f) * TICK_MS

    companion object {
        private const val TICK_MS = 25f

        fun load(file: File): ActFile {
            val bytes = file.readBytes()
            require(bytes.size >= 16 && bytes[0] == 'A'.code.toByte() && bytes[1] == 'C'.code.toByte()) { "not an ACT file" }
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            b.position(2)
            val v = b.short.toInt() and 0xFFFF
            val actionCount = b.short.toInt() and 0xFFFF
            b.position(b.position() + 10)
            val actions = List(actionCount) {
                Action(List(b.int) { readFrame(b, v) })
            }
            val sounds = if (v >= 0x201) {
                List(b.int) {
                    val raw = ByteArray(40).also { b.get(it) }
                    String(raw, 0, raw.indexOf(0).let { if (it < 0) raw.size else it }, RoReader.CP949)
                }
            } else {
                emptyList()
            }
            val delays = if (v >= 0x202) FloatArray(actionCount) { b.float } else FloatArray(0)
            return ActFile(actions, sounds, delays)
        }

        private fun readFrame(b: ByteBuffer, v: Int): Frame {
            // 32 bytes of legacy bounding ranges nobody reads.
            b.position(b.position() + 32)
            val clips = List(b.int) {
                val x = b.int
                val y = b.int
                val sprNo = b.int
                val mirror = b.int != 0
                var scaleX = 1f
                var scaleY = 1f
                var sprType = 0
                if (v >= 0x200) {
                    b.position(b.position() + 4) // tint colour
                    scaleX = b.float
                    scaleY = if (v >= 0x204) b.float else scaleX
                    b.int // rotation angle
                    sprType = b.int
                    if (v >= 0x205) b.position(b.position() + 8) // explicit width and height
                }
                Clip(sprType, sprNo, scaleX, scaleY, x, y, mirror)
            }
            val eventId = if (v >= 0x200) b.int else -1
            // Attach points (for example where a companion perches): 16 bytes each.
            if (v >= 0x203) {
                val points = b.int
                b.position(b.position() + points * 16)
            }
            return Frame(clips, eventId)
        }
    }
}
