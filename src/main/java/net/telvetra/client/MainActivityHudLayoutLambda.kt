/*
 * Wraps the activity, the map view and a fixed set of HUD overlays in a three-argument function
 * object. A caller that supplies only a logical width, a logical height and an Int light value can
 * then re-run the activity's HUD layout. Every call forwards the same captured references to
 * applyHudLayout in the same order.
 */
package net.telvetra.client

import net.telvetra.client.render.MapGlView
import net.telvetra.client.ui.AdaptiveBasicInfoOverlay
import net.telvetra.client.ui.AdaptiveStatusOverlay
import net.telvetra.client.ui.BattlePadOverlay
import net.telvetra.client.ui.ChatBoxOverlay
import net.telvetra.client.ui.EquipmentOverlay
import net.telvetra.client.ui.HotkeyOverlay
import net.telvetra.client.ui.InventoryOverlay
import net.telvetra.client.ui.ItemInfoOverlay
import net.telvetra.client.ui.ItemObtainOverlay
import net.telvetra.client.ui.ItemSelectionOverlay
import net.telvetra.client.ui.MiniMapOverlay
import net.telvetra.client.ui.NavigationOverlay
import net.telvetra.client.ui.NpcDialogOverlay
import net.telvetra.client.ui.SkillOverlay
import net.telvetra.client.ui.StatusIconsOverlay
import net.telvetra.client.ui.WarpMenuOverlay

/**
 * The overlay references are captured once, at construction. If the activity later replaces an
 * overlay, this object keeps passing the old instance until a new one is built.
 */
internal class MainActivityHudLayoutLambda(
    private val activity: MainActivity,
    private val miniMap: MiniMapOverlay,
    private val navigation: NavigationOverlay,
    private val chatBox: ChatBoxOverlay,
    private val mapView: MapGlView,
    private val itemObtain: ItemObtainOverlay,
    private val npcDialog: NpcDialogOverlay,
    private val itemSelection: ItemSelectionOverlay,
    private val itemInfo: ItemInfoOverlay,
    private val warpMenu: WarpMenuOverlay,
    private val basicInfo: AdaptiveBasicInfoOverlay,
    private val status: AdaptiveStatusOverlay,
    private val inventory: InventoryOverlay,
    private val hotkey: HotkeyOverlay,
    private val battlePad: BattlePadOverlay,
    private val equipment: EquipmentOverlay,
    private val skill: SkillOverlay,
    private val statusIcons: StatusIconsOverlay,
) : Function3<Float, Float, Int, Unit> {
    /**
     * The overlays go positionally in the order applyHudLayout takes them, with the three invoke
     * arguments appended last. No scaling or checking happens here, so logicalW, logicalH and
     * light arrive exactly as passed.
     */
    override fun invoke(logicalW: Float, logicalH: Float, light: Int) {
        activity.applyHudLayout(
            miniMap,
            navigation,
            chatBox,
            mapView,
            itemObtain,
            npcDialog,
            itemSelection,
            itemInfo,
            warpMenu,
            basicInfo,
            status,
            inventory,
            hotkey,
            battlePad,
            equipment,
            skill,
            statusIcons,
            logicalW,
            logicalH,
            light,
        )
    }
}
