/*
 * Declares an empty class with no fields, constructor parameters or methods.
 */
package com.prinefen.ezledger.data.repository

class `ExifBackfillBatchResult$0`
