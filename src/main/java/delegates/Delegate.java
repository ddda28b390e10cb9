/*
 * Declares an empty marker interface with no methods to implement.
 */
package delegates;

public interface Delegate {
}
