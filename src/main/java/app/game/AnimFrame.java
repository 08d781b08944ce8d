package app.game;

public final class AnimFrame {
    int srcX, srcY, duration;

    public AnimFrame(Mission slotItem) {
        if (slotItem.isEvenType()) {
            this.srcX = Display2.evenSrcX[slotItem.stage];
            this.srcY = Display2.evenSrcY[slotItem.stage];
        } else if (slotItem.isAdvanced()) {
            this.srcX = Display2.advancedSrcX[slotItem.stage];
            this.srcY = Display2.advancedSrcY[slotItem.stage];
        } else if (slotItem.isBasic()) {
            this.srcX = Display2.basicSrcX[slotItem.stage];
            this.srcY = Display2.basicSrcY[slotItem.stage];
        } else {
            this.srcX = 0;
            this.srcY = 0;
        }
        this.duration = Display2.durations[slotItem.stage];
    }
}
