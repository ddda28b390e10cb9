// Stand-in for the firebase-auth internal (not served) that splits a token into its segments.
package k

class x_2(private val separators: e.r_2) {
    fun p(s: CharSequence): List<String> {
        val parts = ArrayList<String>()
        var start = 0
        for (i in separators.a(s)) {
            parts.add(s.substring(start, i))
            start = i + 1
        }
        parts.add(s.substring(start))
        return parts
    }
}
