package net.telvetra.client.render

/**
 * Emotion bubbles shown over actors (actor id to emotion number); [clear] removes them all.
 */
class EmotionFxController {
    private val shown = HashMap<Long, Int>()

    fun clear() {
        shown.clear()
    }
}
