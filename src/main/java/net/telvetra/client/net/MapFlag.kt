/*
 * Bit masks for the map flag word, each tested with a bitwise and in MapState.applyProperty.
 */
package net.telvetra.client.net

object MapFlag {
    const val PVP = 1
    const val GVG = 2
    const val SIEGE = 4
    const val USE_SIMPLE_EFFECT = 8
    const val DISABLE_LOCKON = 16
    const val COUNT_PK = 32
    const val NO_PARTY_FORMATION = 64
    const val BATTLEFIELD = 128
    const val USECART = 512
    const val SUNMOONSTAR_MIRACLE = 1024
}
