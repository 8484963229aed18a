/*
 * Marker type for everything AppNotifier carries; LogoutEvent is sent as one.
 */
package org.galralix.core.system.notifier.app

interface AppEvent
