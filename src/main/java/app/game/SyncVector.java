/*
 * Vector whose add, insert, read and remove methods are overridden as final synchronized methods
 * that call straight through to Vector; all other members are inherited unchanged.
 */
package app.game;

import java.util.Vector;

public final class SyncVector extends Vector {
  public final synchronized void removeAllElements() {
    super.removeAllElements();
  }

  public final synchronized void insertElementAt(Object obj, int index) {
    super.insertElementAt(obj, index);
  }

  public final synchronized Object elementAt(int index) {
    return super.elementAt(index);
  }

  public final synchronized void removeElementAt(int index) {
    super.removeElementAt(index);
  }

  public final synchronized boolean removeElement(Object obj) {
    return super.removeElement(obj);
  }

  public final synchronized void addElement(Object obj) {
    super.addElement(obj);
  }
}
