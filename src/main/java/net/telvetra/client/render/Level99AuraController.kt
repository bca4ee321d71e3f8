package net.telvetra.client.render

/**
 * Actors showing the max-level aura, by actor id; [clear] drops every aura.
 */
class Level99AuraController {
    private val auraIds = HashSet<Long>()

    fun clear() {
        auraIds.clear()
    }
}
