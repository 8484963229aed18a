/*
 * Starts the Koin graph and then refreshes the instance list in the background. appModule
 * registers as singletons the config, session storage, the authenticated LMS client and the
 * library API and repository; LibraryViewModel is registered as a view model. InstanceStore and
 * InstanceConfigLoader both fall back on the instances listed in the bundled config. onCreate
 * resolves both from the new graph and hands the loader's result to the store on an IO coroutine
 * that is tied to no lifecycle.
 */
package org.galralix.app

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.galralix.app.library.LibraryApi
import org.galralix.app.library.LibraryRepository
import org.galralix.app.library.LibraryViewModel
import org.galralix.core.config.Config
import org.galralix.core.data.api.LmsClient
import org.galralix.core.data.storage.CorePreferences
import org.galralix.core.instance.InstanceConfigLoader
import org.galralix.core.instance.InstanceStore
import org.galralix.core.instance.InstancesConfig
import org.galralix.core.instance.OkHttpInstanceApiService
import org.galralix.core.instance.SharedPrefsInstanceCatalogCache
import org.galralix.core.instance.SharedPrefsInstanceSelectionStorage
import org.galralix.core.system.notifier.app.AppNotifier
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

class GalraLixApp : Application() {

    private val appModule = module {
        single { Config(androidContext()) }
        single { CorePreferences(androidContext()) }
        single { AppNotifier() }
        single { LmsClient(get(), get()) }
        // LibraryApi receives LmsClient's client, so its requests carry the access token and renew
        // it after a 401.
        single { LibraryApi(get(), get(), get<LmsClient>().client) }
        single { LibraryRepository(androidContext(), get(), get()) }
        viewModel { LibraryViewModel(get(), get(), get()) }
        single {
            val config = get<Config>()
            // A bound function reference is passed rather than its result, so the bundled list is
            // read each time the store calls it.
            InstanceStore(SharedPrefsInstanceSelectionStorage(androidContext()), config::bundledInstances)
        }
        single {
            val config = get<Config>()
            InstanceConfigLoader(
                OkHttpInstanceApiService(config.getInstancesCatalogUrl()),
                SharedPrefsInstanceCatalogCache(androidContext()),
                config::bundledInstances,
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        // A test may create another Application in the same process; Koin starts afresh each time.
        stopKoin()
        val koin = startKoin {
            androidContext(this@GalraLixApp)
            modules(appModule)
        }.koin
        val store = koin.get<InstanceStore>()
        val loader = koin.get<InstanceConfigLoader>()
        // SupervisorJob keeps a failure here from cancelling other children of the scope. Nothing
        // cancels this scope, so the load is not stopped by any screen closing.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            store.updateInstancesConfig(loader.load())
        }
    }
}

/** The instances that the app's bundled configuration lists under INSTANCES. */
private fun Config.bundledInstances() = InstancesConfig.fromAppConfig(getAppConfig())
