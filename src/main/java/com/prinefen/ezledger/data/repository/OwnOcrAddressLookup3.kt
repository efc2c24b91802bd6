/*
 * Wraps JournalLocationWeather.fullAddress as a function that maps a nullable address to a string.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.util.JournalLocationWeather

private class OwnOcrAddressLookup3(
    private val receiver: JournalLocationWeather,
) : Function1<String?, String> {
    override fun invoke(address: String?): String {
        return receiver.fullAddress(address)
    }
}
