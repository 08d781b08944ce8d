/*
 * Pairs an icon image with an expiry value in expiresAt.
 */
package app.strings2;

import javax.microedition.lcdui.Image;

public final class ItemIcon {
    /** Icon image. */
    public Image icon;
    
    public long expiresAt;
}
