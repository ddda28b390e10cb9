// Stand-in for Firebase Firestore's executors and task helpers (not served): h_2.a runs on the main
// looper, h_2.b at once; m_2.c passes a failure on and drops the result.
package h4

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Continuation
import java.util.concurrent.Executor

object h_2 {
    val a = Executor { Handler(Looper.getMainLooper()).post(it) }
    val b = Executor { it.run() }
}

object m_2 {
    val c = Continuation<Void?, Void?> {
        it.result
        null
    }
}
