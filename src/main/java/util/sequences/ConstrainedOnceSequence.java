/*
 * Guards a source sequence with an atomic reference that the first iterator() call empties.
 */
package util.sequences;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lets its source be iterated once: a second iterator() throws.
 */
public final class ConstrainedOnceSequence<T> implements Sequence<T> {
  private final AtomicReference<Sequence<T>> source;

  public ConstrainedOnceSequence(Sequence<T> source) {
    this.source = new AtomicReference<>(source);
  }

  @Override
  public Iterator<T> iterator() {
    // getAndSet makes the claim atomic, so of two racing callers exactly one gets the source and
    // the other throws.
    Sequence<T> sequence = source.getAndSet(null);
    if (sequence == null) {
      throw new IllegalStateException("This sequence can be consumed only once.");
    }
    return sequence.iterator();
  }
}
