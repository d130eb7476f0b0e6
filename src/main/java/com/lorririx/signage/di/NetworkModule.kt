/*
 * Registers Koin singletons for the remote client, a connectivity observer and two API wrappers;
 * each is created on first request and then shared.
 */
package com.lorririx.signage.di

import com.lorririx.signage.data.remote.SupabaseClientProvider
import com.lorririx.signage.data.remote.api.DeviceApi
import com.lorririx.signage.data.remote.api.PlaylistApi
import com.lorririx.signage.util.AndroidNetworkObserver
import com.lorririx.signage.util.NetworkObserver
import io.github.jan.supabase.SupabaseClient
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val networkModule = module {
    single<SupabaseClient> { SupabaseClientProvider.createClient() }
    // androidContext() resolves only when the Koin application was started with an Android context
    // supplied.
    single<NetworkObserver> { AndroidNetworkObserver(androidContext()) }
    single { DeviceApi(get()) }
    single { PlaylistApi(get()) }
}
