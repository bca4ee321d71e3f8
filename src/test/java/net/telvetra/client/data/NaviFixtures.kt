package net.telvetra.client.data

/** Folder of the Navi_* tables in the client data. */
internal const val NAVI_DIR = "luafiles514/lua files/navigation"

/**
 * A small Navi_Mob table: Poring spawns on two maps (one row repeated, one with a negative race
 * index), Poporing on one, and Fabre's id 70000 has the sprite part 4464.
 */
internal const val NAVI_MOB_LUA =
    """Navi_Mob = { { "prt_fild08", 0, 300, 1002, "Poring", "", 1 }, { "prt_fild08", 0, 300, 1002, "Poring" },
       { "pay_fild01", 0, 300, 1002, "Poring", "", -4 }, { "prt_fild08", 0, 300, 70000, "Fabre" },
       { "prt_fild08", 0, 300, 1031, "Poporing" } }"""
