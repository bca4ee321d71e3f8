package net.telvetra.client.render

import net.telvetra.client.MainActivity
import net.telvetra.client.screens.ShopSign
import java.util.concurrent.ConcurrentHashMap

/**
 * Signs the renderer draws over their owners, one per [key]. New art drops the signs drawn with
 * the old one, so the caller puts them back.
 */
open class EntitySignStore<T : Any>(private val key: (T) -> Long) {
    private val byKey = ConcurrentHashMap<Long, T>()

    var art: MainActivity.EntityRoomArt? = null
        private set

    fun setArt(art: MainActivity.EntityRoomArt) {
        this.art = art
        byKey.clear()
    }

    fun put(sign: T) {
        byKey[key(sign)] = sign
    }

    fun clear() {
        byKey.clear()
    }

    fun entries(): List<T> = byKey.values.toList()
}

/** The vending-shop signs, one per owner. */
class EntityShopSignController : EntitySignStore<ShopSign>({ it.aid })
