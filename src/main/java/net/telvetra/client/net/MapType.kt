/*
 * Map type codes; MapState.applyType treats BATTLEFIELD maps specially.
 */
package net.telvetra.client.net

object MapType {
    const val VILLAGE = 0
    const val BATTLEFIELD = 19
}
