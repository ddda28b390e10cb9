// Stand-in for the Firebase app (not served) and its component registry d.
package r3

import com.google.firebase.firestore.e_2

class b_2 private constructor() {
    val d = Components(mapOf(e_2::class.java to e_2(this)))

    /** The app is never deleted. */
    fun a() {}

    companion object {
        private val shared by lazy { b_2() }

        @JvmStatic
        fun c(): b_2 = shared
    }
}

class Components(private val registry: Map<Class<*>, Any>) {
    fun <T> a(type: Class<T>): T = type.cast(registry[type])
}
