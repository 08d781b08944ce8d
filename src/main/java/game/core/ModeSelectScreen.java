/*
 * A screen where the player types a name into an InputField and picks a mode and a level style,
 * with a preview built from sprite frames for the current pair. The choice state (focusIndex,
 * modeIndex, levelIndex) is static and shared by the single instance from getInstance. Input comes
 * two ways. Key presses in handleInput move focus and cycle the focused value. Taps on the buttons
 * reach onAction through action ids 8000 to 8003: 8000 sends the name and choices to the server,
 * and 8001 leaves the screen.
 */
package game.core;

/**
 * Mode selection screen. Lets user choose game mode and level style before starting.
 */
public final class ModeSelectScreen extends MainScreen3 implements Listener {
   private static ModeSelectScreen instance = null;
   private static InputField preview;
   /**
    * Row 0 is the name field, row 1 the mode and row 2 the level style; render's highlight and
    * handleInput's branches use the same numbering.
    */
   private static int focusIndex;
   private static int modeIndex;
   private static int levelIndex;
   private static int[][] levelTable = new int[][]{};
   /**
    * Indexed by modeIndex, these give frame indexes in AbilityTable.frames for the two fixed
    * preview parts: frames 9 and 10 for mode 0, and frames 0 and 1 for mode 1.
    */
   private static int[] modeOffsets = new int[]{9, 0};
   private static int[] levelOffsets = new int[]{10, 1};
   private MenuItem2 startButton;
   private MenuItem2 modeButton;
   private int lastSelected = 0;

   public ModeSelectScreen() {
      // A 128-pixel-wide screen gets a 128x120 panel at the top. Any other width gets a 170x190
      // panel, centred horizontally, with its top at (height-220)/2: a 240x320 screen puts the
      // origin at (35, 50).
      if(GameScreen.screenWidth == 128) {
         AbilityTable.setSize(128, 120);
         AbilityTable.originX = (GameScreen.screenWidth - 128) / 2;
         AbilityTable.originY = 0;
      } else {
         AbilityTable.setSize(170, 190);
         AbilityTable.originX = (GameScreen.screenWidth - 170) / 2;
         AbilityTable.originY = (GameScreen.screenHeight - 220) / 2;
      }

      modeIndex = 1;
      (preview = new InputField()).title = StringTable.screenTitle;
      preview.width = 100;
      preview.left = AbilityTable.originX + 45;
      // The second assignment replaces the first. render recomputes left and top every frame, so
      // the width cut to 60 below on 128-wide screens is centred there.
      preview.left = AbilityTable.originX + AbilityTable.panelWidth / 2 - preview.width / 2;
      preview.top = AbilityTable.originY + 62;
      if(GameScreen.screenWidth == 128) {
         preview.width = 60;
      }

      preview.height = 26;
      preview.focused = true;
      preview.setInputType(0);
      modeIndex = 1;
      levelIndex = 0;
      // Every button uses this screen as its listener, so taps arrive in onAction as ids 8000 to
      // 8003.
      this.centerButton = new MenuItem2(StringTable.centerLabel, this, 8000, null);
      this.leftButton = new MenuItem2(StringTable.leftLabel, this, 8001, null);
      // The mode and level buttons are centred in the panel, 100 px and 140 px below its top.
      this.startButton = new MenuItem2("", this, 8002, null, AbilityTable.originX + AbilityTable.panelWidth / 2 - MainScreen3.buttonWidth / 2, AbilityTable.originY + 70 + 30);
      this.modeButton = new MenuItem2("", this, 8003, null, AbilityTable.originX + AbilityTable.panelWidth / 2 - MainScreen3.buttonWidth / 2, AbilityTable.originY + 70 + 70);
      // While the name row has focus, the right soft button is the input field's own timer item;
      // handleInput swaps it as focus moves.
      this.rightButton = preview.timer;
   }

