// Stand-in for Firebase Auth's api, requests and sign-in callback (a sign-in service, not served):
// anonymous sign-in makes a new user id, and the signed-in user becomes the current one.
package com.google.firebase.auth.internal

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.util.UUID

class SignInCallback(private val auth: FirebaseAuth) {
    fun onSignedIn(user: FirebaseUser) {
        auth.currentUser = user
    }
}

abstract class SignInRequest {
    var app: FirebaseApp? = null
    var callback: SignInCallback? = null

    abstract fun run(): AuthResult
}

class AnonymousSignInRequest(private val tenantId: String?) : SignInRequest() {
    override fun run(): AuthResult {
        val user = FirebaseUser(UUID.randomUUID().toString())
        callback?.onSignedIn(user)
        return AuthResult(user)
    }
}

class AuthApi {
    /**
     * Runs the request at once into a finished task; Firebase signs in over the network
     * asynchronously.
     */
    fun execute(request: SignInRequest): Task<AuthResult> = Tasks.forResult(request.run())
}
