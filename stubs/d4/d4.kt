// Stand-in for Firebase Firestore's model (not served): paths, keys and documents of the in-memory store.
package d4

data class l_2(val segments: List<String>) {
    fun k(): String = segments.last()

    fun child(id: String) = l_2(segments + id)

    fun parent() = l_2(segments.dropLast(1))

    companion object {
        @JvmStatic
        fun v(path: String) = l_2(path.split('/'))
    }
}

data class DocumentKey(val k: l_2)

data class Doc(val key: DocumentKey, val data: Any)

data class DocumentSet(val k: List<Doc>) : Iterable<Doc> {
    fun size() = k.size

    override fun iterator() = k.iterator()
}
