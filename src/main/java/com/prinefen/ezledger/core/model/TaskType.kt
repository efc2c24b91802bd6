/*
 * Kinds of processing task, from classification and OCR to cloud AI and association.
 */
package com.prinefen.ezledger.core.model

enum class TaskType {
    CLASSIFY,
    OCR,
    RECEIPT_SEMANTIC_AUDIT,
    DOCUMENT_PARSE,
    CLOUD_AI,
    HISTORICAL_CLOUD_AI,
    ACCOUNT_MAP,
    ASSOCIATE,
}
