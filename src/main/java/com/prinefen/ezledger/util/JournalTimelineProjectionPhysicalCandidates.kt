package com.prinefen.ezledger.util

/** Keeps only non-blank physical location candidates. */
internal val physicalCandidateFilter: (String) -> Boolean = String::isNotBlank
