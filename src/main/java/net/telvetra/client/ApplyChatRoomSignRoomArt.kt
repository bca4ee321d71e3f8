/*
 * Applies room art with only the chat-room controller, puts each snapshotted chat-room sign into
 * it, then sets the chat box's create icon from art.open.
 */
package net.telvetra.client

import net.telvetra.client.render.EntityChatRoomController

internal fun applyChatRoomSignRoomArt(
    activity: MainActivity,
    art: MainActivity.EntityRoomArt,
    rooms: EntityChatRoomController,
) {
    activity.applyEntityRoomArt(art, null, rooms)
    for (sign in activity.viewModel.chatRoomSignSnapshot()) {
        rooms.put(sign)
    }
    activity.chatBox?.setCreateChatIcon(art.open)
}
