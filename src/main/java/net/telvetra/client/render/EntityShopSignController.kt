package net.telvetra.client.render

import net.telvetra.client.MainActivity
import net.telvetra.client.screens.ShopSign
import java.util.concurrent.ConcurrentHashMap

/**
 * The vending-shop signs the renderer draws over their owners. New art drops the signs drawn with
 * the old one, so the caller puts them back.
 */
class EntityShopSignController {
    private val byAid = ConcurrentHashMap<Long, ShopSign>()

    var art: MainActivity.EntityRoomArt? = null
        private set

    fun setArt(art: MainActivity.EntityRoomArt) {
        this.art = art
        byAid.clear()
    }

    fun put(sign: ShopSign) {
        byAid[sign.aid] = sign
    }

    fun clear() {
        byAid.clear()
    }

    fun signs(): List<ShopSign> = byAid.values.toList()
}
