package game3;

public final class Effect2 {
    private int x;
    private int y;
    private int baseX;
    private int baseY;
    private Player target;
    private int phase;
    private int[] xs;
    private int[] ys;
    private int[] dirs;
    private int mode;
    private int life;

    public Effect2(int x, int y, Player target) {
        super();
        this.x = x;
        this.y = y;
        this.baseX = x;
        this.baseY = y - (GameMath.randomInt(40) + 20);
        this.phase = 1;
        this.mode = 1;
        this.target = target;
    }

    public Effect2(int baseX, int baseY) {
        super();
        this.phase = 1;
        this.mode = 2;
        this.baseX = baseX;
        this.baseY = baseY;
        this.xs = new int[5];
        this.ys = new int[5];
        this.dirs = new int[5];
        this.life = 300;
        int i;
        for(i = 0; i < this.xs.length; ++i) {
            this.xs[i] = GameMath.randomRange(baseX - 20, baseX + 20);
            this.ys[i] = baseY - 10;
            this.dirs[i] = i % 2 == 0 ? 1 : -1;
        }
    }

    public final void draw(ScaledGraphics g) {
        if(this.mode == 1) {
            if(canvas.frameCounter % 5 > 2) {
                SpriteRenderer.drawFrameAt(g, 1433, this.x, this.y, 0, 3);
            }
            else {
                SpriteRenderer.drawFrameAt(g, 1434, this.x, this.y, 0, 3);
            }
        }
        else {
            int i;
            for(i = 0; i < this.xs.length; ++i) {
                if(canvas.frameCounter % 5 > 2) {
                    SpriteRenderer.drawFrameAt(g, 1433, this.xs[i], this.ys[i], 0, 3);
                }
                else {
                    SpriteRenderer.drawFrameAt(g, 1434, this.xs[i], this.ys[i], 0, 3);
                }
            }
        }
    }

    public final void update() {
        int i;
        if(this.mode == 1) {
            if(this.target == null) {
                GameState.effects.removeElement(this);
                return;
            }

            if(this.phase == 1) {
                if(this.y > this.baseY) {
                    this.y -= 2;
                    this.x += 1 - canvas.frameCounter % 3;
                }
                else {
                    this.phase = 2;
                }

                this.life = 100;
                return;
            }

            --this.life;
            if(GameMath.abs(this.target.x - this.x) < 50 || GameMath.abs(this.target.y - this.y) < 50) {
                this.x += (this.target.x - this.x) / 4;
                this.y += (this.target.y - this.y) / 4;
            }
            else {
                this.x += (this.target.x - this.x) / 10;
                this.y += (this.target.y - this.y) / 10;
            }

            if(this.life < 0) {
                this.x = this.target.x;
                this.y = this.target.y - this.target.height / 2;
                if(this.life < -5) {
                    GameState.effects.removeElement(this);
                }
            }
            else {
                if(GameMath.abs(this.target.x - this.x) >= 10 || GameMath.abs(this.target.y - this.y) >= 10) {
                    return;
                }

                GameState.effects.removeElement(this);
            }
        }
        else if(this.mode == 2) {
            for(i = 0; i < this.xs.length; ++i) {
                this.ys[i] -= canvas.frameCounter % 5;
                if(this.dirs[i] == -1) {
                    --this.xs[i];
                }
                else {
                    ++this.xs[i];
                }

                if(this.xs[i] <= this.baseX - 20 || this.xs[i] >= this.baseX + 20) {
                    int[] dirs = this.dirs;
                    dirs[i] = -dirs[i];
                }

                if(this.ys[i] < 0) {
                    GameState.effects.removeElement(this);
                }
            }
        }
    }
}
