/*
 * Represents a coroutine context as a left-leaning chain. Each node holds one element plus
 * everything added before it on its left, ending in a plain element. Lookup walks from the newest
 * node down, and fold goes oldest first. plus folds each added element in, replacing any element
 * with the same key and keeping a ContinuationInterceptor in the outermost node. minusKey rebuilds
 * only the nodes above a removed element, and equals and hashCode ignore order.
 */
package m5

import java.io.Serializable
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

// Final class which represents combination of a context and one more element
class CombinedContext(
    @JvmField val left: CoroutineContext,
    @JvmField val element: Element
) : CoroutineContext, Serializable {
    override fun <E : Element> get(key: Key<E>): E? {
        // Walks the chain in a loop rather than recursing, checking the newest element first.
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The far end of the chain is a single element, whose own get answers the lookup.
                return next[key]
            }
        }
    }

    /**
     * Folds the left side first, so elements are visited oldest to newest.
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun plus(context: CoroutineContext): CoroutineContext{
        return if (context === EmptyCoroutineContext) this else
            context.fold<CoroutineContext>(this) { acc, element ->
                val removed = acc.minusKey(element.key)
                if (removed === EmptyCoroutineContext) element else {
                    // make sure interceptor is always last in the context (and thus is fast to get when present)
                    val interceptor = removed[ContinuationInterceptor]
                    // When an interceptor is present it is pulled out and re-added last, so get()
                    // finds it on the first step.
                    if (interceptor == null) CombinedContext(removed, element) else {
                        // E.g. [a, job, Default] plus CoroutineName b: minusKey drops a to leave
                        // [job, Default], Default is found as interceptor, left becomes job, and
                        // the result is [job, b, Default].
                        val left = removed.minusKey(ContinuationInterceptor)
                        if (left === EmptyCoroutineContext) CombinedContext(element, interceptor) else
                            CombinedContext(CombinedContext(left, element), interceptor)
                    }
                }
            }
    }

    override fun minusKey(key: Key<*>): CoroutineContext {
        // The first match from the newest end decides, and its left side becomes the whole result.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Returns this when nothing was removed, so callers can detect "unchanged" with ===.
            newLeft === left -> this
            // When the left side shrinks to nothing, the remaining element stands alone instead of
            // being wrapped.
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    // Number of elements in this context
    fun size(): Int {
        var cur = this
        // Starts at 2 because a CombinedContext always holds its own element plus at least one more
        // on its left.
        var size = 2
        while (true) {
            // E.g. [[a, job], Default]: size starts at 2, the left node [a, job] adds 1, and its
            // plain left a ends the walk at 3.
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing sizes first means the one-way lookup below is enough to prove equality.
        if (other !is CombinedContext || other.size() != size()) return false
        // every element of this context must be found in the other one
        var cur = this
        while (true) {
            if (other[cur.element.key] != cur.element) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                next as Element
                return other[next.key] == next
            }
        }
    }

    /**
     * This is a sum over all elements, so it does not depend on order, matching equals.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    /**
     * Joins the elements oldest first with commas inside brackets; e.g. elements x and y print as
     * [x, y].
     */
    override fun toString(): String = "[" + fold("") { acc, element ->
        if (acc.isEmpty()) element.toString() else "$acc, $element"
    } + "]"
}
