/*
 * A suspend (String, Long, String, Long) -> Boolean that callers can hold as a plain function
 * type, answered by AssociationDao.
 */
package com.prinefen.ezledger.data.local.dao

internal class DeleteWeakerLocalSuggestionsForMediaFenceCheck(
    private val dao: AssociationDao,
) : suspend (
    String,
    Long,
    String,
    Long,
) -> Boolean {
    /**
     * The DAO's Boolean is returned as is, with no extra checks.
     */
    override suspend fun invoke(
        first: String,
        second: Long,
        third: String,
        fourth: Long,
    ): Boolean = dao.fenceOwnsClaim(first, second, third, fourth)
}
