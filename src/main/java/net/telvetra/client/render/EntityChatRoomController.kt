package net.telvetra.client.render

import net.telvetra.client.screens.ChatRoomSign

/** The chat-room signs over their owners' heads, one per room. */
class EntityChatRoomController : EntitySignStore<ChatRoomSign>({ it.id })
