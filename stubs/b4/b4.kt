// Stand-in for Firebase Firestore's core (not served; the game's server is not rebuilt): j_2 is the one
// in-memory document store of the process, with its query listeners; o_2 is the client over it.
package b4

import auth.util.tv0
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import d4.Doc
import d4.DocumentKey
import d4.DocumentSet
import java.util.concurrent.Executor

private fun fieldOf(data: Any, field: String): Any? = runCatching {
    data.javaClass.getMethod("get" + field.replaceFirstChar { it.uppercase() }).invoke(data)
}.getOrNull()

/** A filter on one field of a document. */
class l_2(private val field: String, private val operator: a_2, private val value: Any) {
    enum class a_2 { EQUAL, GREATER_THAN_OR_EQUAL }

    @Suppress("UNCHECKED_CAST")
    fun matches(data: Any): Boolean {
        val actual = fieldOf(data, field)
        return when (operator) {
            a_2.EQUAL -> actual == value
            a_2.GREATER_THAN_OR_EQUAL ->
                actual?.javaClass == value.javaClass && (actual as Comparable<Any>) >= value
        }
    }
}

/** The documents at [path] (a document, or the documents of a collection) that pass the filters. */
data class z_2(
    val path: d4.l_2,
    val filters: List<l_2> = emptyList(),
    val orderBy: String? = null,
    val limit: Int = Int.MAX_VALUE,
) {
    fun run(documents: Map<d4.l_2, Any>): List<Doc> {
        val isDocument = path.segments.size % 2 == 0
        return documents
            .filter { (key, data) ->
                (if (isDocument) key == path else key.parent() == path) && filters.all { it.matches(data) }
            }
            .map { Doc(DocumentKey(it.key), it.value) }
            .sortedWith(compareBy { document -> orderBy?.let { fieldOf(document.data, it) as Comparable<*>? } })
            .take(limit)
    }

    companion object {
        @JvmStatic
        fun a(path: d4.l_2) = z_2(path)
    }
}

data class ViewSnapshot(val b: DocumentSet)

object j_2 {
    class a_2 {
        var a = false
        var b = false
        var c = false
    }

    private val documents = LinkedHashMap<d4.l_2, Any>()
    private val listeners = ArrayList<a0_2>()

    /** Sets the document at [path], or deletes it when [data] is null, and tells the listeners. */
    @Synchronized
    fun write(path: d4.l_2, data: Any?) {
        if (data == null) documents.remove(path) else documents[path] = data
        listeners.forEach { it.onViewSnapshot(run(it.a)) }
    }

    @Synchronized
    fun run(query: z_2) = ViewSnapshot(DocumentSet(query.run(documents)))

    @Synchronized
    fun listen(listener: a0_2) {
        listeners.add(listener)
        listener.onViewSnapshot(run(listener.a))
    }

    @Synchronized
    fun stop(listener: a0_2) {
        listeners.remove(listener)
    }
}

/** Passes on each snapshot of [a] that differs from the last one. */
class a0_2(val a: z_2, options: j_2.a_2, private val listener: EventListener<ViewSnapshot>) {
    private var last: ViewSnapshot? = null

    fun onViewSnapshot(snapshot: ViewSnapshot) {
        if (snapshot != last) {
            last = snapshot
            listener.onEvent(snapshot, null)
        }
    }
}

/** Runs [listener] on [executor] until muted. */
class e_2<T>(private val executor: Executor, private val listener: EventListener<T>) : EventListener<T> {
    @Volatile private var muted = false

    override fun onEvent(value: T?, error: com.google.firebase.firestore.c_2?) {
        executor.execute { if (!muted) listener.onEvent(value, error) }
    }

    fun mute() {
        muted = true
    }
}

class u_2(
    private val client: o_2,
    private val listener: a0_2,
    private val asyncListener: e_2<*>,
) : z3.m_2 {
    override fun remove() {
        asyncListener.mute()
        client.stop(listener)
    }
}

class AsyncQueue {
    fun a(task: Runnable) = task.run()
}

class o_2(
    context: Any?,
    info: tv0,
    settings: FirebaseFirestore.Settings,
    auth: Any?,
    metadata: Any?,
    component: Any?,
) {
    val c = AsyncQueue()

    /** The client is never terminated. */
    fun b() {}

    fun c(mutations: List<e4.b_2>): Task<Void?> {
        mutations.forEach { j_2.write(it.a.k, null) }
        return Tasks.forResult(null)
    }

    fun listen(listener: a0_2) = j_2.listen(listener)

    fun stop(listener: a0_2) = j_2.stop(listener)
}
