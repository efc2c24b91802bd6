/*
 * Gives AssociationDao's fenceOwnsClaim the shape of a suspend (String, Long, String, Long) ->
 * Boolean value.
 */
package com.prinefen.ezledger.data.local.dao

internal class UpsertAllFenceCheck(
    private val dao: AssociationDao,
) : suspend (
    String,
    Long,
    String,
    Long,
) -> Boolean {
    /**
     * Each call reaches the DAO again.
     */
    override suspend fun invoke(
        first: String,
        second: Long,
        third: String,
        fourth: Long,
    ): Boolean = dao.fenceOwnsClaim(first, second, third, fourth)
}
