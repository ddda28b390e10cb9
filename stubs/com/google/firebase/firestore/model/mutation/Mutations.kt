// Stand-in for Firebase Firestore's mutations (not served): DeleteMutation deletes a document;
// Precondition.NONE is "no precondition".
package com.google.firebase.firestore.model.mutation

import com.google.firebase.firestore.model.DocumentKey

class DeleteMutation(val key: DocumentKey, val precondition: Precondition)

class Precondition private constructor() {
    companion object {
        @JvmField val NONE = Precondition()
    }
}
