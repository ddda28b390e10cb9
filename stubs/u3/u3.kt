// Stand-in for Firebase Auth's user and sign-in result (a sign-in service, not served).
package u3

class f0_2(private val uid: String) {
    /** Whether the user was made by this sign-in. */
    var t = true

    /** Every user of this stand-in signs in anonymously. */
    fun i(): Boolean = true

    fun h(): String = uid
}

class a0_2(val a: f0_2)
