package org.galralix.core.instance

/** Stores the key of the selected instance. */
interface InstanceSelectionStorage {
    /**
     * Null means nothing is stored; the key is matched against Instance.key.
     */
    var selectedInstanceKey: String?
}
