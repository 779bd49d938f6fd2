package br.com.oblarel.nexora.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

object LoginDecision {

    /**
     * Decide se a resposta significa "login aceito".
     *
     * Exige HTTP 2xx e, alem disso, "success" == true (booleano, nao string)
     * ou xtream.user_info.auth == 1 (Int ou String "1").
     */
    fun isAuthenticated(httpCode: Int, root: JsonObject): Boolean {
        // Any non-2xx code rejects, whatever the body says.
        if (httpCode !in 200..299) return false
        val successPrimitive = root["success"] as? JsonPrimitive
        // A string "true" or a JSON null is rejected here; only a literal boolean true counts.
        val successAccepted =
            successPrimitive?.isString == false && successPrimitive.booleanOrNull == true
        val xtream = root["xtream"] as? JsonObject
        // If user_info.auth is missing or not a primitive, the success flag alone decides the
        // result.
        val auth = (xtream?.get("user_info") as? JsonObject)?.get("auth") as? JsonPrimitive
            ?: return successAccepted
        val authAccepted =
            if (auth.isString) auth.content == "1"
            else auth.intOrNull == 1
        return successAccepted || authAccepted
    }
}
