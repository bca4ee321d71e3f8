/*
 * Switches the existing HUD overlays to their Ep5 chrome and reloads the basic-info skin art. The
 * inventory, cart, storage, equipment, skill and quest overlays also receive the UI textures, the
 * lifecycle scope and a title. Titles are looked up in MsgStringTable by numeric id, with an
 * English fallback. Each call is null-safe, so overlays that have not been created are skipped.
 */
package net.telvetra.client

import androidx.lifecycle.lifecycleScope
import net.telvetra.client.data.MsgStringTable

internal fun MainActivity.promoteHudEp5Chrome() {
    basicInfo?.reloadSkinArt()
    inventoryOverlay?.applyEp5Chrome(
        uiTextures,
        lifecycleScope,
        title = MsgStringTable.get(msgTable, 106, "Inventory"),
    )
    cartOverlay?.applyEp5Chrome(
        uiTextures,
        lifecycleScope,
        title = MsgStringTable.get(msgTable, 222, "Cart Items"),
    )
    storageOverlay?.applyEp5Chrome(
        uiTextures,
        lifecycleScope,
        title = MsgStringTable.get(msgTable, 169, "Item Inventory"),
    )
    equipmentOverlay?.applyEp5Chrome(
        uiTextures,
        lifecycleScope,
        title = MsgStringTable.get(msgTable, 104, "Equipment"),
    )
    // The skill overlay also gets an SP label template with a %d placeholder and a passive label,
    // both from the message table.
    skillOverlay?.applyEp5Chrome(
        textures = uiTextures,
        scope = lifecycleScope,
        title = MsgStringTable.get(msgTable, 283, "Skill Tree"),
        spLabelTemplate = MsgStringTable.get(msgTable, 284, "Skill Point : %d"),
        passiveLabel = MsgStringTable.get(msgTable, 286, "Passive"),
    )
    partyOverlay?.applyEp5Chrome()
    tradeOverlay?.applyEp5Chrome()
    vendingSetupOverlay?.applyEp5Chrome()
    vendingShopOverlay?.applyEp5Chrome()
    // The NPC store and guild overlays switch only when their ClientUi flag is set; otherwise they
    // keep their current chrome.
    if (ClientUi.useEp5NpcStore) {
        npcStoreOverlay?.applyEp5Chrome()
    }
    if (ClientUi.useEp5Guild) {
        guildOverlay?.applyEp5Chrome()
        guildHelperOverlay?.applyEp5Chrome()
    }
    // The quest title is a fixed string rather than a message-table lookup.
    questOverlay?.applyEp5Chrome(uiTextures, lifecycleScope, title = "Quest")
}
