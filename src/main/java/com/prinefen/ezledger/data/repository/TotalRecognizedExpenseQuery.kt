/*
 * Adapts the receipt DAO's recognized-total stream into a (String) -> Flow<Long> function keyed by
 * currency, shaped like TotalExpenseQuery.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.dao.ReceiptDao

import kotlinx.coroutines.flow.Flow

internal class TotalRecognizedExpenseQuery(
    private val receiptDao: ReceiptDao,
) : (String) -> Flow<Long> {
    override fun invoke(currency: String): Flow<Long> = receiptDao.observeRecognizedTotalExpense(currency)
}
