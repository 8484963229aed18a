/*
 * Declares an Exception subclass carrying a message and an optional cause, which defaults to null.
 */
package org.galralix.core.instance

class InstancesJsonException(message: String, cause: Throwable? = null) : Exception(message, cause)
