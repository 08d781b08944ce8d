package app.strings2;

import javax.microedition.lcdui.Image;

/**
 * Multi-mode particle effects system.
 * <p>
 * Pool of particles that spawn and animate around the viewport.
 * Mode is set at construction via the private {@code mode} field:
 * <ul>
 *   <li>1 - falling particles with horizontal sway; a particle leaving the area may spawn a {@link ParticleSplash}</li>
 *   <li>3 - drifting particles with parallax scrolling</li>
 * </ul>
 * In any other mode the particles are spawned but neither moved nor drawn.
 * Once spawned, an emitter runs autonomously in its {@link #update()}.
 * </p>
 */
public final class ParticleEmitter extends Entity {

    private static String shipPath;
    private static String trailPath;
    private static Image shipImage;
    private static Image trailImage;

    private byte mode = 0;
    private int count = 0;
    private ItemList particles = new ItemList();

    // Mode 3: drifting particle frames
    private static ImageStrip shipAnim;

    // Mode 1: animated falling particles
    private static ImageStrip trailAnim;
    
    /**
     * Creates a particle emitter with the specified mode and count.
     *
     * @param mode       particle mode: 1 = falling, 3 = drifting
     * @param unusedFlag unused
     * @param count      number of particles to update and draw
     */
    public ParticleEmitter(byte mode, boolean unusedFlag, int count) {
        this.mode = mode;
        this.count = count;

        switch (mode) {
        case 3:
            if (shipAnim == null) shipAnim = new ImageStrip(shipImage, 5, 5);
            break;
        case 1:
            // mode 1 always spawns 10 particles
            this.count = count = 10;
            if (trailAnim == null) trailAnim = new ImageStrip(trailImage, 16, 10);
            break;
        }

        // Spawn particles in viewport
        for (int i = 0; i < count; i++) {
            TouchSample p = new TouchSample(
                (GameOverlay.viewX - 20 + MathUtil.randomInt((Actions.screenWidth+(20<<1))/5)*5) * 10,
                (GameOverlay.viewY - 20 + MathUtil.randomInt(Actions.screenHeight/5)*5) * 10);
            if (mode == 3) {
                p.layer = MathUtil.randomInt(3); // speed variant 0-2
            } else {
                p.layer = MathUtil.randomInt(4);
            }
            p.frameCycle = 16 + (MathUtil.randomInt(3) << 2);
            p.driftX = MathUtil.randomRange(-1, 1);
            p.frame = MathUtil.randomInt(p.frameCycle);
            particles.addElement(p);
        }
    }

    /** Resets a particle to a new random position after it exits bounds. */
    private void resetParticle(TouchSample p) {
        p.x = (GameOverlay.viewX - 20 + MathUtil.randomInt((Actions.screenWidth+(20<<1))/5)*5) * 10;
        p.y = (GameOverlay.viewY - Actions.halfHeight + MathUtil.randomInt(Actions.screenHeight/5)*5) * 10;
        if (mode == 3) {
            p.layer = MathUtil.randomInt(3);
        } else {
            p.layer = MathUtil.randomInt(4);
        }
    }

