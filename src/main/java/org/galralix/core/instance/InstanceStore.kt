package org.galralix.core.instance

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InstanceStore(
    private val storage: InstanceSelectionStorage,
    private val localInstancesConfig: () -> InstancesConfig = { InstancesConfig() },
) : InstanceProvider {

    private val lock = Any()
    // This is null until the first updateInstancesConfig call; after that, the local config is
    // never consulted again.
    private var remoteInstancesConfig: InstancesConfig? = null

    private val _currentInstance = MutableStateFlow<Instance?>(null)
    override val currentInstanceFlow: StateFlow<Instance?> = _currentInstance.asStateFlow()

    // This must stay below the property declarations, because initializers run in order and
    // _currentInstance would otherwise not exist yet.
    init {
        restoreSelection()
    }

    override val currentInstance: Instance?
        get() = _currentInstance.value

    override val hasMultipleInstances: Boolean
        get() = getInstancesConfig().instances.size > 1

    /**
     * Returns the remote config when present (the source of truth), even if it is currently empty,
     * so a live catalog that drops an entry is reflected immediately without a stale local fallback.
     * The local config is used only before any remote config has arrived.
     */
    fun getInstancesConfig(): InstancesConfig = synchronized(lock) {
        remoteInstancesConfig ?: localInstancesConfig()
    }

    fun instance(withKey: String): Instance? = getInstancesConfig().instance(withKey)

    fun updateInstancesConfig(instancesConfig: InstancesConfig) {
        synchronized(lock) { remoteInstancesConfig = instancesConfig }
        // This re-resolves the selection against the new config. A vanished instance becomes
        // unselected, or the sole remaining one is auto-selected.
        restoreSelection()
    }

    fun select(instance: Instance?) {
        synchronized(lock) {
            storage.selectedInstanceKey = instance?.key
            _currentInstance.value = instance
        }
        // Clearing falls back to auto-selection, so with exactly one instance reset never leaves
        // the selection empty.
        if (instance == null) {
            restoreSelection()
        }
    }

    fun reset() = select(null)

    /**
     * Restores selection from storage; if **one** tenant exists, auto-select it; if **many** and
     * none stored, stay unselected.
     */
    private fun restoreSelection() {
        val cfg = getInstancesConfig()
        val key = storage.selectedInstanceKey
        val selected = key?.let { cfg.instance(withKey = it) }
        val single = cfg.instances.singleOrNull()
        // Auto-selection persists the single key. In the other branch the stored key is left as
        // is, so it resolves again if that instance reappears.
        if (selected == null && single != null) {
            select(single)
        } else {
            _currentInstance.value = selected
        }
    }
}
