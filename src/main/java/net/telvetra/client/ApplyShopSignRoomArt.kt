/*
 * Applies room art with only the shop-sign controller, then puts each entry from the view model's
 * shop-sign snapshot into it.
 */
package net.telvetra.client

import net.telvetra.client.render.EntityShopSignController

internal fun applyShopSignRoomArt(
    activity: MainActivity,
    art: MainActivity.EntityRoomArt,
    signs: EntityShopSignController,
) {
    activity.applyEntityRoomArt(art, signs, null)
    for (entry in activity.viewModel.shopSignSnapshot()) {
        signs.put(entry)
    }
}
