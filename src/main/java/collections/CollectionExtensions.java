/*
 * Declares a public class that has no members of its own.
 */
package collections;

public class CollectionExtensions {
}
