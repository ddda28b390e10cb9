// Stand-in for Firebase Firestore's mutations (not served): b_2 deletes a document; j_2.c is "no precondition".
package e4

import d4.DocumentKey

class b_2(val a: DocumentKey, val b: j_2)

class j_2 private constructor() {
    companion object {
        val c = j_2()
    }
}
