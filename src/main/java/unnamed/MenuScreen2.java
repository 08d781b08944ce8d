/*
 * Shows a three-slot chooser in which each slot can hold a level name, a value, a description and
 * an avatar built from four icon frames, and hands the chosen name to the client for loading. The
 * parallel public arrays are indexed by slot 0–2 and are filled from outside; a null entry in
 * levelNames marks an empty slot. update() moves the selection by key or pointer, and onHide()
 * counts down a pointer press before calling openSelectedLevel(). handleEvent() routes button id
 * 1000 to opening the slot and 1001 to going back. paint() draws the slot frames first and then
 * the avatars and text, and show() falls back to the start menu when every slot is empty.
 */
package unnamed;

/**
 * One shared instance comes from getInstance(); the layout fields are fixed once in the
 * constructor from the screen size.
 */
public final class MenuScreen2 extends GameScreen implements ActionListener {
   private int menuY;
   public int[] values;
   public int[] iconIds3;
   /**
    * Static, so it keeps the last name passed to Client.select() across screens; it starts as ""
    * until a slot is opened.
    */
   public static String selectedLevel = "";
   /**
    * Per-slot value passed to Avatar.createDefault() when a slot's first icon frame is not ready
    * to draw.
    */
   public byte[] keys;
   private int itemWidth;
   private static MenuScreen2 instance;
   public String[] descriptions;
   public int[] iconIds2;
   public int[] iconIds4;
   /**
    * A slot index 0–2, or -1 after a pointer press outside the slot row, in which case no frame is
    * highlighted and onHide() opens nothing.
    */
   public int selectedIndex;
   private int itemSpacing;
   /**
    * Frames left before a pointer press opens the selected slot; update() sets it to 5 and
    * onHide() counts it down.
    */
   private int pressDelay;
   public boolean hasNoLevels = true;
   private int itemHeight;
   private int listBaseY;
   /**
    * Left edge of slot 0; slot i starts at startX + i * (itemWidth + itemSpacing).
    */
   private int startX;
   public int[] iconIds1;
   public String[] levelNames;
   private MenuButton firstButton;
   private int titleY;

   public MenuScreen2() {
      this.titleY = MainCanvas.screenHeight / 2 - 2;
      this.listBaseY = MainCanvas.screenHeight / 2 + 2;
      this.itemWidth = 48;
      this.itemHeight = 85;
      if(MainCanvas.screenWidth < 160) {
         this.itemWidth = 32;
      }

      this.itemSpacing = 7;
      // The shift binds looser than the subtraction, so the whole free width is halved: at width
      // 176, (176 - 144) >> 1 = 16, minus 5 gives 11.
      this.startX = (MainCanvas.screenWidth - 3 * this.itemWidth >> 1) - 5;
      // Centres a slot of height itemHeight on centerY, then moves it 10 pixels lower.
      this.menuY = MainCanvas.centerY - (this.itemHeight >> 1) + 10;
      // Pointer screens wider than 200 get larger slots; at width 240, 3 * 74 = 222 and (240 -
      // 222) >> 1 = 9.
      if(MainCanvas.hasPointerEvents && MainCanvas.screenWidth > 200) {
         this.itemWidth = 74;
         this.itemSpacing = 25;
         this.itemHeight = 110;
         this.startX = (MainCanvas.screenWidth - 3 * this.itemWidth >> 1) - 20;
         this.menuY = MainCanvas.centerY - (this.itemHeight >> 1);
         // Narrower pointer screens tighten the spacing, so the 240-wide case ends with startX = 9
         // - 6 = 3 instead of -11.
         if(MainCanvas.screenWidth < 320) {
            this.itemSpacing = 6;
            this.startX = (MainCanvas.screenWidth - 3 * this.itemWidth >> 1) - 6;
         }
      }

      super.leftButton = null;
      // Both the select and fire buttons send event 1000 and back sends 1001; all three route
      // through handleEvent().
      this.firstButton = new MenuButton(StringConstants.selectLabel, this, 1000, null);
      super.fireButton = new MenuButton("", this, 1000, null);
      super.reset = new MenuButton(StringConstants.backLabel, this, 1001, null);
      super.leftButton = this.firstButton;
      // On pointer devices only the back button stays, so a slot is opened by touching it.
      if(MainCanvas.hasPointerEvents) {
         super.fireButton = null;
         super.leftButton = null;
      }

      if(MainCanvas.hasPointerEvents && MainCanvas.screenWidth >= 320) {
         super.reset.x = MainCanvas.screenWidth / 2 + 88;
         super.reset.y = MainCanvas.screenHeight - 26;
      }

   }

