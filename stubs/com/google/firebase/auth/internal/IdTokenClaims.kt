// Stand-in for the firebase-auth internal (not served) that reads a token's claims: "exp" and "iat",
// whole numbers as Long.
package com.google.firebase.auth.internal

import org.json.JSONObject

class IdTokenClaims private constructor(val expirationTime: Any?, val issuedAt: Any?) {
    companion object {
        private fun number(value: Any?): Any? = if (value is Int) value.toLong() else value

        @JvmStatic
        fun fromJson(json: String): IdTokenClaims {
            val claims = JSONObject(json)
            return IdTokenClaims(number(claims.opt("exp")), number(claims.opt("iat")))
        }
    }
}