    /**
     * Advances all particles. Behavior depends on mode:
     * falling particles, or drifting particles.
     * Exiting bounds triggers {@link #resetParticle}.
     */
    @Override
    public final void update() {
        switch(mode) {
        case 3:
            for (int j = 0; j < count; j++) {
                TouchSample p = (TouchSample) particles.elementAt(j);

                // Diagonal drift (fixed-point, /10 for position)
                p.y += (p.layer + 1) * 5;
                p.x += (p.layer + 1) << 1;

                // Reset if past visible bounds (y-axis)
                if (p.y/10 > GameOverlay.viewY + Actions.screenHeight - (3-p.layer)*30) resetParticle(p);

                // Horizontal wrap-around with parallax offset
                int scrollX = (GameOverlay.viewX * (2-p.layer) * 20) / 120;
                if (p.x/10 + scrollX < GameOverlay.viewX - 10) p.x += (Actions.screenWidth+20)*10;
                if (p.x/10 + scrollX > GameOverlay.viewX + Actions.screenWidth + 10) p.x -= (Actions.screenWidth+20)*10;
            }
            return;

        case 1:
            {for (int j = 0; j < count; j++) {
                TouchSample p = (TouchSample) particles.elementAt(j);
                
                p.y += 10;
                p.x += p.driftX*10;
                p.frame += 1;
                if(p.frame >= p.frameCycle) p.frame = 0;

                // Reset if past ground level or horizontal bounds
                if (p.y/10 > GameOverlay.viewY + Actions.screenHeight - (3-p.layer)*40 || p.x/10 < GameOverlay.viewX - Actions.halfWidth || p.x/10 > GameOverlay.viewX + Actions.screenWidth + Actions.halfWidth) {
                	if(p.y/10 > 24){
                		int x = p.x/10+GameOverlay.viewX;
                        int y = p.y/10+GameOverlay.viewY;
                        TouchSample s = new TouchSample(x, y);
                        s.frameCycle = 200;
                        MathUtil.randomInt(4);

                        new ParticleSplash(this, s, x, y);
                	}
                    resetParticle(p);
                }
            }}
        return;
        }
    }

    /** Renders all visible particles with scrolling offset. */
    @Override
    public final void render(ScaledGraphics g) {
        g.translate(-g.getOffsetX(), -g.getOffsetY());
        g.setClip(0,-200,Actions.screenWidth,200+Actions.screenHeight);

        switch(mode) {
        case 3:
            for (int i = 0; i < count; i++) {
                TouchSample p = (TouchSample) particles.elementAt(i);
                // Drifting particles shift with view scroll
                if (p.layer > 0){
                	GameOverlay.prepareScroll();
                	
                    if(ScrollController.instance == null) ScrollController.instance = new ScrollController();

                    int scrollX = (ScrollController.instance.currentY * (2-p.layer) * 20) / 120;
                    scrollX -= GameOverlay.viewX;
                    ImageStrip shipAnim = ParticleEmitter.shipAnim;
	
                    shipAnim.drawFrame(
                        p.layer,
                        scrollX + p.x / 10,
                        p.y / 10 - GameOverlay.viewY,
                        2,
                        0,
                        g);
                }
            }
        break;

        case 1:
            for (int i = 0; i < count; i++) {
                TouchSample p = (TouchSample) particles.elementAt(i);

                ImageStrip trailAnim = ParticleEmitter.trailAnim;

                trailAnim.drawFrame(
                    p.frame/(p.frameCycle/4),
                    p.x / 10 - GameOverlay.viewX,
                    p.y / 10 - GameOverlay.viewY,
                    0,
                    3,
            g);
            }
        break;
        }
    }

    // Sprite asset loading (static init ensures single load per class)
    static {
        initStrings();
        new ScrollController();
        shipImage = Actions.loadImage(shipPath);
        

        trailImage = Actions.loadImage(trailPath);

    }

    /** Decodes the asset paths. */
    private static void initStrings() {
        shipPath = decodeString(new byte[]{});
        trailPath = decodeString(new byte[]{});
    }

    /**
     * Decodes an obfuscated string.
     * Format: payload followed by a 2-byte big-endian checksum.
     * Unmask with KEYS[(i * 7 + 3) & 15] XOR (i * 13), minus KEYS[i & 15].
     */
    private static String decodeString(byte[] data) {
        final byte[] KEYS = {};
        int payloadLen = data.length - 2; // last 2 bytes are checksum
        byte[] out = new byte[payloadLen];
        for (int i = 0; i < payloadLen; i++) {
            out[i] = (byte) ((((data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (KEYS[(i * 7 + 3) & 0xF] & 0xFF))
                    - (KEYS[i & 0xF] & 0xFF)) & 0xFF);
        }
        // Checksum: 16-bit reduction of ((h*31) + b), big-endian on last 2 bytes
        int h = 0;
        for (int i = 0; i < payloadLen; i++) {
            h = (h * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((data[payloadLen] & 0xFF) << 8) | (data[payloadLen+1] & 0xFF);
        if (h != expected) return "";
        try {
            return new String(out, 0, payloadLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

}
