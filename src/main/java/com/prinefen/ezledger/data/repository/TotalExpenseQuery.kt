/*
 * Adapts the receipt DAO's total-expense stream into a (String) -> Flow<Long> function keyed by
 * currency.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.dao.ReceiptDao

import kotlinx.coroutines.flow.Flow

internal class TotalExpenseQuery(
    private val receiptDao: ReceiptDao,
) : (String) -> Flow<Long> {
    override fun invoke(currency: String): Flow<Long> = receiptDao.observeTotalExpense(currency)
}
