/*
 * Orders CharacterInfo values by ascending slot, so sorting with it lists characters slot by slot.
 */
package net.telvetra.client.net

import kotlin.comparisons.compareValues

import net.telvetra.client.model.CharacterInfo

class SlotComparator : Comparator<CharacterInfo> {
    override fun compare(o1: CharacterInfo, o2: CharacterInfo): Int {
        return compareValues(o1.slot, o2.slot)
    }
}
