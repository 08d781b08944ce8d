/*
 * Animates a screen-filling set of particles of one kind, with positions stored in world
 * coordinates times 10. Kind 1 uses 10 particles that fall with a sideways drift and cycle
 * animation frames; when they leave the view they are placed again, and some first spawn a
 * HitEffect. Kind 3 particles fall diagonally at a speed set by their type and wrap sideways with
 * a parallax offset. The static block decodes two image names and loads the images that the
 * constructor wraps in tile sheets, so it must run before any Swarm is built.
 */
package app.strings;

import javax.microedition.lcdui.Image;

public final class Swarm extends GameObject {
    private byte kind = 0;
    private SyncVector sprites;
    private int spawnCount = 0;
    private static Image dropImage;
    private static Image trailImage;
    private static TileSheet dropSheet;
    private static TileSheet trailSheet;
    
    public Swarm(byte type, boolean flag, int count) {
        sprites = new SyncVector();
        kind = type;
        spawnCount = count;
        switch(type) {
            case 1:
                // Kind 1 ignores the requested count and always makes 10 particles.
                spawnCount = count = 10;
                // The sheets are shared statically and built once, on first use.
                if(trailSheet == null) {
                    trailSheet = new TileSheet(trailImage, 16, 10);
                }
                
                break;
                
            case 3:
                if(dropSheet == null) {
                    dropSheet = new TileSheet(dropImage, 5, 5);
                }
                
                break;
                
            default:
                break;
        }
        
        for(int i = 0; i < count; i++) {
            // Positions snap to 5-pixel steps that start 20 pixels left of the view and span
            // screenWidth + 40, then are scaled by 10. With worldX 0 and a pick of 3, x is (0 - 20
            // + 15) * 10 = -50.
            Particle particle = new Particle((GameWorld.worldX - 20 + (MathUtil.randomInt((MainCanvas.screenWidth + 40) / 5) * 5)) * 10, (GameWorld.worldY - 20 + (MathUtil.randomInt(MainCanvas.screenHeight / 5) * 5)) * 10);
            if(type == 3) {
                particle.type = MathUtil.randomInt(3);
            } else {
                particle.type = MathUtil.randomInt(4);
            }
            
            // frameCount is 16 plus a multiple of 4, so paint can split it into four equal groups
            // of frames.
            particle.frameCount = 16 + (MathUtil.randomInt(3) << 2);
            particle.vx = MathUtil.randomRange(-1, 1);
            particle.frame = MathUtil.randomInt(particle.frameCount);
            sprites.addElement(particle);
        }
    }
    
    private void placeSprite(Particle particle) {
        particle.x = (GameWorld.worldX - 20 + (MathUtil.randomInt((MainCanvas.screenWidth + 40) / 5) * 5)) * 10;
        // Respawned particles start from worldY - halfHeight, while the constructor starts them
        // from worldY - 20.
        particle.y = (GameWorld.worldY - MainCanvas.halfHeight + (MathUtil.randomInt(MainCanvas.screenHeight / 5) * 5)) * 10;
        if(kind == 3) {
            particle.type = MathUtil.randomInt(3);
            return;
        }
        
        particle.type = MathUtil.randomInt(4);
    }
    
    @Override
    public final void update() {
        Particle sprite;
        int i;
        int offset;
        switch(kind) {
        case 1:
            for(i = 0; i < spawnCount; i++) {
                sprite = (Particle) sprites.elementAt(i);
                // Each frame a particle falls one pixel and drifts vx pixels, in units of a tenth
                // of a pixel.
                sprite.y += 10;
                sprite.x += sprite.vx * 10;
                sprite.frame++;
                if(sprite.frame >= sprite.frameCount) {
                    sprite.frame = 0;
                }
                // A particle is recycled once it passes a bottom line raised 40 pixels for each
                // type step below 3, or once it moves more than half a screen beyond either side.
                if(sprite.y / 10 > GameWorld.worldY + MainCanvas.screenHeight - ((3 - sprite.type) * 40) || sprite.x / 10 < GameWorld.worldX - MainCanvas.halfWidth || sprite.x / 10 > (GameWorld.worldX + MainCanvas.screenWidth) + MainCanvas.halfWidth) {
                    // Only particles lower than y 24 create a HitEffect at their position.
                    if(sprite.y / 10 > 24) {
                        offset = (sprite.x / 10) + GameWorld.worldX;
                        int hitY = ((sprite.y / 10) + GameWorld.worldY);
                        Particle particle = new Particle(offset, hitY);
                        particle.frameCount = 200;
                        int randomInt = MathUtil.randomInt(4);
                        HitEffect hitEffect = new HitEffect(this, particle, offset, hitY);
                    }
                    placeSprite(sprite);
                }
            }
            
            return;
            
        case 3:
            for(i = 0; i < spawnCount; i++) {
                sprite = (Particle) sprites.elementAt(i);
                // Types 0, 1 and 2 fall 5, 10 and 15 units a frame and move x by 2, 4 and 6 units.
                sprite.y += (sprite.type + 1) * 5;
                sprite.x += (sprite.type + 1) << 1;
                if(sprite.y / 10 > GameWorld.worldY + MainCanvas.screenHeight - ((3 - sprite.type) * 30)) {
                    placeSprite(sprite);
                }
                
                // The parallax offset is worldX times (2 - type) / 6: worldX 120 gives 40 for type
                // 0 and 0 for type 2.
                offset = ((GameWorld.worldX * (2 - sprite.type) * 20) / 120);
                // A particle more than 10 pixels past either side jumps by screenWidth + 20 pixels
                // so it re-enters from the other side.
                if((sprite.x / 10) + offset < GameWorld.worldX - 10) {
                    sprite.x += 10 * (MainCanvas.screenWidth + 20);
                }
                
                if((sprite.x / 10) + offset > (GameWorld.worldX + MainCanvas.screenWidth) + 10) {
                    sprite.x -= 10 * (MainCanvas.screenWidth + 20);
                }
            }
            
        default:
            break;
        }
    }
    
