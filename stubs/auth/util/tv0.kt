// Stand-in for Firebase Firestore's database info (not served).
package auth.util

class tv0(val a: Any, val b: Any?, val c: String, val d: Boolean)
