/*
 * Keeps the last catalog JSON in a private SharedPreferences file. Writes use apply(), so they
 * finish asynchronously, and storing null removes the key.
 */
package org.galralix.core.instance

import android.content.Context

class SharedPrefsInstanceCatalogCache(
    context: Context
) : InstanceCatalogCache {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override var cachedCatalogJson: String?
        get() = prefs.getString(KEY_CATALOG_JSON, null)
        set(value) {
            prefs.edit().putString(KEY_CATALOG_JSON, value).apply()
        }

    private companion object {
        const val PREFS_NAME = "galralix_instance_catalog"
        const val KEY_CATALOG_JSON = "cached_catalog_json"
    }
}
