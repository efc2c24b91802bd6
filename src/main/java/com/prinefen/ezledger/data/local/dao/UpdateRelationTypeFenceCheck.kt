/*
 * Wraps AssociationDao as a suspend (String, Long, String, Long) -> Boolean so it can be passed
 * where a function type is expected.
 */
package com.prinefen.ezledger.data.local.dao

internal class UpdateRelationTypeFenceCheck(
    private val dao: AssociationDao,
) : suspend (
    String,
    Long,
    String,
    Long,
) -> Boolean {
    /**
     * Forwards directly and does no caching.
     */
    override suspend fun invoke(
        first: String,
        second: Long,
        third: String,
        fourth: Long,
    ): Boolean = dao.fenceOwnsClaim(first, second, third, fourth)
}
