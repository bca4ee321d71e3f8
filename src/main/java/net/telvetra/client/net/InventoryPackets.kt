package net.telvetra.client.net

/** Item records shared by the inventory and cart packets. */
object InventoryPackets {

    /** An item removal: [amount] taken from the stack at [index]. */
    data class DeleteAck(val index: Int, val amount: Int)

    /** One item stack in the inventory or cart, keyed by its server [index]. */
    data class InvItem(
        val index: Int,
        val itemId: Int,
        val type: Int,
        val amount: Int,
        val identified: Boolean,
        val damaged: Boolean,
        val refine: Int,
        /** Four card slots; 0 = empty. */
        val cards: IntArray,
    )
}
