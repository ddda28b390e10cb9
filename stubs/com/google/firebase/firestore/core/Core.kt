// Stand-in for Firebase Firestore's core (not served; the game's server is not rebuilt): MemoryStore is
// the one in-memory document store of the process, with its query listeners; FirestoreClient is the
// client over it.
package com.google.firebase.firestore.core

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.model.Document
import com.google.firebase.firestore.model.DocumentKey
import com.google.firebase.firestore.model.DocumentSet
import com.google.firebase.firestore.model.ResourcePath
import com.google.firebase.firestore.model.mutation.DeleteMutation
import com.google.firebase.firestore.util.AsyncQueue
import java.util.concurrent.Executor

private fun fieldOf(data: Any, field: String): Any? = runCatching {
    data.javaClass.getMethod("get" + field.replaceFirstChar { it.uppercase() }).invoke(data)
}.getOrNull()

/** A filter on one field of a document. */
class FieldFilter(private val field: String, private val operator: Operator, private val value: Any) {
    enum class Operator { EQUAL, GREATER_THAN_OR_EQUAL }

    @Suppress("UNCHECKED_CAST")
    fun matches(data: Any): Boolean {
        val actual = fieldOf(data, field)
        return when (operator) {
            Operator.EQUAL -> actual == value
            // Needs the same class here; Firestore compares integer and double values as numbers.
            Operator.GREATER_THAN_OR_EQUAL ->
                actual?.javaClass == value.javaClass && (actual as Comparable<Any>) >= value
        }
    }
}

/** The documents at [path] (a document, or the documents of a collection) that pass the filters. */
data class Query(
    val path: ResourcePath,
    val filters: List<FieldFilter> = emptyList(),
    val orderBy: String? = null,
    val limit: Int = Int.MAX_VALUE,
) {
    fun run(documents: Map<ResourcePath, Any>): List<Document> {
        val isDocument = path.segments.size % 2 == 0
        // Documents without the orderBy field are kept and sort first here; Firestore leaves them
        // out of an ordered query.
        return documents
            .filter { (key, data) ->
                (if (isDocument) key == path else key.popLast() == path) && filters.all { it.matches(data) }
            }
            .map { Document(DocumentKey(it.key), it.value) }
            .sortedWith(compareBy { document -> orderBy?.let { fieldOf(document.data, it) as Comparable<*>? } })
            .take(limit)
    }

    companion object {
        @JvmStatic
        fun atPath(path: ResourcePath) = Query(path)
    }
}

data class ViewSnapshot(val documents: DocumentSet)

/** Only the options of a listen are stood in for. */
class EventManager private constructor() {
    class ListenOptions {
        var includeDocumentMetadataChanges = false
        var includeQueryMetadataChanges = false
        var waitForSyncWhenOnline = false
    }
}

object MemoryStore {
    private val documents = LinkedHashMap<ResourcePath, Any>()
    private val listeners = ArrayList<QueryListener>()

    /** Sets the document at [path], or deletes it when [data] is null, and tells the listeners. */
    @Synchronized
    fun write(path: ResourcePath, data: Any?) {
        if (data == null) documents.remove(path) else documents[path] = data
        listeners.forEach { it.onViewSnapshot(run(it.query)) }
    }

    @Synchronized
    fun run(query: Query) = ViewSnapshot(DocumentSet(query.run(documents)))

    @Synchronized
    fun listen(listener: QueryListener) {
        listeners.add(listener)
        listener.onViewSnapshot(run(listener.query))
    }

    @Synchronized
    fun stop(listener: QueryListener) {
        listeners.remove(listener)
    }
}

/** Passes on each snapshot of [query] that differs from the last one. */
class QueryListener(
    val query: Query,
    options: EventManager.ListenOptions,
    private val listener: EventListener<ViewSnapshot>,
) {
    private var last: ViewSnapshot? = null

    /**
     * Options are ignored here, unlike Firestore, whose listener uses them to decide which
     * snapshots to pass on.
     */
    fun onViewSnapshot(snapshot: ViewSnapshot) {
        if (snapshot != last) {
            last = snapshot
            listener.onEvent(snapshot, null)
        }
    }
}

/** Runs [listener] on [executor] until muted. */
class AsyncEventListener<T>(private val executor: Executor, private val listener: EventListener<T>) : EventListener<T> {
    @Volatile private var muted = false

    override fun onEvent(value: T?, error: FirebaseFirestoreException?) {
        executor.execute { if (!muted) listener.onEvent(value, error) }
    }

    fun mute() {
        muted = true
    }
}

class ListenerRegistrationImpl(
    private val client: FirestoreClient,
    private val listener: QueryListener,
    private val asyncListener: AsyncEventListener<*>,
) : ListenerRegistration {
    override fun remove() {
        asyncListener.mute()
        client.stopListening(listener)
    }
}

/** Starts [listener] on [client]. */
class ListenTask(private val client: FirestoreClient, private val listener: QueryListener) : Runnable {
    override fun run() = client.listen(listener)
}

class DatabaseInfo(val databaseId: Any, val persistenceKey: Any?, val host: String, val sslEnabled: Boolean)

class FirestoreClient(
    context: Any?,
    databaseInfo: DatabaseInfo,
    settings: FirebaseFirestore.Settings,
    authProvider: Any?,
    metadataProvider: Any?,
    instanceRegistry: Any?,
) {
    val asyncQueue = AsyncQueue()

    /** The client is never terminated. */
    fun verifyNotTerminated() {}

    /**
     * Takes delete mutations only here; Firestore's client writes any mutation.
     */
    fun write(mutations: List<DeleteMutation>): Task<Void?> {
        mutations.forEach { MemoryStore.write(it.key.path, null) }
        return Tasks.forResult(null)
    }

    fun listen(listener: QueryListener) = MemoryStore.listen(listener)

    fun stopListening(listener: QueryListener) = MemoryStore.stop(listener)
}
