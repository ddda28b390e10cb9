// Stand-in for Firebase Firestore (not served): snapshots, the component, queries and references over the
// in-memory store MemoryStore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.core.FieldFilter
import com.google.firebase.firestore.core.MemoryStore
import com.google.firebase.firestore.core.ViewSnapshot
import com.google.firebase.firestore.model.Document
import com.google.firebase.firestore.model.DocumentKey

/** A document as it stands; there is no data when it is gone. */
class DocumentSnapshot(val key: DocumentKey, private val document: Document?) {
    /**
     * Casts the stored object itself; Firestore builds a new instance from the document's fields.
     */
    fun <T> toObject(type: Class<T>): T? = document?.let { type.cast(it.data) }
}

class FirebaseFirestoreException(message: String) : Exception(message)

/** Hands out one FirebaseFirestore a database, kept in [instances]. */
class FirestoreMultiDbComponent(val app: FirebaseApp) {
    val instances = HashMap<String, FirebaseFirestore>()
    val context: Any? = null
    val authProvider: Any? = null
    val metadataProvider: Any? = null
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

open class Query(
    protected val query: com.google.firebase.firestore.core.Query,
    protected val firestore: FirebaseFirestore,
) {
    enum class Direction { ASCENDING }

    fun where(field: FieldPath, operator: FieldFilter.Operator, value: Any): Query =
        Query(query.copy(filters = query.filters + FieldFilter(field.name, operator, value)), firestore)

    fun orderBy(field: String, direction: Direction): Query = Query(query.copy(orderBy = field), firestore)

    fun limit(limit: Long): Query = Query(query.copy(limit = limit.toInt()), firestore)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(MemoryStore.run(query)))
}

class QuerySnapshot(val snapshot: ViewSnapshot) {
    fun convertDocument(document: Document): DocumentSnapshot = DocumentSnapshot(document.key, document)
}

class DocumentReference(val key: DocumentKey, val firestore: FirebaseFirestore) {
    val id: String
        get() = key.path.lastSegment()

    /**
     * Ignores options and writes at once; Firestore can merge fields and completes later.
     */
    fun set(data: Any, options: SetOptions): Task<Void?> {
        MemoryStore.write(key.path, data)
        return Tasks.forResult(null)
    }
}
