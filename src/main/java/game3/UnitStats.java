package game3;

public final class UnitStats {

    int x;
    int y;
    int frame;

    public UnitStats(Card card) {
        if (card.isEvenType()) {
            this.x = GameState.xTable1[card.level];
            this.y = GameState.yTable1[card.level];
        } else if (card.isActive()) {
            this.x = GameState.xTable2[card.level];
            this.y = GameState.yTable2[card.level];
        } else if (card.isPending()) {
            this.x = GameState.xTable3[card.level];
            this.y = GameState.yTable3[card.level];
        } else {
            this.x = 0;
            this.y = 0;
        }
        this.frame = GameState.frameTable[card.level];
    }
}
