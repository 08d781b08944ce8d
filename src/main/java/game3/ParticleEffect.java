/*
 * Animates a screen-wide field of particles as one Entity, with behaviour chosen by type. Type 1
 * drops particles with a sideways drift and a four-row animation, and spawns a Splash where one
 * ends. Type 3 drifts layered particles diagonally with parallax wrapping. Positions are world
 * coordinates times ten, so each step moves in tenths of a pixel and draw divides by ten before
 * subtracting the camera. The two source images load once in the static block, and each ImageStrip
 * is built by the first instance of its type and shared by later ones.
 */
package game3;

import javax.microedition.lcdui.Image;

public final class ParticleEffect extends Entity
{
    private int particleCount;
    private static Image rainImage;
    private static String snowImagePath;
    private static String rainImagePath;
    private static Image snowImage;
    /**
     * Type 1 or 3 selects the behaviour in update and draw; any other value makes both return at
     * once, although particles are still created.
     */
    private byte type;
    private static ImageStrip snowStrip;
    /**
     * Holds the Particle objects; update and draw index it up to particleCount.
     */
    private SyncVector particles;
    private static ImageStrip rainStrip;

    static
    {
        // The paths must be set before the image loads below read them.
        initStrings();
        new ScrollState();
        ParticleEffect.snowImage = MainCanvas.loadImage(ParticleEffect.snowImagePath);
        ParticleEffect.rainImage = MainCanvas.loadImage(ParticleEffect.rainImagePath);
    }

    public ParticleEffect(final byte type, final boolean flag, int particleCount) {
        this.type = 0;
        this.particleCount = 0;
        this.particles = new SyncVector();
        this.type = type;
        this.particleCount = particleCount;
        switch (type) {
            case 1: {
                // type 1 always creates ten particles
                this.particleCount = particleCount = 10;
                if (ParticleEffect.rainStrip == null) {
                    ParticleEffect.rainStrip = new ImageStrip(ParticleEffect.rainImage, 16, 10);
                }
                break;
            }
            case 3: {
                if (ParticleEffect.snowStrip == null) {
                    ParticleEffect.snowStrip = new ImageStrip(ParticleEffect.snowImage, 5, 5);
                    break;
                }
                break;
            }
        }
        for (int j = 0; j < particleCount; ++j) {
            // Spawn x is a multiple of 5 pixels, counted from 20 pixels left of the camera across
            // the screen width plus 40. Spawn y starts 20 pixels above the camera, and both values
            // are then scaled by ten.
            final Particle particle = new Particle((GameState.cameraX - 20 + MathUtil.randomInt((MainCanvas.screenWidth + 40) / 5) * 5) * 10, (GameState.cameraY - 20 + MathUtil.randomInt(MainCanvas.screenHeight / 5) * 5) * 10);
            // For type 3 the layer comes from randomInt(3) and sets both the sprite row and the
            // speed; type 1 uses randomInt(4).
            if (type == 3) {
                particle.type = MathUtil.randomInt(3);
            }
            else {
                particle.type = MathUtil.randomInt(4);
            }
            // Frame counts are 16 plus a multiple of 4, so frame / (frameCount / 4) in draw always
            // gives one of four animation rows.
            particle.frameCount = 16 + (MathUtil.randomInt(3) << 2);
            particle.speed = MathUtil.randomRange(-1, 1);
            particle.frame = MathUtil.randomInt(particle.frameCount);
            this.particles.addElement(particle);
        }
    }

    /**
     * Re-seeds a recycled particle at a new random column and layer, keeping its speed and frame.
     * Unlike the constructor, y starts centerY above the camera, so the particle falls in from
     * off-screen.
     */
    private void resetParticle(final Particle particle) {
        particle.x = (GameState.cameraX - 20 + MathUtil.randomInt((MainCanvas.screenWidth + 40) / 5) * 5) * 10;
        particle.y = (GameState.cameraY - MainCanvas.centerY + MathUtil.randomInt(MainCanvas.screenHeight / 5) * 5) * 10;
        if (this.type == 3) {
            particle.type = MathUtil.randomInt(3);
        }
        else {
            particle.type = MathUtil.randomInt(4);
        }
    }

