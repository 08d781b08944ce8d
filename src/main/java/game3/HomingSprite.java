package game3;

public final class HomingSprite {
    private int posX;
    private int posY;
    private int velX;
    private int velY;
    private int frame;
    private int timer;
    private int state;
    private int targetX;
    private int targetY;
    private static int[] frameSteps = new int[] {4, 1, 4};

    public final void update() {
        if(this.state > 0 && this.state < 4) {
            this.posX += this.velX;
            this.posY += this.velY;
            this.velY += 2;
            
            if(this.velX < -2) {
                this.velX += 1;
            }
            
            if(this.velX > 2) {
                this.velX -= 1;
            }
            
            if(this.velY == 6) {
                if(this.state == 2) {
                    this.state = 0;
                }
                else {
                    this.state = 4;
                }
                
                this.timer = 11;
                this.velX = GameMath.scaledCos(GameMath.arcTan2(this.targetX - this.posX, this.targetY - this.posY), this.timer);
                this.velY = GameMath.scaledSin(GameMath.arcTan2(this.targetX - this.posX, this.targetY - this.posY), this.timer);
            }
        }
        else {
            Player player = (Player) GameState.players.elementAt(0);
            this.targetX = player.x;
            this.targetY = player.y - player.halfHeight;
            this.posX += this.velX;
            this.posY += this.velY;
            ++this.timer;
            this.velX = GameMath.scaledCos(GameMath.arcTan2(this.targetX - this.posX, this.targetY - this.posY), this.timer);
            this.velY = GameMath.scaledSin(GameMath.arcTan2(this.targetX - this.posX, this.targetY - this.posY), this.timer);
            ++this.frame;
            if(this.frame == HomingSprite.frameSteps[0]) {
                this.frame = 0;
            }

            if(this.posX < this.targetX + player.halfWidth && this.posX > this.targetX - player.halfWidth && this.posY < this.targetY + player.halfHeight && this.posY > this.targetY - player.halfHeight) {
                GameState.homingSprites.removeElement(this);
            }
        }
    }
}
