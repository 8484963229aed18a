package org.galralix.core.instance

import kotlinx.coroutines.flow.StateFlow

/**
 * UI-facing instance selection contract.
 *
 * Implementations expose read-only access to the current instance and a [StateFlow] for
 * reactive UI updates.
 */
interface InstanceProvider {
    /**
     * This is null while no instance is selected.
     */
    val currentInstance: Instance?
    val currentInstanceFlow: StateFlow<Instance?>
    val hasMultipleInstances: Boolean
}
