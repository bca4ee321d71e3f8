package net.telvetra.client

/** Server software named by a login list connection's `<server>`/`<servertype>` tag. */
enum class ServerType {
    RATHENA,
    HERCULES,
    ;

    companion object {
        /** Case-insensitive; blank, missing or unknown names give null. */
        fun parse(raw: String?): ServerType? {
            val name = raw?.trim().orEmpty()
            return entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
        }
    }
}
