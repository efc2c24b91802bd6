/*
 * Wraps JournalLocationWeather.fullAddress as a function from an optional address string to a
 * string.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.util.JournalLocationWeather

private class OwnOcrAddressLookup1(
    private val receiver: JournalLocationWeather,
) : Function1<String?, String> {
    override fun invoke(address: String?): String {
        return receiver.fullAddress(address)
    }
}
