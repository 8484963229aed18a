/*
 * Pairs a width and a height size class, each either Compact or Medium.
 */
package org.galralix.foundation.presentation

data class WindowSize(val width: WindowType, val height: WindowType)

enum class WindowType {
    Compact,
    Medium,
}
