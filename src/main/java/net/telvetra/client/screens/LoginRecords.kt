package net.telvetra.client.screens

/** The login server's grant: the account and the two session ids the char and map servers check. */
data class LoginSession(
    val accountId: Long,
    val loginId1: Long,
    val loginId2: Long,
    val sex: Int,
)

/** One char server of the login server's list; [host] may be "0.0.0.0" (use the login host). */
data class CharServer(
    val name: String,
    val host: String,
    val port: Int,
    val users: Int,
)

/** A vending shop's sign above its owner [aid]. */
data class ShopSign(
    val aid: Long,
    val title: String,
)

/** A chat room's sign above its owner's head. */
data class ChatRoomSign(
    val id: Long,
    val ownerAid: Long,
    val title: String,
    val users: Int,
    val limit: Int,
)
