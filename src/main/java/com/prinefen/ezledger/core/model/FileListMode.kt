/*
 * Seven file list modes, kept as bare names with no label attached, unlike ImageListMode.
 */
package com.prinefen.ezledger.core.model

enum class FileListMode {
    AVAILABLE,
    DUPLICATE,
    ALL,
    WAITING_ASSOCIATION,
    LINKED,
    MANUAL,
    NORMAL
}
