/*
 * Wraps JournalLocationWeather.fullAddress as a function that turns a nullable address into a
 * string.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.util.JournalLocationWeather

private class RelatedAddressLookup3(
    private val receiver: JournalLocationWeather,
) : Function1<String?, String> {
    override fun invoke(address: String?): String {
        return receiver.fullAddress(address)
    }
}
