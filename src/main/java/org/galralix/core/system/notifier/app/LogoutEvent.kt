/*
 * A stateless singleton AppEvent that is sent through the app notifier to signal sign-out.
 */
package org.galralix.core.system.notifier.app

object LogoutEvent : AppEvent
