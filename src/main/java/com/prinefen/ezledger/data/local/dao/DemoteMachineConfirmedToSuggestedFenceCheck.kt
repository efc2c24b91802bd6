/*
 * Implements a four-argument suspend function type by delegating to the shared AssociationDao
 * fence query.
 */
package com.prinefen.ezledger.data.local.dao

internal class DemoteMachineConfirmedToSuggestedFenceCheck(
    private val dao: AssociationDao,
) : suspend (
    String,
    Long,
    String,
    Long,
) -> Boolean {
    /**
     * Argument order must match fenceOwnsClaim, since the parameters are positional.
     */
    override suspend fun invoke(
        first: String,
        second: Long,
        third: String,
        fourth: Long,
    ): Boolean = dao.fenceOwnsClaim(first, second, third, fourth)
}
