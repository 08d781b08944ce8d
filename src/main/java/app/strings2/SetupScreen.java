/*
 * Shows a setup panel where the player types a name into a text field and picks two options, one
 * from a first list and one from a second list, with a preview made of three sprite tiles. The
 * selection lives in static fields shared with the single instance returned by getInstance. On
 * touch devices two option buttons step the values through onAction; on key devices handleInput
 * moves a focus index between rows and the side keys change the focused value. Confirm sends the
 * typed text, the first index and the table value for the chosen pair; cancel either starts the
 * session manager or opens the save slot screen.
 */
package app.strings2;

public final class SetupScreen extends GameScreen implements ActionListener {
   private static TextInputField dial;
   private static SetupScreen instance;
   private static int selectedIndex;
   private static int subIndex;
   private static int focusIndex;
   private static int[][] optionTable = new int[][]{};
   private static int[] leftIcons = new int[]{9, 0};
   private static int[] rightIcons = new int[]{10, 1};
   private Button nameButton;
   private Button roleButton;
   private int pressedKind = 0;

   /**
    * Screens 128 wide get a 128x120 panel at the top; others get 170x190, centred horizontally and
    * offset down by (height minus 220)/2, e.g. 20 on a 240x260 screen.
    */
   public SetupScreen() {
      if (Actions.screenWidth == 128) {
         EffectTypes.setSize(128, 120);
         EffectTypes.originX = (Actions.screenWidth - 128) / 2;
         EffectTypes.originY = 0;
      } else {
         EffectTypes.setSize(170, 190);
         EffectTypes.originX = (Actions.screenWidth - 170) / 2;
         EffectTypes.originY = (Actions.screenHeight - 220) / 2;
      }

      selectedIndex = 1;
      dial = new TextInputField();
      dial.title = StringTable.promptText;
      dial.width = 100;
      dial.x = EffectTypes.originX + 45;
      // The second assignment wins, centring the field on the panel; paint repeats it every frame.
      dial.x = EffectTypes.originX + EffectTypes.panelWidth / 2 - dial.width / 2;
      dial.y = EffectTypes.originY + 62;
      if (Actions.screenWidth == 128) {
         dial.width = 60;
      }

      dial.height = 26;
      dial.focused = true;
      dial.setInputMode(0);
      selectedIndex = 1;
      subIndex = 0;
      // Action codes 8000 to 8003 are the ones onAction handles.
      this.centerButton = new Button(StringTable.confirmLabel, this, 8000, (Object)null);
      this.leftButton = new Button(StringTable.cancelLabel, this, 8001, (Object)null);
      // Both option buttons are horizontally centred, 100 and 140 pixels below the panel top.
      this.nameButton = new Button("", this, 8002, (Object)null, EffectTypes.originX + EffectTypes.panelWidth / 2 - GameScreen.buttonWidth / 2, EffectTypes.originY + 70 + 30);
      this.roleButton = new Button("", this, 8003, (Object)null, EffectTypes.originX + EffectTypes.panelWidth / 2 - GameScreen.buttonWidth / 2, EffectTypes.originY + 70 + 70);
      // The field's repeat timer fills the third soft button slot while the text field has focus.
      this.pauseButton = dial.repeatTimer;
   }