   @Override
   public final void update() {
      super.update();
      // Key slot 6 steps right through the slots and wraps from 2 to 0; key slot 4 steps back and
      // wraps from 0 to 2.
      if(MainCanvas.keyTriggered[6]) {
         ++this.selectedIndex;
         if(this.selectedIndex >= 3) {
            this.selectedIndex = 0;
         }
      }

      if(MainCanvas.keyTriggered[4]) {
         --this.selectedIndex;
         if(this.selectedIndex < 0) {
            this.selectedIndex = 2;
         }
      }

      // The hit box covers three slot widths plus three spacings, and the column is (pointerX -
      // startX) / (itemWidth + itemSpacing), clamped to 0–2; with startX 3 and step 80, pointerX
      // 170 gives 167 / 80 = 2.
      if(MainCanvas.hasPointer && MainCanvas.isPointerInside(this.startX, this.menuY, 3 * (this.itemWidth + this.itemSpacing), this.itemHeight)) {
         int index;
         if((index = (MainCanvas.pointerX - this.startX) / (this.itemWidth + this.itemSpacing)) > 2) {
            index = 2;
         }

         if(index < 0) {
            index = 0;
         }

         this.selectedIndex = index;
      }

      // A press inside the row arms the five-frame delay, and one outside clears the selection so
      // the pending open in onHide() is skipped.
      if(MainCanvas.pointerActive) {
         if(MainCanvas.isPointerInside(this.startX, this.menuY, 3 * (this.itemWidth + this.itemSpacing), this.itemHeight)) {
            this.pressDelay = 5;
         } else {
            this.selectedIndex = -1;
         }
      }

      // Clearing the key state after handling means each trigger acts only once.
      MainCanvas.clearKeyState();
      MainCanvas.clearKeyFlags();
   }

   @Override
   public final void onHide() {
      // Advances the shared scroll counter and wraps it back to 100 once it passes 3 * screenWidth
      // + 100, which is 820 at width 240.
      if(++EffectTypes.scrollCounter > MainCanvas.screenWidth * 3 + 100) {
         EffectTypes.scrollCounter = 100;
      }

      // A pointer press opens the selected entry after a short delay.
      if(this.pressDelay > 0) {
         --this.pressDelay;
         if(this.pressDelay == 0 && this.selectedIndex >= 0) {
            this.openSelectedLevel();
         }
      }

   }

   /**
    * Expects selectedIndex in 0–2. An empty slot sends the player back to the start menu instead
    * of loading anything.
    */
   private void openSelectedLevel() {
      if(this.levelNames[this.selectedIndex] != null) {
         selectedLevel = this.levelNames[this.selectedIndex];
         Client.getInstance().select(this.levelNames[this.selectedIndex]);
         // A loading notice is shown and isLoading is raised once the selection has been sent to
         // the client.
         MainCanvas.showNotice(StringConstants.loadingText);
         MainCanvas.isLoading = true;
      } else {
         StartMenuScreen.getInstance().show();
      }

   }

   @Override
   public final void handleEvent(int eventId, Object source) {
      switch(eventId) {
      case 1000:
         this.openSelectedLevel();
         return;
      case 1001:
         // Back resets the server connection first and then resumes the main canvas.
         ServerConnection.getInstance().resetConnection();
         MainCanvas.instance.resume();
         break;
      default:
         break;
      }
   }

