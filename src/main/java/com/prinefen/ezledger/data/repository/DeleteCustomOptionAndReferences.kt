/*
 * Deletes a PROJECT or CUSTOMER option after clearing its id from receipts and media and its value
 * from other options. Other types skip clearing.
 */
package com.prinefen.ezledger.data.repository

internal suspend fun EzLedgerRepository.deleteCustomOptionAndReferences(normalizedType: String, id: Long, now: Long, value: String) {
    when (normalizedType) {
        "PROJECT" -> {
            journalDao.clearReceiptProjectId(id, now)
            journalDao.clearMediaProjectId(id, now)
            customOptionDao.clearProjectReferences(value, now)
        }

        "CUSTOMER" -> {
            journalDao.clearReceiptCustomerId(id, now)
            journalDao.clearMediaCustomerId(id, now)
            customOptionDao.clearCustomerReferences(value, now)
        }
    }
    // This removes meta entries whose value starts with this id and a tab.
    customOptionDao.deleteByValuePrefix("${normalizedType}_META", "$id\t")
    customOptionDao.delete(id)
}
