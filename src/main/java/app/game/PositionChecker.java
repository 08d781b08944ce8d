package app.game;

/**
 * Holds a point and checks it against GameState2's current view. The constructor scans
 * GameState2.objects and stores the last target with template 202 in a static field, so every
 * instance shares whichever was found most recently, and if none matches the field keeps its
 * earlier value. Bounds are inclusive, e.g. with viewX 100 and viewWidth 200, x from 100 to 300
 * passes.
 */
public final class PositionChecker {
    public byte state;
    public int index = 0;
    public int posY;
    public static Target guardObject;
    public int posX;
    public int range;

    public PositionChecker(int x, int y) {
        state = 0;
        posX = x;
        posY = y;
        for (int i = 0; i < GameState2.objects.size(); ++i) {
            Target target = (Target) GameState2.objects.elementAt(i);
            if (target.templateId == 202) {
                guardObject = target;
            }
        }
    }

    // Inside the view area (with 30 extra rows below) and the guard object is not in status 8
    public final boolean isInArea() {
        if (posX < GameState2.viewX) {
            return false;
        }
        if (posX > GameState2.viewX + GameState2.viewWidth) {
            return false;
        }
        if (posY < GameState2.viewY) {
            return false;
        }
        if (posY > GameState2.viewY + GameState2.viewHeight + 30) {
            return false;
        }
        if (guardObject != null && guardObject.status == 8) {
            return false;
        }
        return true;
    }
}
