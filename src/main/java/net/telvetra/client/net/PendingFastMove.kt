/*
 * Queued move target x, y, with speed defaulting to 15 ms.
 */
package net.telvetra.client.net

data class PendingFastMove(
    val x: Int,
    val y: Int,
    val speedMs: Int = 15,
    val keepDirection: Boolean = false,
    val trail: Boolean = false,
    val pose: Int = -1,
)
