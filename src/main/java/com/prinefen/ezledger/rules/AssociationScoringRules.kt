package com.prinefen.ezledger.rules

import org.json.JSONObject

/**
 * The "scoring" section of the association rules. No code reads a scoring value yet, so it
 * holds none: every JSON gives the same rules.
 */
class AssociationScoringRules private constructor() {
    fun validated(): AssociationScoringRules = this

    companion object {
        private val DEFAULT = AssociationScoringRules()

        fun defaults(): AssociationScoringRules = DEFAULT

        fun fromJson(json: JSONObject?): AssociationScoringRules = DEFAULT
    }
}
