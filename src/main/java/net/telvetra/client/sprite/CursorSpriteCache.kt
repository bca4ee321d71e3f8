package net.telvetra.client.sprite

import net.telvetra.client.data.RemoteDataStore

/**
 * Loads the mouse-cursor sprite sheet once and keeps the lock-on marker's frames for the
 * renderer, which asks for them on every frame.
 */
class CursorSpriteCache(
    private val dataStore: RemoteDataStore,
) {
    @Volatile
    private var strip: AvatarRenderer.ActionStrip? = null

    /** Set once a load was attempted, so a missing sheet is not fetched again every frame. */
    @Volatile
    private var tried = false

    @Synchronized
    fun lockOnStrip(): AvatarRenderer.ActionStrip? {
        if (tried) return strip
        tried = true
        strip = runCatching {
            val spr = SprFile.load(dataStore.ensureFile(SPR_PATH) ?: return null)
            val act = ActFile.load(dataStore.ensureFile(ACT_PATH) ?: return null)
            // Cursor actions have no directions, so the action number is the index itself.
            AvatarRenderer.composeStrip(spr, act, LOCK_ON_ACTION, 0)
        }.getOrNull()
        return strip
    }

    fun lockOnDelayMs(): Float = lockOnStrip()?.delayMs ?: DEFAULT_DELAY_MS

    companion object {
        private const val SPR_PATH = "sprite/cursors.spr"
        private const val ACT_PATH = "sprite/cursors.act"

        /** The cursor sheet's target marker: the ring that turns over a locked target. */
        private const val LOCK_ON_ACTION = 10
        private const val DEFAULT_DELAY_MS = 100f
    }
}