   @Override
   public final void paint(ScaledGraphics g) {
      try {
         Actions.drawBackground(g);
         Background.drawPanel(EffectTypes.originX, EffectTypes.originY, EffectTypes.panelWidth, EffectTypes.panelHeight, g);
         // Row spacing for the focus arrows and key-mode labels halves on 128-wide screens.
         byte rowSpacing = 40;
         if (Actions.screenWidth == 128) {
            rowSpacing = 20;
         }

         // leftIcons and rightIcons hold two entries, so selectedIndex must stay below 2 here; an
         // index out of range throws and the catch skips the rest of the frame.
         int optionIcon = optionTable[selectedIndex][subIndex];
         int leftIcon = leftIcons[selectedIndex];
         int rightIcon = rightIcons[selectedIndex];
         SpriteFrame optionFrame = EffectTypes.frames[optionIcon];
         SpriteFrame leftFrame = EffectTypes.frames[leftIcon];
         SpriteFrame rightFrame = EffectTypes.frames[rightIcon];
         int centerX = Actions.screenWidth / 2;
         int baseY = EffectTypes.originY + 50;
         // Each tile uses a Player.frameOffsets[0][k] row of part index, x offset and y offset,
         // with the y offset measured upward from baseY; the option tile is drawn last so it sits
         // on top.
         TileCache.drawTile(g, leftFrame.parts[Player.frameOffsets[0][1][0]].tileId, centerX + Player.frameOffsets[0][1][1] + leftFrame.parts[Player.frameOffsets[0][1][0]].offsetX, baseY - Player.frameOffsets[0][1][2] + leftFrame.parts[Player.frameOffsets[0][1][0]].offsetY, 0, 0);
         TileCache.drawTile(g, rightFrame.parts[Player.frameOffsets[0][2][0]].tileId, centerX + Player.frameOffsets[0][2][1] + rightFrame.parts[Player.frameOffsets[0][2][0]].offsetX, baseY - Player.frameOffsets[0][2][2] + rightFrame.parts[Player.frameOffsets[0][2][0]].offsetY, 0, 0);
         TileCache.drawTile(g, optionFrame.parts[Player.frameOffsets[0][0][0]].tileId, centerX + Player.frameOffsets[0][0][1] + optionFrame.parts[Player.frameOffsets[0][0][0]].offsetX, baseY - Player.frameOffsets[0][0][2] + optionFrame.parts[Player.frameOffsets[0][0][0]].offsetY, 0, 0);
         int row;
         if (!Actions.touchSupported) {
            for(row = 0; row < StringTable.focusLabels.length; ++row) {
               if (focusIndex == row) {
                  int offsetY = row > 0 ? -5 : 0;
                  // Arrows flank the focused row and shift 1 pixel inward on ticks 4 to 6 of every
                  // 7; rows after the first are raised 5 pixels.
                  TileCache.drawTile(g, 989, EffectTypes.originX + 10 + (Actions.idleTicks % 7 > 3 ? 1 : 0), EffectTypes.originY + 76 + row * rowSpacing + offsetY, 2, Colors.arrowColor);
                  TileCache.drawTile(g, 989, EffectTypes.originX + EffectTypes.panelWidth - 15 - (Actions.idleTicks % 7 > 3 ? 1 : 0), EffectTypes.originY + 76 + row * rowSpacing + offsetY, 0, Colors.arrowColor);
               }
            }
         }

         // On touch screens the option buttons carry the labels; otherwise frames are drawn at the
         // same spots, the focused one is filled, and the labels are drawn separately.
         if (Actions.touchSupported) {
            this.nameButton.text = StringTable.firstOptions[selectedIndex];
            this.nameButton.paint(g);
            this.roleButton.text = StringTable.secondOptions[selectedIndex][subIndex];
            this.roleButton.paint(g);
         } else {
            Background.drawFrame(this.nameButton.x, this.nameButton.y, this.nameButton.width, this.nameButton.height, g);
            if (focusIndex == 1) {
               g.setColor(Background.highlightColor);
               g.fillRect(this.nameButton.x, this.nameButton.y, this.nameButton.width, this.nameButton.height);
               Background.drawFrame(this.nameButton.x, this.nameButton.y, this.nameButton.width, this.nameButton.height, g);
            }

            Background.drawFrame(this.roleButton.x, this.roleButton.y, this.roleButton.width, this.roleButton.height, g);
            if (focusIndex == 2) {
               g.setColor(Background.highlightColor);
               g.fillRect(this.roleButton.x, this.roleButton.y, this.roleButton.width, this.roleButton.height);
               Background.drawFrame(this.roleButton.x, this.roleButton.y, this.roleButton.width, this.roleButton.height, g);
            }

            BitmapFont.Large.drawText(g, StringTable.firstOptions[selectedIndex], EffectTypes.originX + 85, EffectTypes.originY + 66 + rowSpacing, 2);
            BitmapFont.Large.drawText(g, StringTable.secondOptions[selectedIndex][subIndex], EffectTypes.originX + 85, EffectTypes.originY + 66 + 2 * rowSpacing, 2);
         }

         dial.x = EffectTypes.originX + EffectTypes.panelWidth / 2 - dial.width / 2;
         dial.y = EffectTypes.originY + 62;
         dial.hintText = StringTable.promptText;
         dial.paint(g);
         super.paint(g);
         g.setColor(0);
      } catch (Exception e) {
         ;
      }
   }

   @Override
   public final void onKey(int keyCode) {
      dial.handleKey(keyCode);
   }

