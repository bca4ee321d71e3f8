package net.telvetra.client.ui

import android.content.Context
import android.graphics.Color
import android.widget.Button

// The other windows MainActivity holds over the map, built on HudWindow.

/** Message box with a single OK button. */
internal class AlertBoxOverlay(context: Context) : HudWindow(context) {
    private var onOk: () -> Unit = {}
    private val okButton = Button(context).apply {
        text = "OK"
        setOnClickListener {
            dismiss()
            onOk()
        }
    }

    init {
        column.addView(okButton)
    }

    fun show(message: String, onOk: () -> Unit) {
        this.onOk = onOk
        content.text = message
        visibility = VISIBLE
    }
}

/** Google sign-in bar of the login screen; it shows sign-in errors. */
internal class GoogleAuthBar(context: Context) : HudWindow(context) {
    fun hideBar() = dismiss()

    fun showError(message: String) {
        content.setTextColor(Color.RED)
        content.text = message
        visibility = VISIBLE
    }
}

/** Game options window, which after a death offers the return-to-save-point choice. */
internal class GameOptionsOverlay(context: Context) : HudWindow(context) {
    /** Leaves the death state: the window closes and its death prompt is dropped. */
    fun clearDeathMode() = clearAndHide()
}

/** Full-screen progress notice, for example while a map loads. */
internal class LoadingOverlay(context: Context) : HudWindow(context) {
    fun show(text: String) {
        content.text = text
        visibility = VISIBLE
    }
}

/** Whisper conversations. */
internal class WhisperBoxOverlay(context: Context) : HudWindow(context) {
    /** Closes every conversation. */
    fun clearAll() = clearAndHide()
}

/** Chat room window. */
internal class ChatRoomOverlay(context: Context) : HudWindow(context) {
    /** Closes the window without telling the server, for when the session is already gone. */
    fun dismissSilent() = clearAndHide()
}

/** Chat room creation form. */
internal class ChatRoomCreateOverlay(context: Context) : HudWindow(context)

/** Party window. */
internal class PartyOverlay(context: Context) : HudWindow(context)

/** Quest log. */
internal class QuestOverlay(context: Context) : HudWindow(context)

/** Tracked quests beside the HUD. */
internal class QuestStatusOverlay(context: Context) : HudWindow(context) {
    fun bind(quests: List<Int>?) {
        content.text = quests.orEmpty().joinToString("\n")
    }
}

/** Party recruitment helper. */
internal class PartyHelperOverlay(context: Context) : HudWindow(context)

/** Guild window. */
internal class GuildOverlay(context: Context) : HudWindow(context)

/** Guild helper window. */
internal class GuildHelperOverlay(context: Context) : HudWindow(context)

/** Guild companion window. */
internal class GuildCompanionOverlay(context: Context) : HudWindow(context)

/** NPC shop window. */
internal class NpcStoreOverlay(context: Context) : HudWindow(context)

/** Text input an NPC asks for. */
internal class TalkBoxInputOverlay(context: Context) : HudWindow(context)

/** Button that offers to raise a stat or skill after a level up. */
internal class LevelUpButton(context: Context) : HudWindow(context)

/** Emotion picker. */
internal class EmotionOverlay(context: Context) : HudWindow(context)

/** Dialog about a tapped entity (player or NPC). */
internal class EntityDialogOverlay(context: Context) : HudWindow(context)

/** Card obtained notice. */
internal class CardGetOverlay(context: Context) : HudWindow(context) {
    /** Drops the shown card and hides. */
    fun release() = clearAndHide()
}

/**
 * Storage window. Closing it by the player asks the server to close the storage ([onClose]);
 * a close the server already made (a map change) passes sendClose = false.
 */
internal class StorageOverlay(context: Context, private val onClose: () -> Unit = {}) : HudWindow(context) {
    fun dismiss(sendClose: Boolean) {
        dismiss()
        if (sendClose) onClose()
    }
}

/** Cart window. */
internal class CartOverlay(context: Context) : HudWindow(context)

/** Vending setup window of the player's own shop. */
internal class VendingSetupOverlay(context: Context) : HudWindow(context)

/** Another player's vending shop. */
internal class VendingShopOverlay(context: Context) : HudWindow(context)

/** Trade window. */
internal class TradeOverlay(context: Context) : HudWindow(context)
