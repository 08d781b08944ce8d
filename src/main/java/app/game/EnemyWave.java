/*
 * Screen-space particle effect. The constructor scatters count Enemy records around the camera,
 * update moves them each frame and recycles those that leave the view, and render draws them from
 * one of two shared sprite sheets. Type 1 forces count to 10, moves items down 1 px and sideways
 * by their speed, animates frames and spawns an Explosion on recycle. Type 3 drifts items
 * diagonally at a speed set by kind and wraps them sideways with a camera-based parallax.
 * Positions are kept in tenths of a pixel, and other types are neither moved nor drawn.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class EnemyWave extends WorldEffect {

    private int count = 0;
    private byte type = 0;
    private static String imageNameA;
    private static String imageNameB;
    private static SpriteSheet enemySprite;
    private static Image enemyImage;
    private static SpriteSheet bulletSprite;
    private static Image bulletImage;
    private SyncVector items = new SyncVector();

    static {
        initStrings();
        new ListScroller();
        enemyImage = GameCanvas.loadImage(imageNameA);
        bulletImage = GameCanvas.loadImage(imageNameB);
    }

    public EnemyWave(byte type, boolean isWave, int count) {
        this.type = type;
        this.count = count;
        switch (type) {
            case 1:
                // Assigning the parameter as well as the field makes the loop below create exactly
                // 10 items.
                this.count = count = 10;
                if (bulletSprite == null) {
                    bulletSprite = new SpriteSheet(bulletImage, 16, 10);
                }
                break;
            case 3:
                if (enemySprite == null) {
                    enemySprite = new SpriteSheet(enemyImage, 5, 5);
                }
                break;
        }
        for (int i = 0; i < count; ++i) {
            // x is a random multiple of 5 px from 20 px left of the camera to 20 px past the right
            // edge, and y a multiple of 5 px across one screen height from 20 px above the camera;
            // both are then scaled by 10.
            final Enemy e = new Enemy((Display2.cameraX - 20 + MathUtil.randomInt((GameCanvas.screenWidth + 40) / 5) * 5) * 10, (Display2.cameraY - 20 + MathUtil.randomInt(GameCanvas.screenHeight / 5) * 5) * 10);
            if (type == 3) {
                e.kind = MathUtil.randomInt(3);
            } else {
                e.kind = MathUtil.randomInt(4);
            }
            // frameLimit is 16, 20 or 24, and frame starts at a random phase so the items do not
            // animate in step.
            e.frameLimit = 16 + (MathUtil.randomInt(3) << 2);
            e.speed = MathUtil.randomRange(-1, 1);
            e.frame = MathUtil.randomInt(e.frameLimit);
            this.items.addElement(e);
        }
    }

    private void respawn(final Enemy enemy) {
        enemy.x = (Display2.cameraX - 20 + MathUtil.randomInt((GameCanvas.screenWidth + 40) / 5) * 5) * 10;
        // A recycled item's y starts screenCenterY above the camera instead of 20 px, so it
        // re-enters from higher up.
        enemy.y = (Display2.cameraY - GameCanvas.screenCenterY + MathUtil.randomInt(GameCanvas.screenHeight / 5) * 5) * 10;
        if (this.type == 3) {
            enemy.kind = MathUtil.randomInt(3);
        } else {
            enemy.kind = MathUtil.randomInt(4);
        }
    }

    @Override
    public final void update() {
        switch (this.type) {
            case 3:
                for (int i = 0; i < this.count; ++i) {
                    final Enemy e = (Enemy) this.items.elementAt(i);
                    // Each frame an item of kind k moves (k+1)*5 tenths down and 2*(k+1) tenths
                    // right, since + binds before <<; for example, kind 2 moves 1.5 px down and
                    // 0.6 px right.
                    e.y += (e.kind + 1) * 5;
                    e.x += e.kind + 1 << 1;
                    // Lower kinds recycle higher: an item respawns once it passes camera top +
                    // screenHeight - (3-k)*30, so kind 0 goes 90 px above the bottom edge.
                    if (e.y / 10 > Display2.cameraY + GameCanvas.screenHeight - (3 - e.kind) * 30) {
                        this.respawn(e);
                    }
                    // Parallax offset: kind 0 shifts by cameraX*40/120 (a third), kind 1 by a
                    // sixth and kind 2 not at all.
                    final int worldOffset = Display2.cameraX * (2 - e.kind) * 20 / 120;
                    // An item more than 10 px outside either edge is wrapped by screenWidth + 20
                    // px to the other side.
                    if (e.x / 10 + worldOffset < Display2.cameraX - 10) {
                        e.x += (GameCanvas.screenWidth + 20) * 10;
                    }
                    if (e.x / 10 + worldOffset > Display2.cameraX + GameCanvas.screenWidth + 10) {
                        e.x -= (GameCanvas.screenWidth + 20) * 10;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < this.count; ++i) {
                    final Enemy e = (Enemy) this.items.elementAt(i);
                    e.y += 10;
                    e.x += e.speed * 10;
                    if (++e.frame >= e.frameLimit) {
                        e.frame = 0;
                    }
                    // A type 1 item recycles when it falls past its kind's limit or drifts more
                    // than half a screen beyond either side.
                    if (e.y / 10 > Display2.cameraY + GameCanvas.screenHeight - (3 - e.kind) * 40 || e.x / 10 < Display2.cameraX - GameCanvas.screenCenterX || e.x / 10 > Display2.cameraX + GameCanvas.screenWidth + GameCanvas.screenCenterX) {
                        // An explosion is raised only when the item is more than 24 px down; gx
                        // and gy add the camera position to the item's pixel coordinates.
                        if (e.y / 10 > 24) {
                            final int gx = e.x / 10 + Display2.cameraX;
                            final int gy = e.y / 10 + Display2.cameraY;
                            final Enemy enemy;
                            (enemy = new Enemy(gx, gy)).frameLimit = 200;
                            MathUtil.randomInt(4);
                            new Explosion(this, enemy, gx, gy);
                        }
                        this.respawn(e);
                    }
                }
                break;
        }
    }

    @Override
    public final void render(final ScaledGraphics graphics) {
        // Undoing the current translation makes drawing use screen coordinates, and the clip
        // reaches 200 px above the top so items spawned above still draw.
        graphics.translate(-graphics.getOriginX(), -graphics.getOriginY());
        graphics.setClip(0, -200, GameCanvas.screenWidth, 200 + GameCanvas.screenHeight);
        switch (this.type) {
            case 1:
                for (int i = 0; i < this.count; ++i) {
                    final Enemy e = (Enemy) this.items.elementAt(i);
                    // The frame index is frame / (frameLimit/4), which runs 0 to 3; for example,
                    // frameLimit 20 and frame 13 give 2.
                    bulletSprite.drawFrame(e.frame / (e.frameLimit / 4), e.x / 10 - Display2.cameraX, e.y / 10 - Display2.cameraY, 0, 3, graphics);
                }
                break;
            case 3:
                for (int i = 0; i < this.count; ++i) {
                    final Enemy e = (Enemy) this.items.elementAt(i);
                    // Kind 0 items are moved in update but never drawn.
                    if (e.kind > 0) {
                        Display2.refreshView();
                        if (ListScroller.instance == null) {
                            ListScroller.instance = new ListScroller();
                        }
                        // This offset uses ListScroller.instance.currentX, created on demand,
                        // where update uses cameraX.
                        final int worldOffset = ListScroller.instance.currentX * (2 - e.kind) * 20 / 120 - Display2.cameraX;
                        enemySprite.drawFrame(e.kind, worldOffset + e.x / 10, e.y / 10 - Display2.cameraY, 2, 0, graphics);
                    }
                }
                break;
        }
    }

    private static void initStrings() {
        imageNameA = decodeString(new byte[]{});
        imageNameB = decodeString(new byte[]{});
    }

    // Decodes an encoded string; the last two bytes hold a checksum of the result.
    private static String decodeString(final byte[] data) {
        final int length = data.length - 2;
        final byte[] result = new byte[length];
        final byte[] key = {};
        for (int i = 0; i < length; ++i) {
            result[i] = (byte) ((((data[i] & 0xFF) ^ (i * 13 & 0xFF)) ^ (key[i * 7 + 3 & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        // The checksum multiplies by 31 per decoded byte, keeps 16 bits, and is compared with the
        // last two input bytes read high byte first.
        int checksum = 0;
        for (int i = 0; i < length; ++i) {
            checksum = (checksum * 31 + (result[i] & 0xFF) & 0xFFFF);
        }
        if (checksum != ((data[length] & 0xFF) << 8 | (data[length + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(result, 0, length, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }
}