   public final void render(Graphics2 painter) {
      try {
         GameScreen.drawBackground(painter);
         Colors.drawPanel(AbilityTable.originX, AbilityTable.originY, AbilityTable.panelWidth, AbilityTable.panelHeight, painter);
         int rowSpacing = 40;
         if(GameScreen.screenWidth == 128) {
            rowSpacing = 20;
         }

         int levelSprite = levelTable[modeIndex][levelIndex];
         int modeSprite = modeOffsets[modeIndex];
         int extraSprite = levelOffsets[modeIndex];
         SpriteFrame levelFrame = AbilityTable.frames[levelSprite];
         SpriteFrame modeFrame = AbilityTable.frames[modeSprite];
         SpriteFrame extraFrame = AbilityTable.frames[extraSprite];
         int centerX = GameScreen.screenWidth / 2;
         int baseY = AbilityTable.originY + 50;
         // Each of the three draws uses one row of Player.anchorOffsets[0]: element 0 picks the
         // frame part, element 1 is added to x and element 2 is subtracted from y, on top of the
         // part's own offsets. The draws are centred on the middle column of the screen, 50 px
         // below the panel top, and drawn in the order mode, extra, level, so the level part is
         // painted last.
         ImageCache2.drawTile(painter, modeFrame.parts[Player.anchorOffsets[0][1][0]].tileIndex, centerX + Player.anchorOffsets[0][1][1] + modeFrame.parts[Player.anchorOffsets[0][1][0]].offsetX, baseY - Player.anchorOffsets[0][1][2] + modeFrame.parts[Player.anchorOffsets[0][1][0]].offsetY, 0, 0);
         ImageCache2.drawTile(painter, extraFrame.parts[Player.anchorOffsets[0][2][0]].tileIndex, centerX + Player.anchorOffsets[0][2][1] + extraFrame.parts[Player.anchorOffsets[0][2][0]].offsetX, baseY - Player.anchorOffsets[0][2][2] + extraFrame.parts[Player.anchorOffsets[0][2][0]].offsetY, 0, 0);
         ImageCache2.drawTile(painter, levelFrame.parts[Player.anchorOffsets[0][0][0]].tileIndex, centerX + Player.anchorOffsets[0][0][1] + levelFrame.parts[Player.anchorOffsets[0][0][0]].offsetX, baseY - Player.anchorOffsets[0][0][2] + levelFrame.parts[Player.anchorOffsets[0][0][0]].offsetY, 0, 0);
         int row;
         // Without a pointer, tile 989 is drawn on both sides of the focused row. When
         // frameCounter % 7 is 4, 5 or 6, each arrow moves 1 px inward, which makes them blink.
         if(!GameScreen.hasPointer) {
            for(row = 0; row < StringTable.focusLabels.length; ++row) {
               if(focusIndex == row) {
                  // Rows after the first are drawn 5 px higher.
                  int rowOffset = row > 0?-5:0;
                  ImageCache2.drawTile(painter, 989, AbilityTable.originX + 10 + (GameScreen.frameCounter % 7 > 3?1:0), AbilityTable.originY + 76 + row * rowSpacing + rowOffset, 2, DrawStyle.accent);
                  ImageCache2.drawTile(painter, 989, AbilityTable.originX + AbilityTable.panelWidth - 15 - (GameScreen.frameCounter % 7 > 3?1:0), AbilityTable.originY + 76 + row * rowSpacing + rowOffset, 0, DrawStyle.accent);
               }
            }
         }

         // Pointer devices show the current names on the buttons themselves. Key devices get
         // framed boxes, filled with the highlight colour when focused, with the names drawn at
         // rowSpacing and 2*rowSpacing below originY+66.
         if(GameScreen.hasPointer) {
            this.startButton.label = StringTable.modeNames[modeIndex];
            this.startButton.paint(painter);
            this.modeButton.label = StringTable.levelNames[modeIndex][levelIndex];
            this.modeButton.paint(painter);
         } else {
            Colors.drawFrame(this.startButton.x, this.startButton.y, this.startButton.width, this.startButton.height, painter);
            if(focusIndex == 1) {
               painter.setColor(Colors.highlightColor);
               painter.fillRect(this.startButton.x, this.startButton.y, this.startButton.width, this.startButton.height);
               Colors.drawFrame(this.startButton.x, this.startButton.y, this.startButton.width, this.startButton.height, painter);
            }

            Colors.drawFrame(this.modeButton.x, this.modeButton.y, this.modeButton.width, this.modeButton.height, painter);
            if(focusIndex == 2) {
               painter.setColor(Colors.highlightColor);
               painter.fillRect(this.modeButton.x, this.modeButton.y, this.modeButton.width, this.modeButton.height);
               Colors.drawFrame(this.modeButton.x, this.modeButton.y, this.modeButton.width, this.modeButton.height, painter);
            }

            BitmapFont.fontF.drawString(painter, StringTable.modeNames[modeIndex], AbilityTable.originX + 85, AbilityTable.originY + 66 + rowSpacing, 2);
            BitmapFont.fontF.drawString(painter, StringTable.levelNames[modeIndex][levelIndex], AbilityTable.originX + 85, AbilityTable.originY + 66 + (rowSpacing << 1), 2);
         }

         preview.left = AbilityTable.originX + AbilityTable.panelWidth / 2 - preview.width / 2;
         preview.top = AbilityTable.originY + 62;
         preview.hint = StringTable.screenTitle;
         preview.paint(painter);
         super.render(painter);
         painter.setColor(0);
      } catch (Exception e) {
         ;
      }

   }

   public final void onKey(int key) {
      // Every key goes to the name field, whatever row has focus.
      preview.handleKey(key);
   }

