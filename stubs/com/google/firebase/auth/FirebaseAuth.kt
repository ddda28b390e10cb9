// Stand-in for Firebase Auth (a sign-in service, not served): [currentUser] is the signed-in user, [api]
// the api that signs in.
package com.google.firebase.auth

import com.google.firebase.FirebaseApp
import com.google.firebase.auth.internal.AuthApi

class FirebaseAuth private constructor(val app: FirebaseApp) {
    /**
     * Writable here, unlike Firebase, where only signOut clears it.
     */
    @Volatile var currentUser: FirebaseUser? = null
    val api = AuthApi()
    val tenantId: String? = null

    companion object {
        private val shared by lazy { FirebaseAuth(FirebaseApp.getInstance()) }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}
