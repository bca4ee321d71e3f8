/*
 * Plain value holder for a navigation request, with no logic.
 */
package net.telvetra.client.net

data class NavigateToEvent(
    val type: Int,
    val flag: Int,
    val hideWindow: Boolean,
    val map: String,
    val x: Int,
    val y: Int,
    val mobId: Int,
)
