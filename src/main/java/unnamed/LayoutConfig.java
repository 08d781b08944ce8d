package unnamed;

public class LayoutConfig {
    // Shared instance
    private static LayoutConfig instance = new LayoutConfig();
    
    public static LayoutConfig getInstance() {
        return instance;
    }
    

    public int offset = 0;
    public int slotWidth;
    public int slotHeight;
    public int padTop;
    public int padLeft;
    public int gapX;
    public int gapY;
    public int marginBottom;
    public int marginRight;
    
    public LayoutConfig() {
        slotWidth = 13;
        slotHeight = 6;
        padTop = 4;
        padLeft = 11;
        gapX = 2;
        gapY = 7;
        marginBottom = 8;
        marginRight = 15;
    }
    

}
