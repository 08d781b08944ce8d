package game3;

public final class CameraFollower {
    private static int[] offsets;
    private static int[] angleBounds;
    private static byte[] spriteIndices = new byte[]{};
    public int posX;
    public int posY;
    public int lockTimer = 0;
    private int targetX;
    private int targetY;
    private int deltaX;
    private int deltaY;
    private int fracX;
    private int fracY;
    private Player target;
    private SpriteSheet2 spriteSheet = null;

    static {
        angleBounds = new int[]{};
        offsets = new int[]{};
    }

    public CameraFollower(Player target, SpriteSheet2 spriteSheet) {
        this.target = target;
        this.spriteSheet = spriteSheet;
    }

    private void reset() {
        this.target.followTarget = null;
        this.fracY = 0;
        this.fracX = 0;
        this.deltaY = 0;
        this.deltaX = 0;
        this.posY = this.targetY = 0;
        this.posX = this.targetX = 0;
        this.target.clearMotion();
        if (this.target.moving) {
            this.target.halt();
        }
    }

    public final void update() {
        int shift = 4;
        int right = 0;
        int top = 0;
        int left = 0;
        int dx;
        int dy;
        int bottom = 0;
        if (this.target.linkedTarget != null || this.target.fallbackTarget != null) {
            if (this.target.linkedTarget != null) {
                this.targetX = this.target.linkedTarget.worldX;
                this.targetY = this.target.linkedTarget.worldY;
                this.targetY -= this.target.linkedTarget.height / 4;
            } else if (this.target.fallbackTarget != null) {
                this.targetX = this.target.fallbackTarget.posX;
                this.targetY = this.target.fallbackTarget.posY;
                this.targetY -= this.target.fallbackTarget.height / 4;
            }

            dx = this.targetX - this.posX;
            dy = this.targetY - this.posY;
            // move faster the closer the target is
            if (dx + dy < 30) {
                shift = 2;
            } else if (dx + dy < 60) {
                shift = 3;
            }

            // ease toward the target, keeping the remainder in 1/16 steps
            if (this.posX != this.targetX) {
                if (dx > 0 && dx < 5) {
                    this.posX = this.targetX;
                } else if (dx < 0 && dx > -5) {
                    this.posX = this.targetX;
                } else {
                    this.deltaX = this.targetX - this.posX << 2;
                    this.fracX += this.deltaX;
                    this.posX += this.fracX >> shift;
                    this.fracX &= 15;
                }
            }

            if (this.posY != this.targetY) {
                if (dy > 0 && dy < 5) {
                    this.posY = this.targetY;
                } else if (dy < 0 && dy > -5) {
                    this.posY = this.targetY;
                } else {
                    this.deltaY = this.targetY - this.posY << 2;
                    this.fracY += this.deltaY;
                    this.posY += this.fracY >> shift;
                    this.fracY &= 15;
                }
            }

            if (this.target.linkedTarget != null) {
                left = this.targetX - this.target.linkedTarget.width / 4;
                right = this.targetX + this.target.linkedTarget.width / 4;
                top = this.targetY - this.target.linkedTarget.height / 4;
                bottom = this.targetY + this.target.linkedTarget.height / 4;
            } else if (this.target.fallbackTarget != null) {
                left = this.targetX - this.target.fallbackTarget.width / 4;
                right = this.targetX + this.target.fallbackTarget.width / 4;
                top = this.targetY - this.target.fallbackTarget.height / 4;
                bottom = this.targetY + this.target.fallbackTarget.height / 4;
            }

            if (this.lockTimer > 0) {
                --this.lockTimer;
            }

            // keep following while the timer runs and the target area is not reached
            if (this.lockTimer != 0 && (this.posX < left || this.posX > right || this.posY < top || this.posY > bottom)) {
                return;
            }
        }

        this.reset();
    }

    public final void render(ScaledGraphics g) {
        int angle = MathUtil.arcTan2(this.targetX - this.posX, -(this.targetY - this.posY));
        int direction = 0;

        for (int i = 0; i < angleBounds.length - 1; i++) {
            if (angle >= angleBounds[i] && angle <= angleBounds[i + 1]) {
                direction = i >= 16 ? 0 : i;
                break;
            }
        }

        int frame = direction;

        try {
            SpriteCache.drawFrameAt(g, this.spriteSheet.frameIds[spriteIndices[frame]], this.posX, this.posY, offsets[frame], 3);
        } catch (Exception ignored) {
        }
    }
}
