// Stand-in for the firebase-auth internal (not served) that reads a token's claims: n is "exp" and l is
// "iat", whole numbers as Long.
package t1

import org.json.JSONObject

class o_2 private constructor(val n: Any?, val l: Any?) {
    companion object {
        private fun number(value: Any?): Any? = if (value is Int) value.toLong() else value

        @JvmStatic
        fun a(json: String): o_2 {
            val claims = JSONObject(json)
            return o_2(number(claims.opt("exp")), number(claims.opt("iat")))
        }
    }
}
