/*
 * Full-screen menu that shows a titled panel with option buttons. When a selection is confirmed,
 * it wipes the record store, saves the chosen code under choiceKey and exits the process. activate
 * sets the stage, picks the next background, sizes and centres the panel and creates the two
 * soft-key commands. handleInput turns a pointer tap inside the first button band into a selection
 * and fires onAction(1000). render draws from the same menuX/menuY, so activate must run before
 * render or input.
 */
package game.core;

/**
 * Menu screen that stores the chosen option, clears cached resources and exits.
 */
public final class ResetMenuScreen extends MainScreen3 implements Listener {

   private static String leftCommandLabel;
   private static String rightCommandLabel;
   private static String titleLabel;
   private static String firstOptionLabel;
   private static String secondOptionLabel;
   private static String thirdOptionLabel;
   private static String fallbackOptionLabel;
   private static String choiceKey;

   private int menuX;
   private int menuY;
   private int menuWidth;
   private int menuHeight;

   /**
    * -1 means nothing is selected; pointer devices start there, and key-only devices start on
    * option 0.
    */
   private int selectedIndex = -1;

   public ResetMenuScreen() {
   }

   @Override
   public final void onLeave() {
      // Scrolls the background camera one unit per call and wraps it to 100 once it passes three
      // screen widths plus 100; on a 240-wide screen that means past 820.
      AbilityTable.cameraX++;
      if (AbilityTable.cameraX > GameScreen.screenWidth * 3 + 100) {
         AbilityTable.cameraX = 100;
      }
      super.onLeave();
   }

   @Override
   public final void activate() {
      // Style 2 forces stage 0; otherwise the bgIndex stored by the previous activation is used,
      // before a new one is picked below.
      AbilityTable.viewHeight = GameScreen.screenHeight;
      if (GameScreen.styleIndex == 2) {
         GameScreen.setStage(0);
      } else {
         GameScreen.setStage(Settings2.bgIndex);
      }

      super.activate();

      if (AbilityTable.pendingDialog != null) {
         AbilityTable.pendingDialog = null;
      }

      // Picks 0 to 8 from the clock and maps 5 and 6 to 4, so only 0 to 4, 7 and 8 are ever
      // stored.
      Settings2.bgIndex = (byte)(System.currentTimeMillis() % 9L);
      if (Settings2.bgIndex == 5 || Settings2.bgIndex == 6) {
         Settings2.bgIndex = 4;
      }

      AbilityTable.setFlag(true);
      AbilityTable.cameraX = 100;

      // The panel is 170x200, or 126x160 on a 128-wide screen or one at most 208 high; a 240x320
      // screen gives menuX 35 and menuY 60.
      menuWidth = 170;
      menuHeight = 200;
      if (GameScreen.screenWidth == 128 || GameScreen.screenHeight <= 208) {
         menuWidth = 126;
         menuHeight = 160;
      }

      menuX = GameScreen.screenWidth / 2 - menuWidth / 2;
      menuY = GameScreen.screenHeight / 2 - menuHeight / 2;
      // Short screens lift the panel by 10 pixels.
      if (GameScreen.screenHeight <= 250) {
         menuY -= 10;
      }

      this.leftButton = new MenuItem2(leftCommandLabel, GameScreen.instance, 8884, null);
      this.rightButton = new MenuItem2(rightCommandLabel, GameScreen.instance, 8885, null);

      this.selectedIndex = -1;
      if (!GameScreen.hasPointer) {
         this.selectedIndex = 0;
      }
   }

   @Override
   public final void handleInput() {
      int[] actions = new int[]{0};
      // Any of keys 2, 4, 6 or 8 moves the selection to option 0, the only entry in actions.
      if (GameScreen.keyPressed[2] || GameScreen.keyPressed[4] || GameScreen.keyPressed[6] || GameScreen.keyPressed[8]) {
         int previousIndex = this.selectedIndex;
         this.selectedIndex = 0;
      }

      int relativeY;
      // A tap counts only within 35 pixels below menuY + 45, so relativeY / 35 is always 0, and a
      // tap selects and confirms the first option at once.
      if (GameScreen.pointerEngaged && GameScreen.pointerStartedFlag && (relativeY = GameScreen.pointerY - (menuY + 45)) >= 0 && relativeY < 35) {
         this.selectedIndex = relativeY / 35;
         this.onAction(1000, null);
      }

      super.handleInput();
   }

