// Stand-in for the firebase-auth internal (not served) that finds the separators of a token.
package e

class r_2(private val matcher: w2.w8) {
    fun a(s: CharSequence): List<Int> = s.indices.filter { matcher.a(s[it]) }
}
