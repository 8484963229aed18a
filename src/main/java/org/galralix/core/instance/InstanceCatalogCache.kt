/*
 * Declares storage for one raw catalog JSON string that implementers can read and overwrite.
 */
package org.galralix.core.instance

interface InstanceCatalogCache {
    var cachedCatalogJson: String?
}
