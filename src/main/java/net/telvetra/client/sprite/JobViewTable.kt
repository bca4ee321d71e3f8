package net.telvetra.client.sprite

/**
 * Job id to sprite file stem for the jobs the client knows by name. [NpcSprites] falls back to
 * job 46 for other NPC ids and to job 1002 for other monster ids, so both must stay here.
 */
object JobViewTable {
    private val STEMS: Map<Int, String> =
        mapOf(
            46 to "1_ETC_01",
            47 to "1_M_01",
            48 to "1_M_02",
            1001 to "scorpion",
            1002 to "poring",
            1113 to "drops",
            6001 to "lif",
            6002 to "amistr",
            6003 to "filir",
            6004 to "vanilmirth",
        )

    fun stem(jobId: Int): String? = STEMS[jobId]
}
