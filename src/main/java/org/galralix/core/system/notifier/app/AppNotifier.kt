/*
 * Broadcasts app events through a SharedFlow with no replay and no buffer. Collectors see only
 * events sent after they start, and an event sent with no collector is dropped.
 */
package org.galralix.core.system.notifier.app

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** App-wide events; send suspends until every current collector has the event. */
class AppNotifier {
    private val channel = MutableSharedFlow<AppEvent>()

    /**
     * Read-only view, so only send can emit.
     */
    val notifier: SharedFlow<AppEvent> = channel.asSharedFlow()

    suspend fun send(event: AppEvent) = channel.emit(event)
}
