package org.galralix.core.instance

/** Per-instance color overrides for the `light` and `dark` themes. */
data class InstanceThemeColors(
    val light: Map<String, String>,
    val dark: Map<String, String>,
)
