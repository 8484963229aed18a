package org.galralix.core.instance

import java.io.IOException

/** No catalog URL is configured. */
class InstanceCatalogNotConfiguredException :
    IOException("INSTANCES_CATALOG_URL is not configured")
