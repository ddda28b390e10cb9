// Stand-in for the Firebase app (not served) and its component registry.
package com.google.firebase

import com.google.firebase.firestore.FirestoreMultiDbComponent

class FirebaseApp private constructor() {
    val components = ComponentRegistry(mapOf(FirestoreMultiDbComponent::class.java to FirestoreMultiDbComponent(this)))

    /** The app is never deleted. */
    fun checkNotDeleted() {}

    companion object {
        private val shared by lazy { FirebaseApp() }

        /**
         * Made lazily here; Firebase throws when never initialized.
         */
        @JvmStatic
        fun getInstance(): FirebaseApp = shared
    }
}

class ComponentRegistry(private val registry: Map<Class<*>, Any>) {
    fun <T> get(type: Class<T>): T = type.cast(registry[type])
}
