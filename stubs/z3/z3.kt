// Stand-in for Firebase Firestore's public types (not served): collection, document listener, field
// path, listener registration, server timestamp and set options.
package z3

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.b_2
import d4.DocumentKey
import java.util.UUID

class c_2(private val path: d4.l_2, firestore: FirebaseFirestore) : com.google.firebase.firestore.f_2(b4.z_2.a(path), firestore) {
    /** Adds [data] as a new document. */
    fun i(data: Any): Task<DocumentReference> {
        val document = j(UUID.randomUUID().toString())
        document.b(data, r_2.d)
        return Tasks.forResult(document)
    }

    fun j(id: String) = DocumentReference(DocumentKey(path.child(id)), firestore)
}

/** Turns the snapshots of a document query into snapshots of [document]. */
class e_2(private val document: DocumentReference, private val listener: EventListener<b_2>) : EventListener<b4.ViewSnapshot> {
    override fun onEvent(value: b4.ViewSnapshot?, error: com.google.firebase.firestore.c_2?) {
        listener.onEvent(value?.let { b_2(document.a, it.b.k.firstOrNull()) }, error)
    }
}

class h_2(val a: String) {
    companion object {
        @JvmStatic
        fun a(field: String) = h_2(field)
    }
}

interface m_2 {
    fun remove()
}

/** Marks a field that the server fills in with its time. */
annotation class q_2

class r_2 private constructor() {
    companion object {
        val d = r_2()
    }
}