   @Override
   public final void show() {
      // Map data is released and a collection is requested before the screen is shown.
      MapInfo.release();
      System.gc();
      super.show();
      // levelNames must be filled before show(); the flag stays true only if every slot is null.
      this.hasNoLevels = true;

      for(int index = 0; index < this.levelNames.length; ++index) {
         if(this.levelNames[index] != null) {
            this.hasNoLevels = false;
            break;
         }
      }

      if(this.hasNoLevels) {
         StartMenuScreen.getInstance().show();
      }

   }

   public static MenuScreen2 getInstance() {
      if(instance == null) {
         instance = new MenuScreen2();
      }

      return instance;
   }

   @Override
   public final void paint(ScaledGraphics graphics) {
      MainCanvas.drawBackground(graphics);

      int index;
      // The first pass draws all three frames, whether the slot is filled or not, highlighting the
      // selected one and bordering each.
      for(index = 0; index < 3; ++index) {
         if(this.selectedIndex == index) {
            ButtonFrame.drawSelected(this.startX + index * (this.itemWidth + this.itemSpacing), this.menuY, this.itemWidth, this.itemHeight, graphics);
         } else {
            ButtonFrame.drawNormal(this.startX + index * (this.itemWidth + this.itemSpacing), this.menuY, this.itemWidth, this.itemHeight, graphics);
         }

         ButtonFrame.drawBorder(this.startX + index * (this.itemWidth + this.itemSpacing), this.menuY, this.itemWidth, this.itemHeight, graphics);
      }

      // The second pass draws content only for slots with a name.
      for(index = 0; index < 3; ++index) {
         if(this.levelNames[index] != null) {
            MenuFrame icon1 = EffectTypes.frames[this.iconIds1[index]];
            MenuFrame icon2 = EffectTypes.frames[this.iconIds2[index]];
            MenuFrame icon3 = EffectTypes.frames[this.iconIds3[index]];
            MenuFrame icon4 = EffectTypes.frames[this.iconIds4[index]];
            // Fall back to a default avatar while the first icon's frames are not loaded.
            boolean useDefault = false;
            // The first icon counts as ready only when it has at least 8 parts and every part is
            // non-null with its frame ready in SpriteCache; otherwise only that icon is replaced
            // by a default avatar.
            if(icon1.parts != null && icon1.parts.length >= 8) {
               for(int part = 0; part < icon1.parts.length; ++part) {
                  if(icon1.parts[part] == null || !SpriteCache.isFrameReady(icon1.parts[part].frame)) {
                     useDefault = true;
                     break;
                  }
               }
            } else {
               useDefault = true;
            }

            if(useDefault) {
               Avatar.prepare();
               icon1 = Avatar.createDefault(this.keys[index]);
            }

            // Horizontal centre of slot index, used as the anchor for the avatar parts and for the
            // text in the pointer layout.
            int centerX = this.startX + index * (this.itemWidth + this.itemSpacing) + this.itemWidth / 2;
            // The four layers are drawn back to front in the order icon4, icon2, icon3, icon1. For
            // each layer, partLayout[0][k] gives the part index to draw, an x offset that is added
            // and a y offset that is subtracted from baseY, and the part's own offsets are added
            // on top.
            if(!MainCanvas.hasPointerEvents) {
               int baseY = this.menuY + this.itemHeight / 2 + 16;
               SpriteCache.drawFrame(graphics, icon4.parts[Avatar.partLayout[0][3][0]].frame, centerX + Avatar.partLayout[0][3][1] + icon4.parts[Avatar.partLayout[0][3][0]].offsetX, baseY - Avatar.partLayout[0][3][2] + icon4.parts[Avatar.partLayout[0][3][0]].offsetY, 0, 0);
               SpriteCache.drawFrame(graphics, icon2.parts[Avatar.partLayout[0][1][0]].frame, centerX + Avatar.partLayout[0][1][1] + icon2.parts[Avatar.partLayout[0][1][0]].offsetX, baseY - Avatar.partLayout[0][1][2] + icon2.parts[Avatar.partLayout[0][1][0]].offsetY, 0, 0);
               SpriteCache.drawFrame(graphics, icon3.parts[Avatar.partLayout[0][2][0]].frame, centerX + Avatar.partLayout[0][2][1] + icon3.parts[Avatar.partLayout[0][2][0]].offsetX, baseY - Avatar.partLayout[0][2][2] + icon3.parts[Avatar.partLayout[0][2][0]].offsetY, 0, 0);
               SpriteCache.drawFrame(graphics, icon1.parts[Avatar.partLayout[0][0][0]].frame, centerX + Avatar.partLayout[0][0][1] + icon1.parts[Avatar.partLayout[0][0][0]].offsetX, baseY - Avatar.partLayout[0][0][2] + icon1.parts[Avatar.partLayout[0][0][0]].offsetY, 0, 0);
               // Without pointer input, only the selected slot's name, value and description are
               // shown, centred above the whole row.
               if(this.selectedIndex == index) {
                  BitmapFont.fontDigits.drawText(graphics, StringConstants.infoLabels[0] + ": " + this.levelNames[index], MainCanvas.centerX, this.menuY - 45, 2);
                  BitmapFont.fontCaption.drawTextShadow(graphics, StringConstants.infoLabels[1] + ": " + this.values[index], MainCanvas.centerX, this.menuY - 28, 2, BitmapFont.fontSmall);
                  BitmapFont.fontCaption.drawTextShadow(graphics, this.descriptions[index], MainCanvas.centerX, this.menuY - 16, 2, BitmapFont.fontSmall);
               }
            } else {
               int baseY = this.menuY + this.itemHeight / 2 - 5;
               SpriteCache.drawFrame(graphics, icon4.parts[Avatar.partLayout[0][3][0]].frame, centerX + Avatar.partLayout[0][3][1] + icon4.parts[Avatar.partLayout[0][3][0]].offsetX, baseY - Avatar.partLayout[0][3][2] + icon4.parts[Avatar.partLayout[0][3][0]].offsetY, 0, 0);
               SpriteCache.drawFrame(graphics, icon2.parts[Avatar.partLayout[0][1][0]].frame, centerX + Avatar.partLayout[0][1][1] + icon2.parts[Avatar.partLayout[0][1][0]].offsetX, baseY - Avatar.partLayout[0][1][2] + icon2.parts[Avatar.partLayout[0][1][0]].offsetY, 0, 0);
               SpriteCache.drawFrame(graphics, icon3.parts[Avatar.partLayout[0][2][0]].frame, centerX + Avatar.partLayout[0][2][1] + icon3.parts[Avatar.partLayout[0][2][0]].offsetX, baseY - Avatar.partLayout[0][2][2] + icon3.parts[Avatar.partLayout[0][2][0]].offsetY, 0, 0);
               SpriteCache.drawFrame(graphics, icon1.parts[Avatar.partLayout[0][0][0]].frame, centerX + Avatar.partLayout[0][0][1] + icon1.parts[Avatar.partLayout[0][0][0]].offsetX, baseY - Avatar.partLayout[0][0][2] + icon1.parts[Avatar.partLayout[0][0][0]].offsetY, 0, 0);
               BitmapFont.fontDigits.drawText(graphics, this.levelNames[index], centerX, this.menuY + this.itemHeight / 2 + 5, 2);
               BitmapFont.fontCaption.drawText(graphics, StringConstants.infoLabels[1] + ": " + this.values[index], centerX, this.menuY + this.itemHeight / 2 + 22, 2);
               if(MainCanvas.screenWidth > 200) {
                  BitmapFont.fontCaption.drawText(graphics, this.descriptions[index], centerX, this.menuY + this.itemHeight / 2 + 34, 2);
               }
            }
         }
      }

      // The base screen paints last, so its buttons lie over the slots.
      super.paint(graphics);
   }
}
