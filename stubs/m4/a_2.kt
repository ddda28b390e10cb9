// Stand-in for the Firebase entry point (not served) through which FirebaseAuth is reached.
package m4

class a_2 private constructor() {
    companion object {
        val a = a_2()
    }
}
