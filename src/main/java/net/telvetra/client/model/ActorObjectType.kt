package net.telvetra.client.model

/** The object type of a map actor, as the server's unit packets send it. */
object ActorObjectType {
    const val PC = 0
    const val NPC = 1
    const val UNKNOWN = 4
    const val MOB = 5

    /**
     * A MOB is always a candidate. Older unit packets carry no type, so an UNKNOWN actor counts
     * as a monster when its job id is in the monster range; NPCs wearing monster sprites don't.
     */
    fun isAttackableMob(objectType: Int, jobId: Int): Boolean =
        objectType == MOB || (objectType == UNKNOWN && jobId in 1001..3999)

    /** Players; whether one may be attacked is left to the caller (PvP rules, guilds). */
    fun isPcLike(objectType: Int): Boolean = objectType == PC
}
