package app.strings2;

public final class FrameOffset {
	int offsetX;
	int offsetY;
	int animFrame;

	public FrameOffset(Item2 item) {
		if (item.isTypeEven()) {
			this.offsetX = EffectTypes.evenOffsetX[item.level];
			this.offsetY = EffectTypes.evenOffsetY[item.level];
		} else if (item.isTypeOddSmall()) {
			this.offsetX = EffectTypes.oddSmallOffsetX[item.level];
			this.offsetY = EffectTypes.oddSmallOffsetY[item.level];
		} else if (item.isTypeOne()) {
			this.offsetX = EffectTypes.oneOffsetX[item.level];
			this.offsetY = EffectTypes.oneOffsetY[item.level];
		} else {
			this.offsetX = 0;
			this.offsetY = 0;
		}
		this.animFrame = EffectTypes.animFrames[item.level];
	}
}
