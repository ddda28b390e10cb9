// Stand-in for Firebase Firestore's model (not served): paths, keys and documents of the in-memory store.
package com.google.firebase.firestore.model

data class ResourcePath(val segments: List<String>) {
    fun lastSegment(): String = segments.last()

    fun append(id: String) = ResourcePath(segments + id)

    fun popLast() = ResourcePath(segments.dropLast(1))

    companion object {
        // Keeps empty segments from stray slashes, unlike Firestore, which drops them or rejects
        // "//".
        @JvmStatic
        fun fromString(path: String) = ResourcePath(path.split('/'))
    }
}

data class DocumentKey(val path: ResourcePath)

data class Document(val key: DocumentKey, val data: Any)

/** The documents of a snapshot, in query order. */
data class DocumentSet(val sortedDocuments: List<Document>) : Iterable<Document> {
    fun size() = sortedDocuments.size

    override fun iterator() = sortedDocuments.iterator()
}