    @Override
    public final void update() {
        switch (this.type) {
            default: {
                return;
            }
            case 1: {
                final ParticleEffect particleEffect = this;
                for (int i = 0; i < this.particleCount; ++i) {
                    final Particle particle = (Particle)particleEffect.particles.elementAt(i);
                    final Particle particle2 = particle;
                    // Each tick moves the particle down one pixel and sideways by speed pixels, in
                    // tenth units.
                    particle.y += 10;
                    particle2.x += particle2.speed * 10;
                    final Particle particle3 = particle2;
                    ++particle3.frame;
                    if (particle2.frame >= particle2.frameCount) {
                        particle2.frame = 0;
                    }
                    // A particle is recycled when it passes its layer's floor, (3 - type) * 40
                    // pixels above the screen bottom, or when it drifts half a screen past either
                    // side.
                    if (particle2.y / 10 > GameState.cameraY + MainCanvas.screenHeight - (3 - particle2.type) * 40 || particle2.x / 10 < GameState.cameraX - MainCanvas.centerX || particle2.x / 10 > GameState.cameraX + MainCanvas.screenWidth + MainCanvas.centerX) {
                        // A Splash is spawned only if the particle is more than 24 pixels down.
                        if (particle2.y / 10 > 24) {
                            final int n = particle2.x / 10 + GameState.cameraX;
                            final int n2 = particle2.y / 10 + GameState.cameraY;
                            final Particle particle4 = new Particle(n, n2);
                            particle4.frameCount = 200;
                            MathUtil.randomInt(4);
                            new Splash(particleEffect, particle4, n, n2);
                        }
                        particleEffect.resetParticle(particle2);
                    }
                }
                return;
            }
            case 3: {
                final ParticleEffect particleEffect2 = this;
                for (int j = 0; j < this.particleCount; ++j) {
                    final Particle particle5 = (Particle)particleEffect2.particles.elementAt(j);
                    final Particle particle6 = particle5;
                    // Layer 0 falls half a pixel per tick and layer 2 one and a half. x moves
                    // (type + 1) * 2 tenths, because + binds tighter than <<.
                    particle5.y += (particle6.type + 1) * 5;
                    final Particle particle7 = particle6;
                    particle7.x += particle7.type + 1 << 1;
                    // The floor is (3 - type) * 30 pixels above the screen bottom, so higher
                    // layers fall further before they are recycled.
                    if (particle6.y / 10 > GameState.cameraY + MainCanvas.screenHeight - (3 - particle6.type) * 30) {
                        particleEffect2.resetParticle(particle6);
                    }
                    // parallax offset per layer, used to wrap particles around the screen
                    final int n3 = GameState.cameraX * (2 - particle6.type) * 20 / 120;
                    // Once the parallax-shifted x leaves the screen by more than 10 pixels on one
                    // side, the particle jumps by the screen width plus 20 pixels and re-enters
                    // from the other side. For example, cameraX 600 on layer 1 gives a shift of
                    // 600 * 1 * 20 / 120 = 100.
                    if (particle6.x / 10 + n3 < GameState.cameraX - 10) {
                        final Particle particle8 = particle6;
                        particle8.x += (MainCanvas.screenWidth + 20) * 10;
                    }
                    if (particle6.x / 10 + n3 > GameState.cameraX + MainCanvas.screenWidth + 10) {
                        final Particle particle9 = particle6;
                        particle9.x -= (MainCanvas.screenWidth + 20) * 10;
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void draw(final ScaledGraphics scaledGraphics) {
        // Drawing uses screen coordinates: the translate cancels any origin, and the clip reaches
        // 200 pixels above the top so particles entering from above can show.
        scaledGraphics.translate(-scaledGraphics.getOriginX(), -scaledGraphics.getOriginY());
        scaledGraphics.setClip(0, -200, MainCanvas.screenWidth, 200 + MainCanvas.screenHeight);
        switch (this.type) {
            default: {
                return;
            }
            case 3: {
                for (int i = 0; i < this.particleCount; ++i) {
                    final Particle particle = (Particle)this.particles.elementAt(i);
                    // For type 3, layer 0 is never drawn.
                    if (particle.type > 0) {
                        // Scroll state is refreshed once per drawn particle, and the shared
                        // ScrollState is created on first use before its offsetX is read.
                        GameState.updateScroll();
                        if (ScrollState.instance == null) {
                            ScrollState.instance = new ScrollState();
                        }
                        // The parallax shift scales offsetX by (2 - type) * 20 / 120, which gives
                        // layer 1 a sixth of the offset and layer 2 none.
                        final int n = ScrollState.instance.offsetX * (2 - particle.type) * 20 / 120 - GameState.cameraX;
                        ParticleEffect.snowStrip.drawRow(particle.type, n + particle.x / 10, particle.y / 10 - GameState.cameraY, 2, 0, scaledGraphics);
                    }
                }
                break;
            }
            case 1: {
                final ParticleEffect particleEffect = this;
                for (int j = 0; j < this.particleCount; ++j) {
                    final Particle particle2 = (Particle)particleEffect.particles.elementAt(j);
                    // The row is the animation frame: with frameCount 20, frame 13 gives 13 / 5 =
                    // row 2.
                    ParticleEffect.rainStrip.drawRow(particle2.frame / (particle2.frameCount / 4), particle2.x / 10 - GameState.cameraX, particle2.y / 10 - GameState.cameraY, 0, 3, scaledGraphics);
                }
            }
        }
    }

    /**
     * Sets the two image paths that the static block loads.
     */
    private static void initStrings() {
        ParticleEffect.snowImagePath = decode(new byte[]{});
        ParticleEffect.rainImagePath = decode(new byte[]{});
    }

    private static String decode(final byte[] array) {
        final int n = array.length - 2;
        final byte[] array2 = new byte[n];
        final byte[] array3 = {};
        for (int i = 0; i < n; ++i) {
            array2[i] = (byte)((array[i] & 0xFF ^ i * 13 & 0xFF ^ (array3[(i * 7 + 3 & 0xF)] & 0xFF)) - (array3[i & 0xF] & 0xFF) & 0xFF);
        }
        int n2 = 0;
        for (int j = 0; j < n; ++j) {
            n2 = (n2 * 31 + (array2[j] & 0xFF) & 0xFFFF);
        }
        if (n2 != ((array[n] & 0xFF) << 8 | (array[n + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(array2, 0, n, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }
}
