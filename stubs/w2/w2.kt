// Stand-in for Firebase Auth's api and requests (a sign-in service, not served): anonymous sign-in makes a
// new user id.
package w2

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import u3.a0_2
import u3.f0_2

abstract class hd {
    protected var app: r3.b_2? = null
    protected var callback: s3.p0_2? = null

    fun e(app: r3.b_2) {
        this.app = app
    }

    fun c(callback: s3.p0_2) {
        this.callback = callback
    }

    abstract fun run(): a0_2
}

class yb(private val tenantId: String?) : hd() {
    override fun run(): a0_2 {
        val user = f0_2(UUID.randomUUID().toString())
        callback?.a(user)
        return a0_2(user)
    }
}

class AuthApi {
    fun a(request: hd): Task<a0_2> = Tasks.forResult(request.run())
}
