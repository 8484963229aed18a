/*
 * A singleton holding one fixed User value with a set username and name.
 */
package org.galralix.profile

import org.galralix.core.domain.model.User

object ProfileMocks {
    val account = User(username = "robo_learner", name = "Robin Gearwright")
}
