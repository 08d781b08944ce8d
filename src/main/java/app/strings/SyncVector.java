/*
 * Vector subclass that declares its add, insert, remove and elementAt methods synchronized on the
 * vector itself; other inherited methods such as size are not overridden. Callers such as
 * KeyValueStore still call size and elementAt separately, so a loop over it is not one locked
 * step.
 */
package app.strings;

import java.util.Vector;

public final class SyncVector extends Vector {
    @Override
    public final synchronized void addElement(final Object o) {
        super.addElement(o);
    }

    @Override
    public final synchronized void insertElementAt(final Object o, final int n) {
        super.insertElementAt(o, n);
    }

    @Override
    public final synchronized boolean removeElement(final Object o) {
        return super.removeElement(o);
    }

    @Override
    public final synchronized void removeAllElements() {
        super.removeAllElements();
    }

    @Override
    public final synchronized void removeElementAt(final int n) {
        super.removeElementAt(n);
    }

    @Override
    public final synchronized Object elementAt(final int n) {
        return super.elementAt(n);
    }
}
