/*
 * Pairs a height with a callback that draws onto a Canvas given two floats.
 */
package com.prinefen.ezledger.export

import android.graphics.Canvas

data class Block(val height: Float, val draw: (Canvas, Float, Float) -> Unit)
