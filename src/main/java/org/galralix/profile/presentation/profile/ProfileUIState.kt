/*
 * Profile screen state; its only case, Data, carries the account to show.
 */
package org.galralix.profile.presentation.profile

import org.galralix.core.domain.model.User

sealed class ProfileUIState {
    data class Data(val account: User) : ProfileUIState()
}
