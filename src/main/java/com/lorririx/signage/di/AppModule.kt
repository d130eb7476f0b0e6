/*
 * Builds the Koin dependency graph: singletons for storage, caching, preloading and playback, plus
 * a worker and two view models, whose get() arguments Koin resolves by parameter type.
 */
package com.lorririx.signage.di

import com.lorririx.signage.player.CacheProvider
import com.lorririx.signage.player.ContentPreloader
import com.lorririx.signage.player.ExoPlayerManager
import com.lorririx.signage.service.PlaylistSyncWorker
import com.lorririx.signage.ui.boot.BootViewModel
import com.lorririx.signage.ui.player.PlayerViewModel
import com.lorririx.signage.util.StorageManager
import com.lorririx.signage.util.logging.InMemoryLogTree
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.androidx.workmanager.dsl.worker
import org.koin.dsl.module

val appModule = module {
    // Include sub-modules
    includes(databaseModule, networkModule, repositoryModule)

    // Logging
    single { InMemoryLogTree() }

    // Storage
    single { StorageManager(androidContext()) }
    single { CacheProvider(androidContext()) }
    // Each get() needs a binding here or in an included module, or Koin throws when the preloader
    // is first created.
    single { ContentPreloader(androidContext(), get(), get(), get()) }

    // Player
    single { ExoPlayerManager(androidContext(), get()) }

    // Worker
    worker {
        PlaylistSyncWorker(get(), get())
    }

    // ViewModels
    viewModel { BootViewModel(get(), get()) }
    // Unlike single, viewModel yields a new instance per owner scope.
    viewModel { PlayerViewModel(get(), get(), get(), get(), get()) }
}
