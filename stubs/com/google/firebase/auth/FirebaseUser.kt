// Stand-in for Firebase Auth's user and sign-in result (a sign-in service, not served).
package com.google.firebase.auth

class FirebaseUser(val uid: String) {
    /** Whether the user was made by this sign-in. */
    var isNewUser = true

    /** Every user of this stand-in signs in anonymously. */
    val isAnonymous: Boolean
        get() = true
}

class AuthResult(val user: FirebaseUser)
