package net.telvetra.client.sprite

import net.telvetra.client.model.EffectState

/**
 * Maps base job ids to their riding (mounted) job ids while the riding effect is active.
 */
object MountTable {
    private val BASE_TO_MOUNT: Map<Int, Int> =
        mapOf(
            7 to 13,
            14 to 21,
            4008 to 4014,
            4015 to 4022,
            4030 to 4036,
            4037 to 4044,
            4054 to 4080,
            4060 to 4081,
            4066 to 4082,
            4073 to 4083,
            4056 to 4084,
            4062 to 4085,
            4058 to 4086,
            4064 to 4087,
        )

    fun displayJob(jobId: Int, effectState: Int): Int {
        // Without the riding effect, the base job is shown even for jobs that have a mount.
        if (!EffectState.hasRiding(effectState)) return jobId
        // already a mounted job id
        if (jobId in BASE_TO_MOUNT.values) return jobId
        // Ids with no entry are returned unchanged; while riding, 7 becomes 13.
        return BASE_TO_MOUNT[jobId] ?: jobId
    }
}
