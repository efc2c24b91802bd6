/*
 * Forwards whatever repository.mediaDao.observeByIds emits for the given ids into this collector;
 * an empty id list emits one empty list instead.
 */
package com.prinefen.ezledger.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun FlowCollector<List<Any>>.invoke(repository: EzLedgerRepository, ids: List<Long>) {
    emitAll(
        if (ids.isEmpty()) {
            flowOf(emptyList())
        } else {
            repository.mediaDao.observeByIds(ids)
        }
    )
}
