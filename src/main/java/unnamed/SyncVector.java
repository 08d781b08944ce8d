/*
 * Vector subclass that re-declares six element methods as synchronized on the vector, each
 * delegating to Vector. Other inherited methods, such as size, stay as Vector defines them, so a
 * size check followed by elementAt is not one atomic step.
 */
package unnamed;

import java.util.Vector;

/** Vector whose element operations are synchronized. */
public final class SyncVector extends Vector {
    @Override
    public final synchronized void addElement(Object e) {
        super.addElement(e);
    }

    @Override
    public final synchronized void insertElementAt(Object obj, int index) {
        super.insertElementAt(obj, index);
    }

    @Override
    public final synchronized boolean removeElement(Object obj) {
        return super.removeElement(obj);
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
        return super.elementAt(index);
    }
}