   @Override
   public final void onAction(int action, Object data) {
      switch(action) {
      case 8000:
         // The table value for the current pair is sent with the typed text and the first index.
         PacketSender.getInstance().sendStringTwoBytes(dial.getText(), selectedIndex, optionTable[selectedIndex][subIndex]);
         break;
      case 8001:
         if (SaveSlotScreen.getInstance().empty) {
            Actions.sessionManager.start();
         } else {
            SaveSlotScreen.getInstance().open();
         }
         break;
      case 8002:
         // pressedKind and focusIndex are set to the same value just before the test, so each tap
         // moves selectedIndex back one, wrapping from 0 to the last option.
         this.pressedKind = 1;
         focusIndex = 1;
         if (this.pressedKind == focusIndex && --selectedIndex < 0) {
            selectedIndex = StringTable.firstOptions.length - 1;
         }
         break;
      case 8003:
         this.pressedKind = 2;
         focusIndex = 2;
         // Each tap moves subIndex forward one, wrapping to 0 past the last entry of
         // secondOptions[0], the row whose length bounds every first option.
         if (this.pressedKind == focusIndex && ++subIndex > StringTable.secondOptions[0].length - 1) {
            subIndex = 0;
         }
      }

   }

   @Override
   public final void onHide() {
      // frameCounter counts up and jumps back to 100 once it passes three screen widths plus 100,
      // e.g. after 820 on a 240-wide screen.
      if (++EffectTypes.frameCounter > Actions.screenWidth * 3 + 100) {
         EffectTypes.frameCounter = 100;
      }

      // Wide touch screens place the soft buttons in a row 26 pixels above the bottom: cancel 160
      // left of centre, confirm 35 left, the third 88 right.
      if (Actions.touchSupported && Actions.screenWidth >= 320) {
         if (this.leftButton != null) {
            this.leftButton.x = Actions.screenWidth / 2 - 160;
            this.leftButton.y = Actions.screenHeight - 26;
         }

         if (this.centerButton != null) {
            this.centerButton.x = Actions.screenWidth / 2 - 35;
            this.centerButton.y = Actions.screenHeight - 26;
         }

         if (this.pauseButton != null) {
            this.pauseButton.x = Actions.screenWidth / 2 + 88;
            this.pauseButton.y = Actions.screenHeight - 26;
         }
      }

      // Running the option buttons' update here is what turns their taps into onAction calls 8003
      // and 8002.
      if (this.roleButton != null) {
         this.roleButton.update();
      }

      if (this.nameButton != null) {
         this.nameButton.update();
      }

   }

   /**
    * Lazy single instance; building it resets the shared selection fields.
    */
   public static SetupScreen getInstance() {
      if (instance == null) {
         instance = new SetupScreen();
      }

      return instance;
   }

   @Override
   public final void enterFullScreen() {
      // Starts from a selection taken from the tick count: idleTicks 7 gives selectedIndex 1 and
      // subIndex 3.
      selectedIndex = Actions.idleTicks % 2;
      subIndex = Actions.idleTicks % 4;
      super.enterFullScreen();
   }

   @Override
   public final void handleInput() {
      // Keys 2 and 8 step focus backward and forward through the rows counted by focusLabels,
      // wrapping at both ends.
      if (Actions.keyTapFlags[2] && --focusIndex < 0) {
         focusIndex = StringTable.focusLabels.length - 1;
      }

      if (Actions.keyTapFlags[8] && ++focusIndex >= StringTable.focusLabels.length) {
         focusIndex = 0;
      }

      // Only the text field row ticks the field and shows its repeat timer in the third soft
      // button slot; the first-option row empties that slot and the second row leaves it as it
      // was.
      if (focusIndex == 0) {
         this.pauseButton = dial.repeatTimer;
         dial.tick();
      }

      if (focusIndex == 1) {
         // Keys 4 and 6 step the focused value back and forward with wrap-around.
         if (Actions.keyTapFlags[4]) {
            --selectedIndex;
            if (selectedIndex < 0) {
               selectedIndex = StringTable.firstOptions.length - 1;
            }
         }

         if (Actions.keyTapFlags[6]) {
            ++selectedIndex;
            if (selectedIndex > StringTable.firstOptions.length - 1) {
               selectedIndex = 0;
            }
         }

         this.pauseButton = null;
      }

      if (focusIndex == 2) {
         if (Actions.keyTapFlags[4]) {
            --subIndex;
            if (subIndex < 0) {
               subIndex = StringTable.secondOptions[0].length - 1;
            }
         }

         if (Actions.keyTapFlags[6]) {
            ++subIndex;
            if (subIndex > StringTable.secondOptions[0].length - 1) {
               subIndex = 0;
            }
         }
      }

      // A tap over the text field area moves focus back to it.
      if (Actions.pointerPending && Actions.isPointerInside(EffectTypes.originX + 5, EffectTypes.originY + 65, EffectTypes.panelWidth - 5, GameScreen.titleY)) {
         focusIndex = 0;
      }

      // Key state is cleared only after the base class has read it, so each tap is handled once.
      super.handleInput();
      Actions.clearKeys();
      Actions.clearKeyFlags();
   }
}
