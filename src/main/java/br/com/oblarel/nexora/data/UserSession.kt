/*
 * Holds the signed-in account and derives from its panel data the base address that streaming URLs
 * are built on.
 */
package br.com.oblarel.nexora.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * userInfo is the panel access that the Redmax service hands over (its "xtream" object, with
 * user_info and server_info), so a stored session keeps its streaming address.
 */
data class UserSession(
    val username: String,
    val password: String,
    val userInfo: JsonObject,
) {
    /** "<server_protocol>://<url>:<port>/" from server_info, or "" when it has no url. */
    val streamingBaseUrl: String
        get() {
            val server = userInfo["server_info"] as? JsonObject ?: return ""
            fun field(key: String) = (server[key] as? JsonPrimitive)?.content?.trim().orEmpty()
            val host = field("url").removeSuffix("/").ifBlank { return "" }
            val protocol = field("server_protocol").ifBlank { "http" }
            val port = field("port").takeIf { it.isNotBlank() }?.let { ":$it" }.orEmpty()
            return "$protocol://$host$port/"
        }
}