   public final void onAction(int action, Object data) {
      switch(action) {
      // Confirms the choice by sending the field text, the mode and the look; this screen stays
      // active.
      case 8000:
         // levelTable (look ids by mode) is an empty literal: the chosen look number goes as it is
         ServerPacketSender.getInstance().sendStringBytes(preview.getText(), modeIndex, modeIndex < levelTable.length ? levelTable[modeIndex][levelIndex] : levelIndex);
         break;
      case 8001:
         // If the main menu reports allEmpty, control goes straight to the game state; otherwise
         // it returns to the main menu.
         if(MainMenu.getInstance().allEmpty) {
            GameScreen.gameState.activate();
         } else {
            MainMenu.getInstance().activate();
         }
         break;
      case 8002:
         this.lastSelected = 1;
         focusIndex = 1;
         // lastSelected and focusIndex are both set to 1 just above, so the test always passes.
         // Each tap steps modeIndex back by one and wraps from 0 to the last mode: with three
         // modes, 0 becomes 2.
         if(this.lastSelected == focusIndex && --modeIndex < 0) {
            modeIndex = StringTable.modeNames.length - 1;
         }
         break;
      case 8003:
         this.lastSelected = 2;
         focusIndex = 2;
         // Steps levelIndex forward and wraps to 0. The limit always comes from levelNames[0],
         // whatever the mode.
         if(this.lastSelected == focusIndex && ++levelIndex > StringTable.levelNames[0].length - 1) {
            levelIndex = 0;
         }
      }

   }

   public final void onLeave() {
      // Each call adds one to cameraX and wraps it to 100 once it passes three screen widths plus
      // 100: on a 240-wide screen, 820 becomes 821 and is reset to 100.
      if(++AbilityTable.cameraX > GameScreen.screenWidth * 3 + 100) {
         AbilityTable.cameraX = 100;
      }

      // On pointer screens at least 320 wide, the soft buttons sit 26 px above the bottom edge. At
      // width 320 the centre is 160, which puts the left button at 0, the centre button at 125 and
      // the right button at 248.
      if(GameScreen.hasPointer && GameScreen.screenWidth >= 320) {
         if(this.leftButton != null) {
            this.leftButton.x = GameScreen.screenWidth / 2 - 160;
            this.leftButton.y = GameScreen.screenHeight - 26;
         }

         if(this.centerButton != null) {
            this.centerButton.x = GameScreen.screenWidth / 2 - 35;
            this.centerButton.y = GameScreen.screenHeight - 26;
         }

         if(this.rightButton != null) {
            this.rightButton.x = GameScreen.screenWidth / 2 + 88;
            this.rightButton.y = GameScreen.screenHeight - 26;
         }
      }

      // The level button is checked for a release before the mode button.
      if(this.modeButton != null) {
         this.modeButton.handlePointerRelease();
      }

      if(this.startButton != null) {
         this.startButton.handlePointerRelease();
      }
   }

   public static ModeSelectScreen getInstance() {
      // The first call builds the screen, and its constructor also resets the shared static
      // fields; later calls reuse that instance.
      if(instance == null) {
         instance = new ModeSelectScreen();
      }

      return instance;
   }

   public final void activate() {
      // The starting choice is taken from the frame counter each time the screen opens:
      // frameCounter 7 gives mode 1 and level style 3.
      modeIndex = GameScreen.frameCounter % 2;
      levelIndex = GameScreen.frameCounter % 4;
      super.activate();
   }

   public final void handleInput() {
      // Key index 2 moves focus up and wraps to the last row; index 8 moves it down and wraps to
      // row 0.
      if(GameScreen.keyPressed[2] && --focusIndex < 0) {
         focusIndex = StringTable.focusLabels.length - 1;
      }

      if(GameScreen.keyPressed[8] && ++focusIndex >= StringTable.focusLabels.length) {
         focusIndex = 0;
      }

      if(focusIndex == 0) {
         // On the name row, the field's timer item becomes the right soft button, and the field
         // updates each pass.
         this.rightButton = preview.timer;
         preview.update();
      }

      if(focusIndex == 1) {
         if(GameScreen.keyPressed[4] && --modeIndex < 0) {
            modeIndex = StringTable.modeNames.length - 1;
         }

         if(GameScreen.keyPressed[6] && ++modeIndex > StringTable.modeNames.length - 1) {
            modeIndex = 0;
         }

         // rightButton is cleared on the mode row and set again only when row 0 has focus.
         this.rightButton = null;
      }

      if(focusIndex == 2) {
         if(GameScreen.keyPressed[4] && --levelIndex < 0) {
            levelIndex = StringTable.levelNames[0].length - 1;
         }

         if(GameScreen.keyPressed[6] && ++levelIndex > StringTable.levelNames[0].length - 1) {
            levelIndex = 0;
         }
      }

      // A tap in the name row band, 65 px below the panel top and rowHeight tall, moves focus to
      // row 0.
      if(GameScreen.pointerEngaged && GameScreen.isPointerInRect(AbilityTable.originX + 5, AbilityTable.originY + 65, AbilityTable.panelWidth - 5, MainScreen3.rowHeight)) {
         focusIndex = 0;
      }

      // The base class sees this pass's keys before both key arrays are cleared.
      super.handleInput();
      GameScreen.clearKeyDown();
      GameScreen.clearKeyPressed();
   }
}
