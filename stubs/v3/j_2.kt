// Stand-in for Firebase Firestore's client task (not served) that starts a query listener.
package v3

class j_2(private val client: b4.o_2, private val listener: b4.a0_2) : Runnable {
    override fun run() = client.listen(listener)
}
