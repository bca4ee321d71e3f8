package net.telvetra.client.sprite

import java.io.File
import java.util.HashMap
import java.util.HashSet

import net.telvetra.client.data.RemoteDataStore

/**
 * Loads and caches NPC/monster sprite strips (plus their `.act` metadata) from the
 * asset cache.
 */
class NpcSpriteRepository(
    private val dataStore: RemoteDataStore,
) {
    /**
     * Timing metadata for one action/direction, without building any Bitmaps.
     *
     * [eventIds]: the event id of each frame of the clip.
     */
    data class ActionInfo(
        val frameCount: Int,
        val delayMs: Float,
        val eventIds: IntArray = IntArray(0),
        val sounds: List<String> = emptyList(),
    )

    /**
     * All four caches are emptied together only by clear(); until then failures are never retried.
     */
    private val stripCache = HashMap<String, AvatarRenderer.ActionStrip>()
    private val failedKeys = HashSet<String>()
    private val failedAssets = HashSet<Int>()
    private val actCache = HashMap<Int, ActFile>()

    fun actionInfo(
        jobId: Int,
        action: Int,
        direction: Int,
    ): ActionInfo? {
        val act = loadAct(jobId) ?: return null
        /**
         * A clip index with no action yields null rather than empty timing.
         */
        val clip = act.actions.getOrNull(act.clipIndex(action, direction)) ?: return null
        /**
         * frameCount is at least 1 even for an empty frame list, while eventIds can then be empty.
         */
        return ActionInfo(
            frameCount = clip.frames.size.coerceAtLeast(1),
            delayMs = act.delayMs(action, direction),
            eventIds = IntArray(clip.frames.size) { clip.frames[it].eventId },
            sounds = act.sounds,
        )
    }

    /**
     * Renders (or returns cached) a full action clip as a strip of frames instead
     * of a single frame. Failed jobs and keys are remembered and not retried.
     */
    fun animationStrip(
        jobId: Int,
        action: Int = 0,
        direction: Int = 0,
        maxSize: Int = 0,
    ): AvatarRenderer.ActionStrip? {
        if (NpcSprites.isInvisible(jobId) || jobId in failedAssets) return null
        // maxSize is part of the key, so each requested size is rendered and cached separately,
        // e.g. "1002:a0:d2:64".
        val key = "$jobId:a$action:d$direction:$maxSize"
        if (key in failedKeys) return null
        stripCache[key]?.let { return it }
        // Missing assets mark the whole job as failed for every action and direction; a failed
        // render marks only this key.
        if (ensureAssets(jobId) == null) {
            failedAssets.add(jobId)
            return null
        }
        // A thrown render and a strip with no frames both count as failure for this key.
        return runCatching {
            AvatarRenderer.renderNpcActionStrip(dataStore.cacheRoot(), jobId, action, direction, maxSize)
        }.getOrNull()
            ?.takeIf { it.frames.isNotEmpty() }
            ?.also { stripCache[key] = it }
            .also { if (it == null) failedKeys.add(key) }
    }

    private fun loadAct(jobId: Int): ActFile? {
        actCache[jobId]?.let { return it }
        // Failed act loads are not cached, so they are attempted again on the next call.
        if (ensureAssets(jobId) == null) return null
        val actFile = File(dataStore.cacheRoot(), NpcSprites.actPath(jobId) ?: return null)
        if (!actFile.isFile) return null
        return runCatching { ActFile.load(actFile) }
            .getOrNull()
            ?.also { actCache[jobId] = it }
    }

    private fun ensureAssets(jobId: Int): Boolean? {
        val sprPath = NpcSprites.sprPath(jobId) ?: return null
        val actPath = NpcSprites.actPath(jobId) ?: return null
        // Returns null instead of false when the files can't be ensured, so callers test for null.
        return true.takeIf { dataStore.ensureFiles(listOf(sprPath, actPath)) }
    }

    fun clear() {
        stripCache.clear()
        failedKeys.clear()
        failedAssets.clear()
        actCache.clear()
    }
}
