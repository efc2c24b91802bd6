package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.ProjectCustomerSummary
import com.prinefen.ezledger.data.local.dao.CustomOptionDao
import kotlinx.coroutines.flow.Flow

internal class EzLedgerRepositoryCustomerSummaries(
    private val customOptionDao: CustomOptionDao
) : (String) -> Flow<List<ProjectCustomerSummary>> {
    /**
     * Returns the DAO flow as is, for the currency exactly as passed.
     */
    override fun invoke(currency: String) = customOptionDao.observeCustomerSummaries(currency)
}