    @Override
    public final void paint(ScaledGraphics graphics) {
        // Undoing the graphics offset makes drawing happen in screen space. The clip reaches 200
        // pixels above the screen, so particles coming in from above still show.
        graphics.translate(-graphics.getOffsetX(), -graphics.getOffsetY());
        graphics.setClip(0, -200, MainCanvas.screenWidth, 200 + MainCanvas.screenHeight);
        Particle sprite;
        ScrollState state;
        int offset;
        switch(kind) {
        case 1:
            for(int i = 0; i < spawnCount; i++) {
                sprite = (Particle) sprites.elementAt(i);
                // With frameCount 20 the divisor is 5, which maps frames 0 to 19 onto tiles 0 to
                // 3.
                trailSheet.drawFrame(sprite.frame / (sprite.frameCount / 4), (sprite.x / 10) - GameWorld.worldX, (sprite.y / 10) - GameWorld.worldY, 0, 3, graphics);
            }
            
            break;
        case 3:
            for(int i = 0; i < spawnCount; i++) {
                sprite = (Particle) sprites.elementAt(i);
                // Type 0 drop particles are updated but never drawn.
                if(sprite.type > 0) {
                    GameWorld.updateView();
                    state = ScrollState.instance;
                    // The shared ScrollState is created on demand so its scrollB can be read for
                    // the parallax offset.
                    if(state == null) {
                        state = new ScrollState();
                        ScrollState.instance = state;
                    }
                    
                    offset = ((state.scrollB * (2 - sprite.type) * 20) / 120) - GameWorld.worldX;
                    int x = (sprite.x / 10) + offset;
                    dropSheet.drawFrame(sprite.type, x, (sprite.y / 10) - GameWorld.worldY, 2, 0, graphics);
                }
            }
            
        default:
            break;
        }
    }

    private static String dropImageName;

    private static String trailImageName;

    static {
        // The names must be decoded before the images load, and the images must be loaded before
        // the constructor builds tile sheets from them.
        initStrings();
        new ScrollState();
        dropImage = MainCanvas.loadImage(dropImageName);
        trailImage = MainCanvas.loadImage(trailImageName);
    }

    /**
     * Reverses a byte-wise transform (an XOR with a position-derived value, an XOR with a key
     * byte, then a key-byte subtraction). The result is accepted only if a 16-bit base-31 checksum
     * of the decoded bytes equals the last two input bytes, read big-endian. A mismatch or a
     * failed UTF-8 conversion gives an empty string.
     */
    private static String decodeString(byte[] input) {
        int len = input.length - 2;
        byte[] decoded = new byte[len];
        byte[] key = {};
        for (int i = 0; i < len; i++) {
            int c = input[i] & 0xFF;
            c = (c ^ ((i * 13) & 0xFF)) & 0xFF;
            c = (c ^ (key[(i * 7 + 3) & 0xF] & 0xFF)) & 0xFF;
            c = (c - (key[i & 0xF] & 0xFF)) & 0xFF;
            decoded[i] = (byte) c;
        }
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum = (sum * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }
        if (sum != (((input[len] & 0xFF) << 8) | (input[len + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(decoded, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void initStrings() {
        dropImageName = decodeString(new byte[]{});
        trailImageName = decodeString(new byte[]{});
    }
}
