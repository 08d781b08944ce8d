/*
 * Shows a wrapped message above a single focused input field, with three buttons along the bottom.
 * setMessage fills the screen and makes it the canvas overlay; keys and updates go to the field
 * before the base screen.
 */
package app.strings;

/**
 * Information display with a single input field.
 */
public final class InfoScreen extends GameScreen {
    public InputField option = new InputField();
    private int margin = 40;
    private String[] lines;
    
    public InfoScreen() {
        // On screens 176 wide or less the margin shrinks to 10. The field is inset margin + 10 on
        // each side, so at width 240 it starts at x 50 and is 140 wide.
        if(MainCanvas.screenWidth <= 176) {
            margin = 10;
        }
        
        option.posX = margin + 10;
        option.posY = (MainCanvas.screenHeight - GameScreen2.menuWidth) - 43;
        option.width = MainCanvas.screenWidth - (2 * (margin + 10));
        option.height = GameScreen2.menuWidth + 2;
        option.focused = true;
        super.lowerItem = option.eventTimer;
    }
    
    @Override
    public final void paint(ScaledGraphics graphics) {
        // The 69-pixel box ends at screenHeight - 8 - buttonHeight, just above the button row.
        MainCanvas.fontManager.drawTextBox(graphics, margin, (MainCanvas.screenHeight - 77) - GameScreen2.buttonHeight, MainCanvas.screenWidth - (margin << 1), 69, lines, null);
        option.paint(graphics);
        super.paint(graphics);
    }
    
    @Override
    public final void handleKey(int key) {
        option.handleKey(key);
        super.handleKey(key);
    }
    
    public final void setMessage(String text, Button lower, int inputMode) {
        try {
            option.setText("");
            option.setInputMode(inputMode);
            lines = BitmapFont.tinyFont.splitLines(text, MainCanvas.screenWidth - (margin << 1));
            // A new middle button with id 8882 is built on every call.
            middleItem = new Button(EncodedStrings.infoButtonLabel, MainCanvas.getInstance(), 8882, null);
            upperItem = lower;
            if(middleItem != null) {
                middleItem.x = (MainCanvas.screenWidth / 2) - 160;
                middleItem.y = MainCanvas.screenHeight - 26;
            }
            
            if(upperItem != null) {
                upperItem.x = (MainCanvas.screenWidth / 2) - 35;
                upperItem.y = (MainCanvas.screenHeight - 26);
            }
            
            if(super.lowerItem != null) {
                super.lowerItem.x = (MainCanvas.screenWidth / 2) + 88;
                super.lowerItem.y = MainCanvas.screenHeight - 26;
            }
            
            // An exception on any earlier line in the try is swallowed before this line runs,
            // which leaves the overlay unchanged.
            MainCanvas.overlay = this;
        } catch(Exception e) {
        }
    }
    
    @Override
    public final void update() {
        option.update();
        super.update();
    }
}
