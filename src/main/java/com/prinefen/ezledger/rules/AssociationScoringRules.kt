package com.prinefen.ezledger.rules

import org.json.JSONObject

/**
 * The "scoring" section of the association rules. No scoring value is read anywhere yet, so the
 * section holds none and every load gives the defaults.
 */
object AssociationScoringRules {
    fun defaults(): AssociationScoringRules = this

    fun fromJson(json: JSONObject?): AssociationScoringRules = defaults()

    fun validated(): AssociationScoringRules = this
}
