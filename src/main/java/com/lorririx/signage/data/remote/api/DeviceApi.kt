/*
 * Wraps the Supabase Postgrest calls a player device makes: registration and OTP regeneration
 * through RPC functions, a heartbeat RPC, and a direct lookup in the devices table. Registration
 * decodes the raw RPC text itself, accepting either one JSON object or an array, and maps it into
 * a DeviceDto. The other reads decode straight into DeviceDto. The only shared state is the
 * injected client, so the calls need no set order.
 */
package com.lorririx.signage.data.remote.api

import com.lorririx.signage.data.remote.models.DeviceDto
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import timber.log.Timber

class DeviceApi(
    private val supabase: SupabaseClient
) {
    /**
     * Both playlist keys default to null, so a response may carry either spelling or neither.
     */
    @Serializable
    private data class RegistrationResponse(
        val id: String,
        val name: String?,
        @SerialName("is_paired") val isPaired: Boolean?,
        @SerialName("registration_code") val registrationCode: String?,
        @SerialName("pairing_code") val pairingCode: String?,
        @SerialName("playlist_id") val playlistId: String? = null,
        @SerialName("playlistid") val playlistIdAlt: String? = null
    )

    suspend fun getOrCreateDevice(
        deviceId: String,
        appVersion: String? = null,
        ipAddress: String? = null
    ): DeviceDto {
        val params = mutableMapOf<String, String?>(
            "p_device_id" to deviceId
        )
        /**
         * Optional arguments are added only when non-null, so the RPC receives just the keys the
         * caller supplied.
         */
        if (appVersion != null) params["p_app_version"] = appVersion
        if (ipAddress != null) params["p_ip_address"] = ipAddress
        
        val response = supabase.postgrest.rpc(
            function = "register_player_device",
            parameters = params
        )

        val rawJson = response.data
        Timber.d("Registration RPC Response: $rawJson")
        
        /**
         * Extra columns in the response are ignored rather than failing the decode.
         */
        val json = Json { ignoreUnknownKeys = true }
            
        // Try as single object first
        val regResponse = try {
            json.decodeFromString<RegistrationResponse>(rawJson)
        } catch (e: Exception) {
            // An empty array makes first() throw here, which lands in the catch below.
            try {
                // Try as list if it's not a single object
                json.decodeFromString(
                    ListSerializer(RegistrationResponse.serializer()),
                    rawJson
                ).first()
            } catch (e1: Exception) {
                Timber.e("Failed to decode registration response. Raw: $rawJson")
                // The single-object error is rethrown rather than the array error.
                throw e // Re-throw original exception
            }
        }

        // Map to DeviceDto, using the device id that was sent
        return DeviceDto(
            id = regResponse.id,
            deviceId = deviceId,
            name = regResponse.name,
            pairingCode = regResponse.pairingCode,
            isPaired = regResponse.isPaired,
            lastSeen = null,
            registrationCode = regResponse.registrationCode,
            playlistId = regResponse.playlistId ?: regResponse.playlistIdAlt
        )
    }

    /**
     * Returns null when the RPC yields an empty list.
     */
    suspend fun regenerateOtp(deviceId: String): DeviceDto? {
        val response = supabase.postgrest.rpc(
            function = "regenerate_device_otp",
            parameters = mapOf(
                "p_device_id" to deviceId
            )
        )
        return response.decodeList<DeviceDto>().firstOrNull()
    }

    /**
     * Any result is discarded, while a failed call still throws to the caller.
     */
    suspend fun sendHeartbeat(deviceId: String) {
        supabase.postgrest.rpc(
            function = "update_device_heartbeat",
            parameters = mapOf(
                "p_device_id" to deviceId
            )
        )
    }

    suspend fun getDevice(deviceId: String): DeviceDto? {
        return try {
            supabase.postgrest["devices"]
                .select(columns = Columns.ALL) {
                    filter {
                        eq("device_id", deviceId)
                    }
                }
                .decodeList<DeviceDto>()
                .first()
        } catch (e: NoSuchElementException) {
            // Only the no-match case becomes null, and any other failure propagates.
            null
        }
    }
}
