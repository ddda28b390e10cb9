/*
 * Adapts a raw Sequence to Iterable for for-each loops; each iterator() call is forwarded to the
 * source.
 */
package util.sequences;

import java.util.Iterator;

public final class SequenceIterable implements Iterable<Object> {
  public final Sequence source;

  public SequenceIterable(Sequence source) {
    this.source = source;
  }

  @Override
  public Iterator<Object> iterator() {
    return source.iterator();
  }
}
