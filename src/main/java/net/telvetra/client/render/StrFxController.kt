package net.telvetra.client.render

/**
 * Effect animations (`.str` files) playing on actors, by actor id; [clear] stops them all.
 */
class StrFxController {
    private val playing = HashMap<Long, String>()

    fun clear() {
        playing.clear()
    }
}
