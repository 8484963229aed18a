package org.galralix.core.instance

import java.io.IOException

/** The catalog request failed with the given HTTP status code. */
class InstanceCatalogHttpException(val code: Int) :
    IOException("Catalog request failed with HTTP $code")
