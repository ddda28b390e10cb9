/*
 * Drains a sequence into an ArrayList in iteration order and returns ListHelpers.toReadOnlyList of
 * it. The sequence's iterator is requested once, so a one-shot sequence is used up.
 */
package util.sequences;

import collections.ListHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SequencesKt extends IteratorSequences {
  public static final <T> List<T> toList(Sequence<? extends T> sequence) {
    ArrayList<T> list = new ArrayList<>();
    Iterator<? extends T> iterator = sequence.iterator();
    while (iterator.hasNext()) {
      list.add(iterator.next());
    }
    return ListHelpers.toReadOnlyList(list);
  }
}
