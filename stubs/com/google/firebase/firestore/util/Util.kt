// Stand-in for Firebase Firestore's executors, async queue and task helpers (not served):
// DEFAULT_CALLBACK_EXECUTOR runs on the main looper, DIRECT_EXECUTOR at once; VOID_ERROR_TRANSFORMER
// passes a failure on and drops the result; the queue runs its tasks at once.
package com.google.firebase.firestore.util

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Continuation
import java.util.concurrent.Executor

object Executors {
    @JvmField val DEFAULT_CALLBACK_EXECUTOR = Executor { Handler(Looper.getMainLooper()).post(it) }
    @JvmField val DIRECT_EXECUTOR = Executor { it.run() }
}

object Util {
    @JvmField val VOID_ERROR_TRANSFORMER = Continuation<Void?, Void?> {
        it.result
        null
    }
}

class AsyncQueue {
    /** A task handed to the queue. */
    class QueuedTask(task: Runnable) : Runnable by task

    /**
     * Runs the task at once on the caller's thread, unlike Firestore's queue, which runs it later
     * on its own thread.
     */
    fun enqueueAndForget(task: Runnable) = task.run()
}
