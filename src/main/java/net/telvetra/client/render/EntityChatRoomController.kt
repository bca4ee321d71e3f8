package net.telvetra.client.render

import net.telvetra.client.MainActivity
import net.telvetra.client.screens.ChatRoomSign
import java.util.concurrent.ConcurrentHashMap

/**
 * The chat-room signs the renderer draws over their owners. New art drops the signs drawn with the
 * old one, so the caller puts them back.
 */
class EntityChatRoomController {
    private val byId = ConcurrentHashMap<Long, ChatRoomSign>()

    var art: MainActivity.EntityRoomArt? = null
        private set

    fun setArt(art: MainActivity.EntityRoomArt) {
        this.art = art
        byId.clear()
    }

    fun put(sign: ChatRoomSign) {
        byId[sign.id] = sign
    }

    fun clear() {
        byId.clear()
    }

    fun rooms(): List<ChatRoomSign> = byId.values.toList()
}
