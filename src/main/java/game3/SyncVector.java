/*
 * Vector whose add, insert, remove, clear and indexed read methods are overridden as synchronized
 * wrappers over the inherited versions. size and other members are not overridden, so a size check
 * and a later elementAt are separate locked steps.
 */
package game3;

import java.util.Vector;

/**
 * Vector with synchronized element access and modification.
 */
public final class SyncVector extends Vector {

    // Synchronized add methods
    @Override
    public final synchronized void addElement(Object o) {
        super.addElement(o);
    }

    @Override
    public final synchronized void insertElementAt(Object o, int index) {
        super.insertElementAt(o, index);
    }

    // Synchronized remove & query methods
    @Override
    public final synchronized boolean removeElement(Object o) {
        return super.removeElement(o);
    }

    @Override
    public final synchronized void removeAllElements() {
        super.removeAllElements();
    }

    @Override
    public final synchronized void removeElementAt(int index) {
        super.removeElementAt(index);
    }

    @Override
    public final synchronized Object elementAt(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0..size-1, as Vector does.
        return super.elementAt(index);
    }
}
