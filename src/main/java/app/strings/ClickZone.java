/*
 * Checks whether a stored point lies inside the current view, with 30 extra units allowed below
 * it. The constructor keeps the last actor with typeId 202 in a static field shared by every
 * instance, and while that actor has status 8, no point passes the test.
 */
package app.strings;

public final class ClickZone {
    public int x;     
    public int y;
    public static Actor2 sleepItem;
    public byte state ;
    public int timer ;
    public int extraCount;

    
    public ClickZone(int x, int y) {
    	this.state = 0;
    	this.timer = 0;
        this.x = x;
        this.y = y;
        for (int i = 0; i < GameWorld.actors.size(); i++) {
    		Actor2 actor = (Actor2) GameWorld.actors.elementAt(i);
    		if( actor.typeId == 202)
    			sleepItem = actor;
    		
    	}
    }
    public final boolean isInSleepZone() {
		if (this.x < GameWorld.viewLeft) return false;
		if (this.x > GameWorld.viewLeft + GameWorld.viewWidth) return false;
		if (this.y < GameWorld.viewTop) return false;
		if (this.y > GameWorld.viewTop + GameWorld.viewHeight + 30) return false;
		if (sleepItem != null && sleepItem.status == 8) return false;
		return true;
    }
}
