/*
 * Abstract base whose constructor takes an int and ignores it.
 */
package work.core;

public abstract class AbstractCounter {

    public AbstractCounter(int i) {
    }

}
