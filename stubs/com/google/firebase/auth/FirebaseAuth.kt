// Stand-in for Firebase Auth (a sign-in service, not served): [f] is the signed-in user, [e] the api that
// signs in, [a] the app, [i] the tenant.
package com.google.firebase.auth

import u3.f0_2
import w2.AuthApi

class FirebaseAuth private constructor(val a: r3.b_2) {
    @Volatile var f: f0_2? = null
    val e = AuthApi()
    val i: String? = null

    companion object {
        private val shared by lazy { FirebaseAuth(r3.b_2.c()) }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}
