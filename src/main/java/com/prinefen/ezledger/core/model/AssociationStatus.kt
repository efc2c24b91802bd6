/*
 * Lists the three states an association can be in: suggested, confirmed or rejected.
 */
package com.prinefen.ezledger.core.model

enum class AssociationStatus { SUGGESTED, CONFIRMED, REJECTED }
