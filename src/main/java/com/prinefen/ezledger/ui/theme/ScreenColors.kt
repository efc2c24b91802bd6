package com.prinefen.ezledger.ui.theme

// The palette under the names the screens import (a file of its own: Brown and brown share a JVM getter name).
val brown = Brown
val darkBrown = DarkBrown
val forest = Green
val cream = Cream
