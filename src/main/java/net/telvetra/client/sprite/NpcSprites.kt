package net.telvetra.client.sprite

/**
 * Resolves a job id to the data path of its `.spr`/`.act` files, built from
 * [JobViewTable]'s display stem. Invisible jobs, including the warp portal
 * ([WARP_JOB]), have no sprite path: [stem]/[basePath]/[sprPath]/[actPath] return
 * null for them.
 */
object NpcSprites {
    private const val MONSTER_DIR = "몬스터"

    fun isWarp(jobId: Int): Boolean = jobId == WARP_JOB

    fun isHiddenClickable(jobId: Int): Boolean =
        jobId == 111

    /**
     * 111 is both hidden clickable and invisible, so it still gets no sprite path.
     */
    fun isInvisible(jobId: Int): Boolean =
        jobId == WARP_JOB ||
            jobId == 111 ||
            jobId == 139

    const val WARP_JOB = 45

    /** `jobview.tbl` lookup, case-preserving (returns null for unknown or invisible ids). */
    fun stem(jobId: Int): String? {
        // Invisible ids are checked first, so 45 never reaches the 45..999 fallback below.
        if (isInvisible(jobId)) return null
        JobViewTable.stem(jobId)?.let { return it }
        // ids with no table row fall back to a default stem for their range
        return when (jobId) {
            in 45..999 -> JobViewTable.stem(46)
            in 1000..3999 -> JobViewTable.stem(1002)
            else -> null
        }
    }

    fun basePath(jobId: Int): String? {
        val lowered = stem(jobId)?.lowercase() ?: return null
        // Ids 4000..5999 get no path even when they have a stem; below 1000 is npc, 1000..3999
        // monster, 6000 and up homun.
        return when {
            jobId < 1000 -> "sprite/npc/$lowered"
            jobId < 4000 -> "sprite/$MONSTER_DIR/$lowered"
            jobId >= 6000 -> "sprite/homun/$lowered"
            else -> null
        }
    }

    /** Relative path to this job's `.spr`, or null if unknown/warp/invisible. */
    fun sprPath(jobId: Int): String? = basePath(jobId)?.let { "$it.spr" }

    /** Relative path to this job's `.act`, or null if unknown/warp/invisible. */
    fun actPath(jobId: Int): String? = basePath(jobId)?.let { "$it.act" }
}
