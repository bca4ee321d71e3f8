/*
 * Adapts reloadHudSkinArt on the given activity into a no-argument function object.
 */
package net.telvetra.client

internal class ReloadHudSkinArtFunction(
    private val receiver: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        receiver.reloadHudSkinArt()
    }
}
