package net.telvetra.client

/**
 * Tenant settings. The base URLs start from BuildConfig and stay settable, so that runs and tests
 * can point them at a local server.
 */
internal object Config {
    @Volatile var masterBaseUrl: String = BuildConfig.MASTER_BASE_URL
    @Volatile var updateBaseUrl: String = BuildConfig.TENANT_UPDATE_BASE_URL
    @Volatile var patchBaseUrl: String = BuildConfig.TENANT_PATCH_BASE_URL
    @Volatile var dataBaseUrl: String = BuildConfig.TENANT_DATA_BASE_URL

    val TENANT_SLUG: String = BuildConfig.TENANT_SLUG
    val TENANT_NAVIGATION_TABLES: Boolean = BuildConfig.TENANT_NAVIGATION_TABLES

    /** True when this tenant ships Navi_* tables; without them navigation waits for the master. */
    val usesNavigationTables: Boolean get() = TENANT_NAVIGATION_TABLES
}
