package com.lorririx.signage.data.remote

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import java.util.Properties

/**
 * Builds the app's SupabaseClient from the setting supabase.properties that ships with the app.
 */
object SupabaseClientProvider {
    fun createClient(): SupabaseClient {
        val settings = Properties().apply {
            // Read from the classpath root. `!!` throws when the file isn't packaged, and use
            // closes the stream after loading.
            SupabaseClientProvider::class.java.getResourceAsStream("/supabase.properties")!!.use { load(it) }
        }
        // Both url and key must be set in the file, since getProperty gives null for an absent
        // key.
        return createSupabaseClient(settings.getProperty("url"), settings.getProperty("key")) {
            install(Postgrest)
        }
    }
}
