/*
 * Decides whether a candidate location lies within a hard radius of a source location, using
 * haversine distance on a sphere of radius 6,371 km. Both public methods route through
 * preciseDistanceMeters, which yields null for missing or out-of-range coordinates. evaluate turns
 * that null into UNKNOWN_DISTANCE, while distanceMeters passes it through. The object holds no
 * state.
 */
package com.prinefen.ezledger.domain.association

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object AssociationGeographicHardGate {
    /**
     * UNKNOWN_DISTANCE lets callers tell missing coordinates apart from a real rejection.
     */
    enum class Decision {
        UNKNOWN_DISTANCE,
        WITHIN_RADIUS,
        REJECT,
    }

    fun evaluate(
        sourceLatitude: Double?,
        sourceLongitude: Double?,
        candidateLatitude: Double?,
        candidateLongitude: Double?,
        hardRadiusMeters: Int,
    ): Decision {
        val distance = preciseDistanceMeters(
            sourceLatitude = sourceLatitude,
            sourceLongitude = sourceLongitude,
            candidateLatitude = candidateLatitude,
            candidateLongitude = candidateLongitude,
        ) ?: return Decision.UNKNOWN_DISTANCE
        // A radius of 2414 m stands for exactly 1.5 miles.
        val radius = if (hardRadiusMeters == 2_414) 2_414.016 else hardRadiusMeters.toDouble()
        // The check is strictly greater plus a 1e-9 tolerance, so a distance equal to the radius,
        // even with tiny rounding error, still counts as WITHIN_RADIUS.
        return if (distance > radius + 1.0e-9) Decision.REJECT else Decision.WITHIN_RADIUS
    }

    /**
     * Truncates toward zero, so 1234.9 m becomes 1234.
     */
    fun distanceMeters(
        lat1: Double?,
        lon1: Double?,
        lat2: Double?,
        lon2: Double?,
    ): Int? = preciseDistanceMeters(
        sourceLatitude = lat1,
        sourceLongitude = lon1,
        candidateLatitude = lat2,
        candidateLongitude = lon2,
    )?.toInt()?.coerceAtLeast(0)

    // Haversine distance; null when any coordinate is missing or out of range.
    private fun preciseDistanceMeters(
        sourceLatitude: Double?,
        sourceLongitude: Double?,
        candidateLatitude: Double?,
        candidateLongitude: Double?,
    ): Double? {
        if (sourceLatitude == null ||
            sourceLongitude == null ||
            candidateLatitude == null ||
            candidateLongitude == null
        ) return null
        // Bounds are inclusive, so the poles at ±90 and the antimeridian at ±180 are accepted.
        if (sourceLatitude !in -90.0..90.0 || candidateLatitude !in -90.0..90.0) return null
        if (sourceLongitude !in -180.0..180.0 || candidateLongitude !in -180.0..180.0) return null
        val earthRadiusMeters = 6_371_000.0
        val latitude1 = Math.toRadians(sourceLatitude)
        val latitude2 = Math.toRadians(candidateLatitude)
        val latitudeDelta = Math.toRadians(candidateLatitude - sourceLatitude)
        val longitudeDelta = Math.toRadians(candidateLongitude - sourceLongitude)
        val a = sin(latitudeDelta / 2) * sin(latitudeDelta / 2) +
            cos(latitude1) * cos(latitude2) * sin(longitudeDelta / 2) * sin(longitudeDelta / 2)
        // Clamping a to [0, 1] keeps rounding error from producing sqrt of a negative number,
        // which would return NaN.
        val c = 2 * atan2(sqrt(a.coerceIn(0.0, 1.0)), sqrt(1 - a.coerceIn(0.0, 1.0)))
        return earthRadiusMeters * c
    }
}
