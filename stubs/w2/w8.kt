// Stand-in for the firebase-auth internal (not served) that matches the token's segment separator '.'.
package w2

class w8 {
    fun a(c: Char): Boolean = c == '.'
}
