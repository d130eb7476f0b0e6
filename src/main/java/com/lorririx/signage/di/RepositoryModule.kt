/*
 * Registers two repositories as shared Koin singletons whose constructor arguments are resolved by
 * type from the definitions Koin has loaded.
 */
package com.lorririx.signage.di

import com.lorririx.signage.data.repository.DeviceRepository
import com.lorririx.signage.data.repository.PlaylistRepository
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val repositoryModule = module {
    single { DeviceRepository(get(), get(), get()) }
    // Each get() resolves by its parameter's declared type.
    single { PlaylistRepository(androidContext(), get(), get(), get(), get(), get()) }
}
