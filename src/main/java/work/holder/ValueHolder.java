/*
 * Holds one Delegate reference, set at construction and publicly readable.
 */
package work.holder;

import delegates.Delegate;

public class ValueHolder{
    public final Delegate delegate;

    public ValueHolder(final Delegate delegate) {
        this.delegate = delegate;
    }
}
