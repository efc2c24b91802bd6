/*
 * Acts as a suspend function value of (String, Long, String, Long) to Boolean, backed by one
 * AssociationDao call.
 */
package com.prinefen.ezledger.data.local.dao

internal class DeleteUnsafeLegacyLocalAutoLinksFenceCheck(
    private val dao: AssociationDao,
) : suspend (
    String,
    Long,
    String,
    Long,
) -> Boolean {
    /**
     * Hands all four arguments to fenceOwnsClaim unchanged and in order.
     */
    override suspend fun invoke(
        first: String,
        second: Long,
        third: String,
        fourth: Long,
    ): Boolean = dao.fenceOwnsClaim(first, second, third, fourth)
}
