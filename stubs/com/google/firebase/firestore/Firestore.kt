// Stand-in for Firebase Firestore (not served): snapshots, the component, queries and references over the
// in-memory store b4.j_2.
package com.google.firebase.firestore

import b4.j_2
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import d4.Doc
import d4.DocumentKey

/** A document as it stands; [b] is its key and there is no data when it is gone. */
class b_2(val b: DocumentKey, private val document: Doc?) {
    fun <T> b(type: Class<T>): T? = document?.let { type.cast(it.data) }
}

class c_2(message: String) : Exception(message)

/** Hands out one FirebaseFirestore a database, kept in [a]. */
class e_2(val b: r3.b_2) {
    val a = HashMap<String, FirebaseFirestore>()
    val c: Any? = null
    val d: Any? = null
    val e: Any? = null
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: c_2?)
}

open class f_2(protected val query: b4.z_2, protected val firestore: FirebaseFirestore) {
    enum class a_2 { ASCENDING }

    fun h(field: z3.h_2, operator: b4.l_2.a_2, value: Any): f_2 =
        f_2(query.copy(filters = query.filters + b4.l_2(field.a, operator, value)), firestore)

    fun c(field: String, direction: a_2): f_2 = f_2(query.copy(orderBy = field), firestore)

    fun b(limit: Long): f_2 = f_2(query.copy(limit = limit.toInt()), firestore)

    fun a(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(j_2.run(query)))
}

class QuerySnapshot(val l: b4.ViewSnapshot) {
    fun q(document: Doc): b_2 = b_2(document.key, document)
}

class DocumentReference(val a: DocumentKey, val b: FirebaseFirestore) {
    fun a(): String = a.k.k()

    fun b(data: Any, options: z3.r_2): Task<Void?> {
        j_2.write(a.k, data)
        return Tasks.forResult(null)
    }
}
