/*
 * Sets up dependency injection, WorkManager's worker factory and logging when the process starts.
 * Koin has to start first, because both log trees are taken from its definitions. Logs then go to
 * an in-memory tree that feeds the logs overlay, and to SupabaseLogTree under this device's
 * hardware id and app version; a missing version name becomes an empty string.
 */
package com.lorririx.signage

import android.app.Application
import com.lorririx.signage.di.appModule
import com.lorririx.signage.util.DeviceIdGenerator
import com.lorririx.signage.util.logging.InMemoryLogTree
import com.lorririx.signage.util.logging.SupabaseLogTree
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.workmanager.koin.workManagerFactory
import org.koin.core.context.startKoin
import timber.log.Timber

class SignageApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // WorkManager is initialised here with Koin's worker factory, so PlaylistSyncWorker is
        // built from the worker definition in appModule.
        startKoin {
            androidContext(this@SignageApplication)
            workManagerFactory()
            modules(appModule)
        }
        val appVersion = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        Timber.plant(get<InMemoryLogTree>())
        Timber.plant(SupabaseLogTree(DeviceIdGenerator.generateDeviceId(this), appVersion, get()))
    }
}
