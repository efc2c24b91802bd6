package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.util.JournalLocationWeather

/** Bound reference that expands an OCR merchant address to a full address. */
internal fun ocrMerchantAddressFunction(location: JournalLocationWeather): (String) -> String {
    // The returned function stays bound to this location instance.
    return location::fullAddress
}
