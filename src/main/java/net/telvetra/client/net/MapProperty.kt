/*
 * Map property codes; MapState.applyProperty compares the received type against FREEPVPZONE and
 * AGITZONE.
 */
package net.telvetra.client.net

object MapProperty {
    const val NOTHING = 0
    const val FREEPVPZONE = 1
    const val EVENTPVPZONE = 2
    const val AGITZONE = 3
    const val PKSERVERZONE = 4
    const val PVPSERVERZONE = 5
    const val DENYSKILLZONE = 6
}
