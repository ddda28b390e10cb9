/*
 * Wraps lists in read-only views; later changes to the source list still show through.
 */
package collections;

import java.util.Collections;
import java.util.List;

public final class ListHelpers {
  public static <T> List<T> toReadOnlyList(List<T> list) {
    return Collections.unmodifiableList(list);
  }
}
