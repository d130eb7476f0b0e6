/*
 * Koin definitions for one Room database file, signage.db, and its three DAOs, each a singleton
 * taken from that same database.
 */
package com.lorririx.signage.di

import androidx.room.Room
import com.lorririx.signage.data.local.AppDatabase
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val databaseModule = module {
    single { Room.databaseBuilder(androidContext(), AppDatabase::class.java, "signage.db").build() }
    single { get<AppDatabase>().deviceDao() }
    single { get<AppDatabase>().playlistDao() }
    single { get<AppDatabase>().logDao() }
}
