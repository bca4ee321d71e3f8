/*
 * Checks that ItemInfoRepository, reading the fixture item table from a temporary data root,
 * builds display names from identification, refine and slots, picks Korean or identified resource
 * names, returns per-item info, and searches the loaded table by name or by id.
 */
package net.telvetra.client.sprite

import java.io.File
import java.nio.file.Files
import net.telvetra.client.data.RemoteDataStore
import net.telvetra.client.net.InventoryPackets
import net.telvetra.client.world.RoReader
import org.junit.Assert.assertEquals
import org.junit.Test

class ItemInfoRepositoryTest {
    private val repo = Files.createTempDirectory("data").toFile().let { root ->
        File(root, "System/itemInfo.lua").apply { parentFile!!.mkdirs() }.writeBytes(ITEM_INFO_LUA.toByteArray(RoReader.CP949))
        ItemInfoRepository(RemoteDataStore(root))
    }

    @Test
    fun namesCarryRefineAndSlotsOnlyWhenIdentified() {
        val knife = InventoryPackets.InvItem(0, 1201, 5, 1, identified = true, damaged = false, refine = 7, cards = intArrayOf(4001, 0, 0, 0))
        // Refine 7 becomes the "+7 " prefix and slotCount 3 becomes the " [3]" suffix; the
        // unidentified copy on the next line drops both and uses the unidentified name.
        assertEquals("+7 Knife [3]", repo.itemName(knife))
        assertEquals("Dagger", repo.itemName(knife.copy(identified = false)))
        assertEquals("Poring Card", repo.itemName(4001, identified = true, refine = 0, cards = IntArray(4)))
        assertEquals("나이프", repo.resourceName(1201, true))
        assertEquals("단검", repo.resourceName(1201, false))
        // A card has no unidentified name, so both forms use the identified one.
        assertEquals("이름없는카드", repo.resourceName(4001, false))
        assertEquals("Poring Card", repo.displayName(4001, identified = false))
        // Id 999 is not in the table, so the name falls back to "Item " followed by the id.
        assertEquals("Item 999", repo.displayName(999, true))
    }

    @Test
    fun infoAndSearchReadTheWholeTable() {
        val knife = repo.info(1201)
        assertEquals(3, knife.slotCount)
        assertEquals(listOf("A small \"sharp\" blade.", "Attack : ^ff000017^000000"), knife.description)
        assertEquals(listOf("Unknown dagger."), knife.unidentDescription)
        assertEquals(ItemInfoRepository.Info(), repo.info(999))

        // The whole table is loaded before searching, so the search runs over every entry rather
        // than only those read by info.
        repo.ensureLoaded()
        // The lower-case query still finds "Poring Card", and a query made of digits matches the
        // item id instead; an empty query returns every entry in id order.
        assertEquals(listOf(ItemInfoRepository.Entry(4001, "Poring Card")), repo.search("poring"))
        assertEquals(listOf(1201), repo.search("1201").map { it.itemId })
        assertEquals(listOf(1201, 4001), repo.search("").map { it.itemId })
    }
}
