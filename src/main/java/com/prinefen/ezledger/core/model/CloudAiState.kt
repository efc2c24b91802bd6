/*
 * Seven states a cloud AI request can be in, from not requested through to success or failure.
 */
package com.prinefen.ezledger.core.model

enum class CloudAiState { NOT_REQUESTED, PENDING, RUNNING, SUCCESS, WAITING_CONFIG, SKIPPED_LOGIN, FAILED }
