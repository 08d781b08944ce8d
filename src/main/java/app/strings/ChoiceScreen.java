/*
 * Shows a wrapped message above two labelled input fields, with up to three buttons along the
 * bottom, and becomes the canvas overlay once setMessage runs. setLabels fixes the margin, the
 * label width and the field layout, so it must run before setMessage, whose wrap width comes from
 * margin. Each update moves focus between the fields from keys or taps, points lowerItem at the
 * focused field's eventTimer, and re-places the buttons. handleKey passes keys to the focused
 * field only.
 */
package app.strings;

public final class ChoiceScreen extends GameScreen implements CommandListener2 {
    public InputField optionA = new InputField();
    public InputField optionB = new InputField();
    private int selected;
    private int margin;
    private int labelWidth;
    private int lineCount;
    private String[] lines;
    
    public ChoiceScreen() {
        new Button("", 1000, null);
    }
    
    public final void setLabels(String textFirst, String textSecond) {
        // Takes the wider of the two label widths so both fields start at the same x.
        labelWidth = BitmapFont.tinyFont.measureWidth(textFirst) > BitmapFont.tinyFont.measureWidth(textSecond) ? BitmapFont.tinyFont.measureWidth(textFirst) : BitmapFont.tinyFont.measureWidth(textSecond);
        margin = 40;
        selected = 0;
        // Screens 176 pixels wide or less use a 10-pixel margin instead of 40.
        if(MainCanvas.screenWidth <= 176) {
            margin = 10;
        }
        
        // With screen width 240, margin 40 and labelWidth 50, each field starts at x 100 and is 90
        // wide, ending 10 pixels inside the right margin.
        optionA.posX = margin + labelWidth + 10;
        optionA.posY = MainCanvas.screenHeight - (2 * GameScreen2.menuWidth) - 50;
        optionA.width = (MainCanvas.screenWidth - (2 * margin)) - labelWidth - 20;
        optionA.height = GameScreen2.menuWidth + 2;
        optionA.focused = true;
        optionA.placeholder = textFirst;
        optionB.posX = margin + labelWidth + 10;
        // Field B sits menuWidth + 7 below field A, and each field is menuWidth + 2 high, which
        // leaves a 5-pixel gap between them.
        optionB.posY = MainCanvas.screenHeight - GameScreen2.menuWidth - 43;
        optionB.width = (MainCanvas.screenWidth - (2 * margin)) - labelWidth - 20;
        optionB.height = GameScreen2.menuWidth + 2;
        optionB.placeholder = textSecond;
        super.lowerItem = optionA.eventTimer;
    }
    
    public final void setMessage(String text, Button upper, Button lower, int inputModeFirst, int inputModeSecond) {
        optionA.setText("");
        optionA.setInputMode(inputModeFirst);
        optionB.setText("");
        optionB.setInputMode(inputModeSecond);
        // Lines are wrapped to the screen width less three margins; lineCount comes from a
        // separate wrapText call and sizes the text box in paint.
        lines = BitmapFont.tinyFont.splitLines(text, (MainCanvas.screenWidth - (margin * 3)));
        lineCount = BitmapFont.tinyFont.wrapText(text, (MainCanvas.screenWidth - (margin * 3))).size();
        middleItem = upper;
        upperItem = lower;
        MainCanvas.overlay = this;
    }
    
    @Override
    public final void update() {
        if(MainCanvas.keyHit[2]) {
            selected = 0;
        }
        
        // This key is checked after key 2, so if both are hit in one frame field B wins.
        if(MainCanvas.keyHit[8] != false) {
            selected = 1;
        }
        
        if(selected == 0) {
            optionA.focused = true;
            optionB.focused = false;
            super.lowerItem = optionA.eventTimer;
            optionA.update();
        } else {
            optionA.focused = false;
            optionB.focused = true;
            super.lowerItem = optionB.eventTimer;
            optionB.update();
        }
        
        // A tap changes the selection after the field update has run, so focus moves on the next
        // frame.
        if(MainCanvas.hasPointerEvents && MainCanvas.pointerReleased && MainCanvas.pointerDragged) {
            if(MainCanvas.isPointerInArea(optionA.posX, optionA.posY, optionA.width, optionA.height)) {
                selected = 0;
            }
            
            if(MainCanvas.isPointerInArea(optionB.posX, optionB.posY, optionB.width, optionB.height)) {
                selected = 1;
            }
        }
        
        // The buttons share the bottom row at screenHeight - 26, placed at the screen centre -160,
        // -35 and +88.
        if(middleItem != null) {
            middleItem.x = (MainCanvas.screenWidth / 2) - 160;
            middleItem.y = MainCanvas.screenHeight - 26;
        }
        
        if(upperItem != null) {
            upperItem.x = (MainCanvas.screenWidth / 2) - 35;
            upperItem.y = MainCanvas.screenHeight - 26;
        }
        
        if(super.lowerItem != null) {
            super.lowerItem.x = (MainCanvas.screenWidth / 2) + 88;
            super.lowerItem.y = MainCanvas.screenHeight - 26;
        }
        
        super.update();
    }
    
    @Override
    public final void paint(ScaledGraphics graphics) {
        // The box bottom stays at screenHeight - 5 - buttonHeight, and each wrapped line adds 13
        // pixels upward, so two lines give a height of 106.
        MainCanvas.fontManager.drawTextBox(graphics, margin, ((MainCanvas.screenHeight - 85) - GameScreen2.buttonHeight) - (lineCount * 13), MainCanvas.screenWidth - (margin << 1), 80 + (lineCount * 13), lines, null);
        // The label ends 5 pixels left of the field, so the wider label starts at margin + 5.
        BitmapFont.tinyFont.drawText(graphics, optionA.placeholder + ": ", (optionA.posX - labelWidth) - 5, (optionA.posY + 5), 0);
        optionA.paint(graphics);
        // Resets the clip so optionB's label is not cut by any clip that optionA.paint left set.
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        BitmapFont.tinyFont.drawText(graphics, optionB.placeholder + ": ", (optionB.posX - labelWidth) - 5, (optionB.posY + 5), 0);
        optionB.paint(graphics);
        super.paint(graphics);
    }
    
    @Override
    public final void onEvent(int eventId, Object data) {
    }
    
    @Override
    public final void handleKey(int key) {
        // Only the focused field receives the key before the base class handles it.
        if(selected == 0) {
            optionA.handleKey(key);
        } else {
            optionB.handleKey(key);
        }
        
        super.handleKey(key);
    }
}
