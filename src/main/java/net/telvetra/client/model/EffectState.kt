package net.telvetra.client.model

/** Decodes the option bits of an actor's effect state (the server's option flags). */
object EffectState {
    private const val CART1 = 0x0008
    private const val PECO = 0x0020
    private const val CART2 = 0x0080
    private const val CART3 = 0x0100
    private const val CART4 = 0x0200
    private const val CART5 = 0x0400
    private const val WUG_RIDER = 0x200000
    private const val MADOGEAR = 0x400000

    // The dragon colours each have their own bit; any of them is a ridden dragon.
    private const val DRAGONS = 0x80000 or 0x800000 or 0x1000000 or 0x2000000 or 0x4000000

    /** Cart number 1..5 carried by the option bits, or 0 for no cart. */
    fun cartNum(effectState: Int): Int = when {
        effectState and CART1 != 0 -> 1
        effectState and CART2 != 0 -> 2
        effectState and CART3 != 0 -> 3
        effectState and CART4 != 0 -> 4
        effectState and CART5 != 0 -> 5
        else -> 0
    }

    /**
     * True for any mount MountTable maps: peco (also the royal guard's gryphon), dragon, warg
     * and mado gear.
     */
    fun hasRiding(effectState: Int): Boolean =
        effectState and (PECO or DRAGONS or WUG_RIDER or MADOGEAR) != 0
}
