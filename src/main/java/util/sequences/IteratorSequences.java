package util.sequences;

import collections.CollectionExtensions;

import java.util.Iterator;

public class IteratorSequences extends CollectionExtensions {
  /**
   * Every iterator() call returns the same iterator, so elements are consumed once, by the first
   * traversal.
   */
  public static final <T> Sequence<T> asSequence(Iterator<? extends T> itr) {
    Sequence<T> sequence = new Sequence<T>() {
      @Override
      @SuppressWarnings("unchecked")
      public Iterator<T> iterator() {
        return (Iterator<T>) itr;
      }
    };
    // Wrap the sequence in its constrain-once form unless it already is one.
    return !(sequence instanceof ConstrainedOnceSequence) ? new ConstrainedOnceSequence<>(sequence) : sequence;
  }
}
