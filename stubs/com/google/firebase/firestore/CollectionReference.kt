// Stand-in for Firebase Firestore's public types (not served): collection, document listener, field
// path, listener registration, server timestamp and set options.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.core.ViewSnapshot
import com.google.firebase.firestore.model.DocumentKey
import com.google.firebase.firestore.model.ResourcePath
import java.util.UUID

class CollectionReference(private val path: ResourcePath, firestore: FirebaseFirestore) :
    Query(com.google.firebase.firestore.core.Query.atPath(path), firestore) {
    /** Adds [data] as a new document. */
    fun add(data: Any): Task<DocumentReference> {
        // Writes at once under a UUID id; Firestore's generated ids are 20 characters.
        val document = document(UUID.randomUUID().toString())
        document.set(data, SetOptions.OVERWRITE)
        return Tasks.forResult(document)
    }

    fun document(id: String) = DocumentReference(DocumentKey(path.append(id)), firestore)
}

/** Turns the snapshots of a document query into snapshots of [document]. */
class DocumentSnapshotListener(
    private val document: DocumentReference,
    private val listener: EventListener<DocumentSnapshot>,
) : EventListener<ViewSnapshot> {
    override fun onEvent(value: ViewSnapshot?, error: FirebaseFirestoreException?) {
        listener.onEvent(value?.let { DocumentSnapshot(document.key, it.documents.sortedDocuments.firstOrNull()) }, error)
    }
}

class FieldPath(val name: String) {
    companion object {
        /**
         * Takes one name here; Firestore's of() takes several segments.
         */
        @JvmStatic
        fun of(name: String) = FieldPath(name)
    }
}

interface ListenerRegistration {
    fun remove()
}

/** Marks a field that the server fills in with its time. */
annotation class ServerTimestamp

class SetOptions private constructor() {
    companion object {
        @JvmField val OVERWRITE = SetOptions()
    }
}
