// Stand-in for Firebase Auth's sign-in callback (not served): the signed-in user becomes the current one.
package s3

import com.google.firebase.auth.FirebaseAuth
import u3.f0_2

class p0_2(private val auth: FirebaseAuth) {
    fun a(user: f0_2) {
        auth.f = user
    }
}
