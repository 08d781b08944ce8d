/*
 * Carries one frame's scroll outcome; selectedIndex -1 means nothing chosen.
 */
package app.game;

public final class ScrollResult {
    public int selectedIndex;
    public boolean tapped;
    public boolean dragging;

    public ScrollResult() {
        this.selectedIndex = -1;
        this.tapped = false;
    }
}
