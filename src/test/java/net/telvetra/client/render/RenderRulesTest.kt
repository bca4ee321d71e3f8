/*
 * Checks the render rules. BattleTargetResolver's target choice is sticky to the last target, but
 * it skips dying actors, NPCs and the local player. CompanionLayout seats and drags a cart trail
 * in world units taken from the map size. Companion ids pack an owner id with a kind tag that the
 * helper queries read back.
 */
package net.telvetra.client.render

import net.telvetra.client.model.ActorObjectType.MOB
import net.telvetra.client.model.ActorObjectType.NPC
import net.telvetra.client.model.ActorObjectType.PC
import net.telvetra.client.model.GroundItem
import net.telvetra.client.model.MapActor
import net.telvetra.client.world.GatFile
import net.telvetra.client.world.MapWorld
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RenderRulesTest {
    @Test
    fun attackTargetIsStickyThenNearestAttackable() {
        val far = MapActor(1, MOB, 1002, 20, 20)
        val near = MapActor(2, MOB, 1002, 11, 10)
        val pc = MapActor(3, PC, 0, 10, 10)
        val npc = MapActor(4, NPC, 1002, 10, 10)
        // The player stands at (10, 10) in every call below.
        val actors = listOf(far, near, pc, npc)
        // The last target wins while attackable, even when farther away.
        assertEquals(1L, BattleTargetResolver.resolveAttackTarget(actors, 10, 10, 1L)?.id)
        // A dying last target no longer holds, so the nearer monster is chosen.
        assertEquals(2L, BattleTargetResolver.resolveAttackTarget(listOf(far.copy(dying = true), near, pc), 10, 10, 1L)?.id)
        // A PC counts only when the callback accepts it; the local player never does.
        assertEquals(3L, BattleTargetResolver.resolveAttackTarget(actors, 10, 10, 0L, canAttackPc = { true })?.id)
        // localAid excludes actor 3 even when the callback accepts every PC.
        assertEquals(2L, BattleTargetResolver.resolveAttackTarget(actors, 10, 10, 0L, localAid = 3L) { true }?.id)
        // With only an NPC and a PC, and no callback, there is no target.
        assertNull(BattleTargetResolver.resolveAttackTarget(listOf(npc, pc), 10, 10, 0L))

        val items = listOf(GroundItem(7, 13, 11, 1, 2), GroundItem(8, 12, 12, 3, 4))
        // Entry 8 at (12, 12) is nearer to (10, 10) than entry 7 at (13, 11), both by the larger
        // axis (2 against 3) and by straight line.
        assertEquals(BattleTargetResolver.ItemTarget(8, 12, 12, 3, 4), BattleTargetResolver.resolveNearestItem(items, 10, 10))
    }

    @Test
    fun cartTrailSeatsDragsAndSnaps() {
        // 10x10 cells over 50 world units: 5 units per cell.
        val world = MapWorld("prontera", GatFile(10, 10, IntArray(100)))
        // An offset of 1.2 cells at 5 units per cell is 6 units: along -z for facing 0 and along
        // -x for facing 8. A null world gives no offset.
        assertArrayEquals(floatArrayOf(0f, 0f, -6f), CompanionLayout.facingWorldOffset(world, 0, true, 1.2f), 1e-4f)
        assertArrayEquals(floatArrayOf(-6f, 0f, 0f), CompanionLayout.facingWorldOffset(world, 8, false, 1.2f), 1e-4f)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f), CompanionLayout.facingWorldOffset(null, 3, true, 1f), 0f)

        val trail = CompanionLayout.CartTrail()
        CompanionLayout.followCart(trail, world, 100f, 100f, 0)
        // The first call seats the cart 6 units behind the owner.
        assertEquals(100f to 94f, trail.x to trail.z)
        // Owner steps 4 units ahead: the cart is pulled back to 6 units behind.
        CompanionLayout.followCart(trail, world, 100f, 104f, 0)
        assertEquals(98f, trail.z, 1e-4f)
        // Beyond 4 cells (20 units) it is re-seated beside the new facing instead.
        CompanionLayout.followCart(trail, world, 130f, 104f, 6)
        // The owner moves 30 units, so the cart lands 6 units off on x from (130, 104).
        assertEquals(124f to 104f, trail.x to trail.z)
    }

    @Test
    fun companionIdsPackOwnerAndKind() {
        val id = CompanionLayout.companionId(0x123L, CompanionLayout.KIND_FALCON)
        // Kind 0x72 sits in the top byte and the owner id in the low bits.
        assertEquals(0x7200000000000123L, id)
        assertTrue(CompanionLayout.isFalconCompanion(id))
        assertEquals(0x123L, CompanionLayout.companionOwnerId(id))
        assertFalse(CompanionLayout.isUiOverlay(id))
        val life = CompanionLayout.companionId(0x123L, CompanionLayout.KIND_LIFE)
        assertTrue(CompanionLayout.isUiOverlay(life) && CompanionLayout.isNearestUiOverlay(life))
        // A bare owner id has no kind byte, so it is not a companion.
        assertFalse(CompanionLayout.isTextOverlay(life) || CompanionLayout.isCompanion(0x123L))
        assertEquals(110f, CompanionLayout.falconRisePx(5f, 4.5f))
        assertEquals(80f, CompanionLayout.falconRisePx(90f, 10f))
    }
}
