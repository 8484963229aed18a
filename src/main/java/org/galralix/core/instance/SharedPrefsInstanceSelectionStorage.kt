/*
 * Keeps the chosen instance key in its own private preferences file, apart from the catalog cache.
 * Reading returns null when nothing is stored.
 */
package org.galralix.core.instance

import android.content.Context
import androidx.core.content.edit

class SharedPrefsInstanceSelectionStorage(
    context: Context
) : InstanceSelectionStorage {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override var selectedInstanceKey: String?
        get() = prefs.getString(KEY_SELECTED_INSTANCE, null)
        set(value) {
            // commit = true writes synchronously on the calling thread, so the value is on disk
            // before the setter returns; null removes the key.
            prefs.edit(commit = true) {
                if (value == null) {
                    remove(KEY_SELECTED_INSTANCE)
                } else {
                    putString(KEY_SELECTED_INSTANCE, value)
                }
            }
        }

    private companion object {
        const val PREFS_NAME = "galralix_instance_store"
        const val KEY_SELECTED_INSTANCE = "selected_instance_key"
    }
}
