package com.norrovo.p2pml.parser

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Configuration fields taken from a manifest that [buildCoreConfigJson] overlays onto the
 * consumer's `coreConfigJson`.
 */
internal data class P2PManifestMetadata(
    val swarmId: String? = null,
    val trackers: List<String> = emptyList(),
    val stunServers: List<String> = emptyList(),
    val turnServers: List<String> = emptyList(),
    val httpWindowMs: Long? = null,
    val p2pWindowMs: Long? = null,
)

/**
 * Builds the effective core config JSON.
 *
 * - If `meta` is null, returns [baseConfigJson] unchanged, or `{}` when it is blank.
 * - Otherwise copies every key of the base object and then writes the manifest-derived keys
 *   (`swarmId`, `announceTrackers`, `rtcConfig`, `httpDownloadTimeWindow`,
 *   `p2pDownloadTimeWindow`) that are present, replacing base values with the same key.
 *
 * @param baseConfigJson The consumer's explicit `coreConfigJson`; blank or unparsable input is
 *   treated as `{}`.
 * @param meta Manifest-derived values, or null.
 */
internal fun buildCoreConfigJson(baseConfigJson: String, meta: P2PManifestMetadata?): String {
    val base =
        runCatching {
            // Input that parses but is not a JSON object, such as an array, also throws and falls
            // back to `{}`.
            if (baseConfigJson.isBlank()) JsonObject(emptyMap())
            else Json.parseToJsonElement(baseConfigJson).jsonObject
        }.getOrElse { JsonObject(emptyMap()) }

    /**
     * With no metadata the raw input is returned as-is, so unparsable text passes through here
     * rather than becoming `{}`.
     */
    if (meta == null) return baseConfigJson.ifBlank { "{}" }

    val merged = buildJsonObject {
        // Start from the base; manifest values below overwrite matching keys.
        base.forEach { (k, v) -> put(k, v) }

        meta.swarmId?.let { put("swarmId", it) }
        if (meta.trackers.isNotEmpty()) {
            // Replaces any base trackers rather than appending to them.
            putJsonArray("announceTrackers") { meta.trackers.forEach { add(JsonPrimitive(it)) } }
        }
        val iceServers = iceServersArray(meta)
        if (iceServers.isNotEmpty()) {
            // Replaces any base `rtcConfig` whole, including keys other than `iceServers`, and is
            // skipped when there are no STUN or TURN entries.
            putJsonObject("rtcConfig") { put("iceServers", iceServers) }
        }
        meta.httpWindowMs?.let { put("httpDownloadTimeWindow", it) }
        meta.p2pWindowMs?.let { put("p2pDownloadTimeWindow", it) }
    }

    return merged.toString()
}

/**
 * Converts the manifest's STUN/TURN URL strings into WebRTC-style `iceServers` entries. A TURN
 * entry of the form `turn(s):user:secret@host:port` splits into urls + username + credential;
 * other entries become `{ urls }`.
 */
private fun iceServersArray(meta: P2PManifestMetadata): JsonArray = buildJsonArray {
    meta.stunServers.forEach { stun ->
        add(buildJsonObject { put("urls", stun) })
    }
    meta.turnServers.forEach { turn ->
        val at = turn.indexOf('@')
        // Index -1 (no '@') or 0 (nothing before it) leaves no credentials to split.
        if (at <= 0 || !turn.startsWith("turn")) {
            add(buildJsonObject { put("urls", turn) })
            return@forEach
        }
        val scheme = turn.substringBefore(':') // turn | turns
        // For "turns:u:pw@h:5349" this gives scheme "turns", userPass "u:pw" and endpoint
        // "h:5349", so urls is "turns:h:5349".
        val userPass = turn.substring(scheme.length + 1, at) // user:secret
        val endpoint = turn.substring(at + 1) // host:port
        add(
            buildJsonObject {
                put("urls", "$scheme:$endpoint")
                put("username", userPass.substringBefore(':'))
                // Without ':' in userPass the whole part is the username and the credential is
                // empty.
                put("credential", userPass.substringAfter(':', ""))
            },
        )
    }
}
