/*
 * Turns an optional location string into a full address through the journal location helper,
 * exposed as a plain function object.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.util.JournalLocationWeather

internal class EzLedgerRepositoryOcrMerchantFallback(
    private val journalLocationWeather: JournalLocationWeather
) : (String?) -> String? {
    override fun invoke(location: String?): String? = journalLocationWeather.fullAddress(location)
}
