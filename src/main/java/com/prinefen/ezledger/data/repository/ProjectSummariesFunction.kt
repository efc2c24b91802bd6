/*
 * Exposes the DAO's project summary query as a plain function of currency that returns a Flow of
 * summaries.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.ProjectCustomerSummary
import com.prinefen.ezledger.data.local.dao.CustomOptionDao
import kotlinx.coroutines.flow.Flow

internal class ProjectSummariesFunction(private val dao: CustomOptionDao) : (String) -> Flow<List<ProjectCustomerSummary>> {
    override fun invoke(currency: String): Flow<List<ProjectCustomerSummary>> = dao.observeProjectSummaries(currency)
}
