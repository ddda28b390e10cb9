// Stand-in for Firebase Firestore's task wrapper (not served).
package g4

class p_2(task: Runnable) : Runnable by task
