package net.telvetra.client.net

/**
 * Ranking UI events
 *
 *   List  — ZC_RANKING_LIST (0x0BA9) for the selected category
 */
sealed class RankingUiEvent {
    /**
     * Wraps one parsed ZC_RANKING_LIST; data.type tells which board the rows belong to.
     */
    data class List(val data: RankingPackets.RankingList) : RankingUiEvent()
}
