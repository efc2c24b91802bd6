/*
 * Declares an empty class with no members or behavior.
 */
package com.prinefen.ezledger.ui.components

class AppFilePickerDialogKt0