   @Override
   public final void render(Graphics2 g) {
      // Background
      g.setColor(0);
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      GameScreen.drawBackground(g);

      // Menu panel background
      Colors.drawPanel(this.menuX, this.menuY, this.menuWidth, this.menuHeight, g);

      // Title
      String title = titleLabel;
      g.setColor(Colors.panelFill);
      g.fillRoundRect(GameScreen.halfWidth - BitmapFont.fontO.measureWidth(title) / 2 - 12, this.menuY + 7,
              BitmapFont.fontO.measureWidth(title) + 22, 24, 6, 6);
      g.setColor(Colors.panelAccent);
      g.drawRoundRect(GameScreen.halfWidth - BitmapFont.fontO.measureWidth(title) / 2 - 12, this.menuY + 7,
              BitmapFont.fontO.measureWidth(title) + 22, 24, 6, 6);
      BitmapFont.fontO.drawString(g, title, GameScreen.halfWidth, this.menuY + 12, 2);

      // Buttons
      String[] labels = new String[]{firstOptionLabel, secondOptionLabel, thirdOptionLabel};
      int[] actions = new int[]{0};
      int by = this.menuY + 50;

      for (int i = 0; i < actions.length; i++) {
         String label = (actions[0] >= 0 && actions[0] < labels.length) ? labels[actions[0]] : fallbackOptionLabel;

         // Draw button background
         g.setColor(Colors.panelFill);
         // The clip limits the 28-pixel bar to the panel's inner width, 10 pixels in from each
         // side.
         g.setClip(this.menuX + 10, by, this.menuWidth - 20, 28);
         g.setColor(0x574949);
         g.fillRect(this.menuX + 10, by, this.menuWidth - 20, 28);

         // Highlight if selected
         if (this.selectedIndex == 0) {
            g.setColor(Colors.panelAccent);
            g.setClip(this.menuX + 10, by, this.menuWidth - 20, 28);
            g.setColor(0xA8A8A8);
            g.fillRect(this.menuX + 10, by, this.menuWidth - 20, 28);
         }

         // Button text
         BitmapFont.fontF.drawString(g, label, this.menuX + this.menuWidth / 2, by + 8, 2);
      }

      // The soft-key buttons are drawn after the menu so they appear above it.
      super.render(g);
      Colors.drawButtons(g, this.leftButton, this.centerButton, this.rightButton);
   }

   @Override
   public final void onAction(int msgType, Object data) {
      switch (msgType) {
         case 1000:
            int[] actions = new int[]{0};
            // The range check makes an unconfirmed -1 selection do nothing; a valid index maps
            // through actions to the code saved before exit.
            if (this.selectedIndex >= 0 && this.selectedIndex < actions.length) {
               int disconnectCode = actions[this.selectedIndex];
               GameScreen.overlay = null;
               // The store is cleared before the write, so the clear cannot wipe the new value;
               // the process then exits with status -1.
               RMS.clearAll();
               RMS.writeInt(choiceKey, disconnectCode);
               System.exit(-1);
            }
            break;
      }
   }

   static {
      leftCommandLabel = decodeString13(new byte[] { });
      rightCommandLabel = decodeString13(new byte[] { });
      titleLabel = decodeString13(new byte[] { });
      firstOptionLabel = decodeString13(new byte[] { });
      secondOptionLabel = decodeString13(new byte[] { });
      thirdOptionLabel = decodeString13(new byte[] { });
      fallbackOptionLabel = decodeString13(new byte[] { });
      choiceKey = decodeString13(new byte[] { });
   }

   /**
    * Same checksum-verified decoder as the quest steps, used for every label here and for the
    * record key.
    */
   private static String decodeString13(byte[] data) {
      if (data.length < 2) return "";

      int dataLen = data.length - 2;
      byte[] decoded = new byte[dataLen];
      byte[] key = {};
      if (key.length == 0) return "";
      for (int i = 0; i < dataLen; i++) {
         decoded[i] = (byte) ((data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 0xF] & 0xFF));
         decoded[i] = (byte) (((decoded[i] & 0xFF) - (key[i & 0xF] & 0xFF)) & 0xFF);
      }

      int checksum = 0;
      for (int i = 0; i < dataLen; i++) {
         checksum = (checksum * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
      }

      int expected = ((data[dataLen] & 0xFF) << 8) | (data[dataLen + 1] & 0xFF);
      if (checksum != expected) {

         return "";
      }

      try {
         return new String(decoded, 0, dataLen, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }
}
