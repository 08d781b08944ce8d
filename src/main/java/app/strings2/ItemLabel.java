package app.strings2;

public final class ItemLabel {
    public int value;
    // cached display string
    private String label;
    public ItemInfo info;

    // builds and caches the label: the info name with "#" replaced by the value
    public final String getLabel() {
        if (this.label == null) {
            if (this.info.type != 62 && this.info.type != 64 && this.info.type != 70) {
                this.label = Random2.replace(this.info.name, "#", String.valueOf(this.value));
            } else {
                // these types store the value in thousandths
                float scaled = (float) this.value / 1000.0F;
                this.label = Random2.replace(this.info.name, "#", String.valueOf(scaled));
            }
        }

        return this.label;
    }
}
