package net.telvetra.client.net

/**
 * UI-facing Cash Shop events wrapping the decoded Cash Shop packets.
 */
sealed class CashShopUiEvent {
    /**
     * One subclass per decoded packet, so a `when` over this class covers every case.
     */
    data class Open(val data: CashShopPackets.Open) : CashShopUiEvent()
    data class TabList(val data: CashShopPackets.TabList) : CashShopUiEvent()
    data class BuyResult(val data: CashShopPackets.BuyResult) : CashShopUiEvent()
}
