package net.telvetra.client.sprite

/** A small item info table: Knife (unidentified Dagger) with three slots, and Poring Card. */
internal val ITEM_INFO_LUA = """
    -- item table
    tbl = {
        [1201] = {
            unidentifiedDisplayName = "Dagger",
            unidentifiedResourceName = "단검",
            unidentifiedDescriptionName = { "Unknown dagger." },
            identifiedDisplayName = "Knife",
            identifiedResourceName = "나이프",
            identifiedDescriptionName = {
                "A small \"sharp\" blade.",
                "Attack : ^ff000017^000000",
            },
            slotCount = 3,
            ClassNum = 1
        },
        [4001] = { identifiedDisplayName = "Poring Card", identifiedResourceName = "이름없는카드", slotCount = 0 },
    }
    main = function() return true end
""".trimIndent()
