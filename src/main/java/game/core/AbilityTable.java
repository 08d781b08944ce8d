/*
 * Holds the world state that the server message handler fills and the bot tasks read, as static
 * vectors and tables, and runs the single in-game screen over that state. Each frame, onLeave
 * moves the local player from the held arrow keys, reports the position to the server, advances
 * the effects and recentres the camera. handleInput turns the fire key into a pick-up, an attack
 * or an NPC talk, tried in that order. render draws the world in map coordinates under a camera
 * shift, then draws the status and chat in screen coordinates. Requests go out through
 * ServerPacketSender, and menu commands go to MenuController first, then to the game canvas.
 */
package game.core;

import javax.microedition.lcdui.Image;

/**
 * The in-game screen and the state of the world the player is in.
 *
 * The world: the monsters ({@link #combatants}), the items lying on the ground ({@link #motions}),
 * the other players ({@link #players}), the NPCs ({@link #npcs}), the party ({@link #partyMembers})
 * and the tables the server sends with its static data. The server message handler fills them;
 * the bot tasks read them.
 *
 * The screen ({@link #getInstance()}, also {@link #gameScreen}) draws the map, the characters,
 * the monsters, the ground items and the player's HP/MP/level/exp/gold, moves the player with
 * the arrow keys, keeps the panel the server opened ({@link #equipMode}) and the trade
 * handshake, and passes menu commands on to the {@link MenuController}.
 */
public final class AbilityTable extends MainScreen3 {
   /**
    * Created on first use by getInstance, which sets gameScreen in the same step.
    */
   private static AbilityTable instance;
   /** The in-game screen once it exists. */
   public static AbilityTable gameScreen;

   // --- the world ---
   /** Monsters on the map (Combatant). */
   public static SyncVector combatants = new SyncVector();
   /** Items lying on the map (Motion). */
   public static SyncVector motions = new SyncVector();
   /** Other players on the map (Player). */
   public static SyncVector players = new SyncVector();
   /** NPCs on the map (Player; Player.kind is the NPC's kind). */
   public static SyncVector npcs = new SyncVector();
   /** The party, leader first (Peer). */
   public static SyncVector partyMembers = new SyncVector();
   /** Players waiting to join the local player's group. */
   public static SyncVector members = new SyncVector();
   /** Teleport points of the map (Command2). */
   public static SyncVector commands = new SyncVector();
   /** Timed effects on the local player (TimedBuff). */
   public static SyncVector statusEffects = new SyncVector();
   /** Effects drawn on the map. */
   public static SyncVector flyingSprites = new SyncVector();
   /**
    * Updated each frame in onLeave, but only while the players vector is not empty.
    */
   public static SyncVector homingShots = new SyncVector();
   public static SyncVector messageList = new SyncVector();
   public static SyncVector itemList = new SyncVector();
   public static SyncVector unitList = new SyncVector();
   public static SyncVector eventList = new SyncVector();
   /** Requests waiting for an answer. */
   public static SyncVector pendingQueue = new SyncVector();

   // --- static data from the server ---
   public static AbilityDef[] definitions;
   /** Experience needed for each level. */
   public static long[] thresholds;
   /** Maximum HP by level. */
   public static int[] levelCaps;
   /** Key of the action that plays each skill. */
   public static int[] actionCodes = new int[0];
   public static SpriteFrame[] frames;
   public static FrameSet[] frameSets;
   public static FrameSet[] levelRoutes;
   public static int[] frameIndexTable;
   public static int[] offsetXTableA;
   public static int[] offsetXTableB;
   public static int[] offsetXTableC;
   public static int[] offsetYTableA;
   public static int[] offsetYTableB;
   public static int[] offsetYTableC;
   /** Upgrade: stones and gold needed by grade for the three item groups, and the target rate. */
   public static int[] gradeCostA;
   public static int[] gradeCostB;
   public static int[] gradeCostC;
   public static int[] gradeCostD;
   public static int[] gradeCostE;
   public static int[] gradeCostF;
   public static int[] gradeTarget;
   /** Refine: stone weight by tier, stones needed and gold by grade. */
   public static int[] unitCost;
   public static int[] unitCostA;
   public static int[] unitCostB;
   public static int[] unitCostC;
   public static int[] unitCostD;
   public static int[] unitCostE;
   /** Points a material is worth, by item type. */
   public static int[] itemValues;
   public static int[] tierLimits;
   public static int[] upgradeCosts;
   /** Level of the shop the server reports. */
   public static int level;

   // --- shop lists the server sends when a shop panel opens ---
   public static Unit[] specialList;
   public static Unit[] cat0A;
   public static Unit[] cat0B;
   public static Unit[] cat1;
   public static Unit[] cat2A;
   public static Unit[] cat2B;
   public static Unit[] cat3;
   public static Unit[] cat4A;
   public static Unit[] cat4B;
   public static Unit[] cat5;
   public static Unit[] cat6A;
   public static Unit[] cat6B;
   public static Unit[] cat7;
   public static Unit[] cat8A;
   public static Unit[] cat8B;
   public static Unit[] cat9;

   // --- the workbench: the item being upgraded/combined and its materials ---
   public static Unit pendingUnit;
   /** Materials sent with the item; the server's answer clears the first slot. */
   public static Unit[] batch;
   /** Inventory slot of the last material put on the workbench. */
   public static int batchIndex;

   // --- trade ---
   /** True while a trade window is open. */
   public static boolean active;
   /** Items the local player offers. */
   public static Unit[] tradeSlots;

   /** The quest's target map and NPC, -1 when not known. */
   public static byte questMapId = -1;
   public static byte questNpcId = -1;

   // --- the view ---
   public static int cameraX;
   public static int cameraY;
   public static int viewWidth;
   public static int viewHeight;
   /** The floor line of the background. */
   public static int centerX;
   /** A centred panel (used by the menu screens). */
   public static int originX;
   public static int originY;
   public static int panelWidth;
   public static int panelHeight;
   public static int listOffset;
   /** Line of the text view that is shown last; the view follows new lines while it is at the end. */
   public static int lastIndex;
   public static boolean needsRefresh = true;
   /** Movement keys locked. */
   public static boolean canUseHeart;
   /** Popups hidden. */
   public static boolean hidden;
   /** A dialog of the in-game screen waiting to be shown; cleared when another screen takes over. */
   public static Screen pendingDialog;

   // --- selection and panels ---
   public static int selectedSlot;
   public static int selectedPlayer;
   public static byte selectedId;
   /** True while a panel is open, and its id. */
   public static boolean equipEnabled;
   public static int equipMode = -1;

   // --- art; stays null while its name is hidden, and is then not drawn ---
   public static Image buttonImage;
   public static Image buttonHoverImage;
   public static Image burstSheet;
   public static Image glowSheet;
   public static Image pulseSheet;
   public static Image sparkSheet;
   public static Image starSheetA;
   public static Image starSheetB;
   public static Image missileSheet;

   /**
    * Set by startTimer and counted down once per frame in onLeave; while timerFrames is above
    * zero, listOffset rises by one per frame until it reaches timerLimit.
    */
   private static int timerFrames;
   private static int timerLimit;

   // --- the screen's own state ---
   /** The command the right soft key takes over (menu 118/119). */
   public MenuItem2 mode;
   /** Trade handshake: the request id, the local step, the partner's step. */
   public int requestId;
   public int phase;
   public int responseState;
   /** Players in each zone of the map, after a zone list request. */
   public int[] ranks;
   /** The skill ids on the quick bar. */
   public byte[] skillBar;

   /**
    * The last position sent to the server. onLeave sends only when the player's position differs
    * from it, and activate seeds it with the current position, so entering the screen sends
    * nothing by itself.
    */
   private int sentX = -1;
   private int sentY = -1;
   /** The way the player looks: -1 left, 1 right (the last sideways move). */
   public static int facing = 1;
   /** How far in front of the player an attack without a skill reaches, and the reach of a pick-up. */
   public static final int REACH = 60;
   /**
    * pickUp keeps only items at a distance up to this value, because its search starts at
    * PICK_REACH + 1 and keeps only strictly smaller distances.
    */
   public static final int PICK_REACH = 24;

   /**
    * Both soft keys are built with their command numbers, and mode starts out pointing at the left
    * button.
    */
   private AbilityTable() {
      this.leftButton = new MenuItem2(StringTable.menuTitle, 100);
      this.rightButton = new MenuItem2(StringTable.mainLabel, 127);
      this.mode = this.leftButton;
   }

   public static AbilityTable getInstance() {
      if (instance == null) {
         instance = new AbilityTable();
         gameScreen = instance;
      }
      return instance;
   }

   // ------------------------------------------------------------------ lookups

   /** The NPC of the kind on the map, the nearest to the local player when there are several. */
   public static Player findNpc(int kind) {
      Player self = Player.getLocal();
      Player best = null;
      int bestDistance = -1;
      for (int i = 0; i < npcs.size(); i++) {
         Player npc = (Player) npcs.elementAt(i);
         if (npc != null && npc.kind == kind) {
            int distance = self == null ? 0 : MathUtil.distance(self.posX, self.posY, npc.posX, npc.posY);
            if (best == null || distance < bestDistance) {
               best = npc;
               bestDistance = distance;
            }
         }
      }
      return best;
   }

   /** The player on the map with the id, or null. */
   public static Player findPlayer(int playerId) {
      // A linear scan that returns the first match in list order.
      for (int i = 0; i < players.size(); i++) {
         Player player = (Player) players.elementAt(i);
         if (player != null && player.playerId == playerId) {
            return player;
         }
      }
      return null;
   }

   /** The selected item of the inventory tab (3), or null. */
   public static Unit findUnit(int tab) {
      Player self = Player.getLocal();
      // Any tab other than 3, a missing player or inventory, or a selectedSlot outside the
      // inventory gives null. An empty slot also gives null, because the array entry itself is
      // returned.
      if (tab != 3 || self == null || self.inventory == null || selectedSlot < 0 || selectedSlot >= self.inventory.length) {
         return null;
      }
      return self.inventory[selectedSlot];
   }

   public static byte targetArea() {
      return questMapId;
   }

   public static byte targetNpc() {
      return questNpcId;
   }

   // ------------------------------------------------------------------ requests to the server

   /** Chooses entry (menu, option) of the NPC's menu. */
   public static void setView(int npcId, int menu, int option) {
      // The NPC id and the two menu indices go out in one packet, after a leading 0.
      ServerPacketSender.getInstance().sendFourBytes((byte) 0, npcId, menu, option);
   }

   /** Talks to the NPC, which opens its menu. */
   public static void openMenu(int npcId) {
      // talk passes npc.template.templateId here, so the id sent is the NPC's template id, not its
      // place in the npcs list.
      ServerPacketSender.getInstance().sendShortG(npcId);
   }

   /** Asks for the players in each zone; {@link #ranks} is set when the answer comes. */
   public void refreshView() {
      // Clearing ranks first lets a caller tell that the answer is still pending: it stays null
      // until the reply sets it.
      this.ranks = null;
      ServerPacketSender.getInstance().sendEmptyCommandJ();
   }

   /** Puts the skills on the quick bar. */
   public void applyBytes(byte[] skills) {
      // The array is kept by reference and drawn by drawStatus, which gives each entry one
      // 18-pixel slot and leaves slots that hold 0 empty.
      this.skillBar = skills;
   }

   // ------------------------------------------------------------------ panels and dialogs

   /** Opens a panel of the in-game screen. */
   public void openPanel(int id) {
      // Resetting selectedSlot to 0 opens every panel on its first entry, and findUnit reads
      // inventory slot 0 until the selection moves.
      equipMode = id;
      equipEnabled = true;
      selectedSlot = 0;
   }

   public void close() {
      // onShow, setFlag(true) and clearObjects reset the panel in the same way, always setting
      // equipEnabled false and equipMode -1 together.
      equipEnabled = false;
      equipMode = -1;
   }

   /** True while a panel is open. */
   public static boolean isOpen() {
      return equipEnabled;
   }

   /** True when the in-game screen keeps the keys to itself: not shown, or a panel, a popup list or the chat is open. */
   public static boolean isOnline() {
      // Any one condition is enough. The null check on gameScreen comes first, so with no screen
      // built the rest is not evaluated.
      return gameScreen == null || GameScreen.currentScreen != gameScreen || Player.getLocal() == null
            || equipEnabled || canUseHeart || InputDialog.getInstance().visible || GameScreen.messageBox.visible;
   }

   /** Keeps the last line of the selected text in view. */
   public void refresh() {
      MenuItem item = Menu.getInstance().getSelectedItem();
      // Nothing happens when no chat tab is selected; for an empty tab, lastIndex becomes -1.
      if (item != null) {
         lastIndex = item.lines.size() - 1;
      }
   }

   public void showDialog(String title, String text, boolean timed) {
      // A null or empty title leaves only the text. Otherwise the title sits on its own first
      // line, so the title Shop and the text Closed become Shop, a line break, then Closed. The
      // timed flag chooses showInfo over showMessage.
      String message = title == null || title.length() == 0 ? text : title + "\n" + text;
      if (timed) {
         GameScreen.showInfo(message);
      } else {
         GameScreen.showMessage(message);
      }
   }

   /** Shows the bot's menu. */
   public static void showSubMenu() {
      MenuController.showMainMenu();
   }

   /** Lays out a centred panel of the given size. */
   public static void setSize(int width, int height) {
      panelWidth = width;
      panelHeight = height;
      // Integer centring: on a 240-pixel-wide screen a 200-pixel panel gets originX 20, and a
      // panel wider than the screen gets a negative origin.
      originX = (GameScreen.screenWidth - width) / 2;
      originY = (GameScreen.screenHeight - height) / 2;
   }

   /** Moves the list offset up to the limit over the given number of frames. */
   public static void startTimer(int frameCount, int limit) {
      // onLeave then raises listOffset by one per frame for frameCount frames, stopping at limit.
      // For example, startTimer(10, 5) from offset 0 reaches 5 after five frames and leaves the
      // last five frames idle. listOffset itself is not reset here.
      timerFrames = frameCount;
      timerLimit = limit;
   }

   /** A menu command: the menu's handler, else the game canvas. */
   public void handleAction(int action, Object data) {
      // Only a command that handleCommand reports as unhandled reaches GameScreen.instance, and it
      // is dropped when that instance is null.
      if (!MenuController.getInstance().handleCommand(action, data) && GameScreen.instance != null) {
         GameScreen.instance.onAction(action, data);
      }
   }

   /** A chat line typed in the game: a bot command is run, anything else goes to the chat. */
   public void submit(String text, String prompt) {
      // An empty line returns before the chat line is hidden, so the input dialog stays open.
      if (text == null || text.length() == 0) {
         return;
      }
      MenuItem tab = Menu.getInstance().getSelectedItem();
      Player self = Player.getLocal();
      // Bot commands are checked first, so a bot command typed into a private tab is neither
      // echoed into the tab nor sent to that player.
      if (AutoBot.tryProcessCommand(text)) {
         // a bot command, in whatever tab it was typed
      } else if (tab != null && tab.kind == 2) {
         // the tab of a private chat: the line goes to that player only, and into the tab
         Menu.getInstance().addEntry(tab.name, self != null ? self.name : "", text);
         ServerPacketSender.getInstance().sendTwoStringsB(tab.name, text);
      } else {
         // Public chat sends only the text; nothing is added to a tab here.
         ServerPacketSender.getInstance().sendStringB(text);
      }
      InputDialog.getInstance().visible = false;
   }

   public void cancel() {
      InputDialog.getInstance().visible = false;
   }

   // ------------------------------------------------------------------ resets

   /** Resets the view when a menu screen takes over from the game. */
   public static void setFlag(boolean reset) {
      // With reset false nothing changes. With true, the panel is closed, the waiting dialog is
      // dropped, the movement keys are unlocked and cameraY goes back to 0, while cameraX keeps
      // its value.
      if (reset) {
         equipEnabled = false;
         equipMode = -1;
         pendingDialog = null;
         canUseHeart = false;
         cameraY = 0;
      }
   }

   /** Forgets the map: monsters, ground items, players, NPCs and the party. */
   public static void clearMap() {
      // Only the map-bound lists are emptied; the effects, the pending queue and the static tables
      // stay, and clearObjects handles those separately.
      combatants.removeAllElements();
      motions.removeAllElements();
      players.removeAllElements();
      npcs.removeAllElements();
      partyMembers.removeAllElements();
      members.removeAllElements();
      commands.removeAllElements();
   }

   /** Forgets the effects, the open panel and an open trade. */
   public static void clearObjects() {
      // Unlike clearMap, this also clears the trade flag and the open panel, but it leaves the
      // world lists untouched.
      flyingSprites.removeAllElements();
      homingShots.removeAllElements();
      statusEffects.removeAllElements();
      pendingQueue.removeAllElements();
      equipEnabled = false;
      equipMode = -1;
      pendingDialog = null;
      active = false;
   }

   // ------------------------------------------------------------------ the screen

   /** Puts the camera on the local player, inside the map. */
   public static void updateView() {
      Player self = Player.getLocal();
      // Does nothing while another screen is current, so the camera keeps its last place until
      // this screen returns.
      if (self == null || GameScreen.currentScreen != gameScreen) {
         return;
      }
      int mapWidth = Settings2.tileCols * Settings2.TILE;
      int mapHeight = Settings2.tileRows * Settings2.TILE;
      // The player is centred, and clamp then caps the value at the far edge before raising it to
      // 0. A map narrower than the view gives a negative cap that becomes 0: with a map 200 wide,
      // a view 240 wide and the player at 150, 150 - 120 = 30 is capped to -40 and then raised to
      // 0.
      cameraX = clamp(self.posX - viewWidth / 2, 0, mapWidth - viewWidth);
      cameraY = clamp(self.posY - viewHeight / 2, 0, mapHeight - viewHeight);
   }

   /**
    * Applies the maximum first and the minimum last, so when max is below min the result is min.
    */
   private static int clamp(int value, int min, int max) {
      if (value > max) {
         value = max;
      }
      return value < min ? min : value;
   }

   public final void activate() {
      // The screen size is read again on every activation. centerX is the y of the floor line just
      // above the soft-key bar; for example, a height of 320 with 20-pixel buttons gives 300.
      viewWidth = GameScreen.screenWidth;
      viewHeight = GameScreen.screenHeight;
      centerX = viewHeight - MainScreen3.buttonHeight;
      GameScreen.setStage(Settings2.stageId);
      super.activate();
      Player self = Player.getLocal();
      this.sentX = self != null ? self.posX : -1;
      this.sentY = self != null ? self.posY : -1;
      updateView();
   }

   /** Each frame: moves the player with the arrow keys, the camera and the effects. */
   public final void onLeave() {
      super.onLeave();
      Player self = Player.getLocal();
      // The player moves only when no panel, chat line, overlay or message box is up and the
      // movement keys are not locked.
      if (self != null && !canUseHeart && !equipEnabled && !InputDialog.getInstance().visible && GameScreen.overlay == null && !GameScreen.messageBox.visible) {
         // Each held arrow adds 4 pixels per frame. Opposite keys cancel each other and diagonal
         // moves combine. When left and right are both held, facing ends as 1 because the
         // right-key check runs last.
         int dx = 0;
         int dy = 0;
         if (GameScreen.keyDown[4]) {
            dx -= 4;
            facing = -1;
         }
         if (GameScreen.keyDown[6]) {
            dx += 4;
            facing = 1;
         }
         if (GameScreen.keyDown[2]) {
            dy -= 4;
         }
         if (GameScreen.keyDown[8]) {
            dy += 4;
         }
         if (dx != 0 || dy != 0) {
            int mapWidth = Settings2.tileCols * Settings2.TILE;
            int mapHeight = Settings2.tileRows * Settings2.TILE;
            // Positions stay within 0 and size - 1. With no map loaded (size 0), only the lower
            // bound applies.
            self.posX = clamp(self.posX + dx, 0, mapWidth > 0 ? mapWidth - 1 : Integer.MAX_VALUE);
            self.posY = clamp(self.posY + dy, 0, mapHeight > 0 ? mapHeight - 1 : Integer.MAX_VALUE);
            // walked out of the talked-to NPC's reach: fire no longer takes the player back to it
            if (self.targetNpc != null && !AutoBot.isNearNpc(self.targetNpc)) {
               self.targetNpc = null;
            }
         }
         // the position goes out every fourth frame while moving, and once more when it stops
         if ((self.posX != this.sentX || self.posY != this.sentY) && (GameScreen.frameCounter % 4 == 0 || dx == 0 && dy == 0)) {
            // For example, moving from frame 8 through frame 13 sends at frames 8 and 12, and the
            // first still frame sends the final position once more.
            this.sentX = self.posX;
            this.sentY = self.posY;
            ServerPacketSender.getInstance().sendPosition(self.posX, self.posY);
         }
      }
      if (timerFrames > 0) {
         timerFrames--;
         if (listOffset < timerLimit) {
            listOffset++;
         }
      }
      // Walked from the end, so if a sprite's tick removes it from the vector, the loop still
      // visits every remaining entry.
      for (int i = flyingSprites.size() - 1; i >= 0; i--) {
         ((FlyingSprite) flyingSprites.elementAt(i)).tick();
      }
      for (int i = homingShots.size() - 1; i >= 0; i--) {
         if (players.size() > 0) {
            ((HomingShot) homingShots.elementAt(i)).update();
         }
      }
      // Runs after the move, so the camera uses this frame's position.
      updateView();
   }

   /**
    * The game keys: fire (or 5) picks up the item the player stands at, else attacks the monster in
    * front, else talks to the NPC there; 1 and 3 select the previous / next skill; 7 and 9 drink an
    * HP / MP potion.
    */
   public final void handleInput() {
      Player self = Player.getLocal();
      // playing does not check canUseHeart, so the action keys still work while movement is
      // locked.
      boolean playing = self != null && GameScreen.overlay == null && !equipEnabled && !InputDialog.getInstance().visible;
      boolean[] keys = GameScreen.keyPressed;
      if (playing && keys[5]) {
         // Cleared here, so the press is not handled again on a later frame.
         keys[5] = false;
         // The short-circuit order sets the priority: pick up first, attack only when nothing is
         // within pick reach, and talk only when both fail.
         if (!pickUp(self) && !attack(self)) {
            talk(self);
         }
      }
      if (playing && (keys[1] || keys[3])) {
         // With 1 and 3 pressed together, 3 wins and the step is +1.
         selectSkill(self, keys[3] ? 1 : -1);
      }
      if (playing && keys[7]) {
         self.triggerAction(16);
      }
      if (playing && keys[9]) {
         self.triggerAction(17);
      }
      // These four keys are cleared even when not playing, so presses made while a panel or the
      // chat is open do not fire after it closes. Key 5 is left for the base handler in that case.
      keys[1] = keys[3] = keys[7] = keys[9] = false;
      super.handleInput();
   }

   /** A monster that can still be fought (states 0 and 1 are dead or dying). */
   public static boolean isAlive(Combatant monster) {
      return monster != null && monster.health > 0 && monster.state != 0 && monster.state != 1;
   }

   /** The nearest living monster the player faces, within the reach of the selected skill; null if none. */
   public static Combatant monsterInFront(Player self) {
      Cooldown skill = self.activeCooldown;
      // A selected skill's positive baseWidth or baseHeight replaces REACH on that axis; with no
      // skill selected, both reaches are 60.
      int reachX = skill != null && skill.baseWidth > 0 ? skill.baseWidth : REACH;
      int reachY = skill != null && skill.baseHeight > 0 ? skill.baseHeight : REACH;
      Combatant best = null;
      for (int i = 0; i < combatants.size(); i++) {
         Combatant monster = (Combatant) combatants.elementAt(i);
         // Multiplying by facing turns "in front" into dx >= 0. Facing left (-1), a monster at x
         // 100 with the player at 140 gives (100 - 140) * -1 = 40. Dead monsters get -1 and are
         // never chosen.
         int dx = isAlive(monster) ? (monster.pixelX - self.posX) * facing : -1;
         // The vertical test uses the absolute value, so the box reaches reachY above and below.
         // Among the candidates, the smallest forward distance wins, and ties keep the earlier
         // monster.
         if (dx >= 0 && dx <= reachX && MathUtil.abs(monster.pixelY - self.posY) <= reachY
               && (best == null || dx < (best.pixelX - self.posX) * facing)) {
            best = monster;
         }
      }
      return best;
   }

   /** Attacks the monster in front with the selected skill (41, then 60); false when there is none. */
   public static boolean attack(Player self) {
      Combatant target = monsterInFront(self);
      // Returns false without sending anything, which lets handleInput go on to talk.
      if (target == null || self.isDead()) {
         return false;
      }
      SyncVector targets = new SyncVector();
      targets.addElement(target);
      self.pickTarget = target;
      if (self.activeCooldown != null) {
         // The selected skill is sent before the attack, and its startTimeMs is set to the current
         // time. With no skill selected, only the attack packet goes out.
         ServerPacketSender.getInstance().sendShortE(self.activeCooldown.stage.skillId);
         self.activeCooldown.startTimeMs = System.currentTimeMillis();
      }
      // The first vector holds just this monster; the second is empty.
      ServerPacketSender.getInstance().sendItemAssignment(targets, new SyncVector(), 1);
      return true;
   }

   /** Asks to pick up the nearest ground item within reach (-14); false when there is none. */
   public static boolean pickUp(Player self) {
      Motion best = null;
      // Starting one above PICK_REACH keeps only items within 24 pixels. Null or finished items
      // are given this same value, which the strict comparison rejects. Items at 30 and 10 pixels
      // give the one at 10; a single item at 30 gives none.
      int bestDistance = PICK_REACH + 1;
      for (int i = 0; i < motions.size(); i++) {
         Motion item = (Motion) motions.elementAt(i);
         int distance = item == null || item.isDone ? bestDistance : MathUtil.distance(self.posX, self.posY, item.x, item.targetY);
         if (distance < bestDistance) {
            best = item;
            bestDistance = distance;
         }
      }
      if (best == null) {
         return false;
      }
      self.moveTarget = best;
      ServerPacketSender.getInstance().sendShortF(best.id);
      return true;
   }

   /** Talks to the nearest NPC within reach (40), which answers with its menu or prompt; false when there is none. */
   public static boolean talk(Player self) {
      // Goes in list order and takes the first NPC that AutoBot.isNearNpc accepts, without
      // comparing distances.
      for (int i = 0; i < npcs.size(); i++) {
         Player npc = (Player) npcs.elementAt(i);
         if (npc != null && AutoBot.isNearNpc(npc)) {
            // onLeave clears targetNpc again once the player walks out of this NPC's reach.
            self.targetNpc = npc;
            openMenu(npc.template.templateId);
            return true;
         }
      }
      return false;
   }

   /** Makes the next (step 1) or previous (step -1) skill of the player the selected one and tells the server (41). */
   public static void selectSkill(Player self, int step) {
      int count = self.skills.size();
      if (count == 0) {
         return;
      }
      // Adding count before the remainder keeps the operand non-negative when stepping back from
      // index 0: with 4 skills, (0 - 1 + 4) % 4 = 3 wraps to the last skill. When the current
      // skill is not in the list, indexOf gives -1 and a step of +1 lands on index 0.
      int index = (self.skills.indexOf(self.activeCooldown) + step + count) % count;
      self.activeCooldown = (Cooldown) self.skills.elementAt(index);
      // The new skill is sent at once, with the same packet that attack sends before an attack.
      ServerPacketSender.getInstance().sendShortE(self.activeCooldown.stage.skillId);
   }

   /** Leaving the game screen closes its panel and the chat line. */
   public final void onShow() {
      super.onShow();
      // The panel and the chat line are cleared after the base class has run.
      equipEnabled = false;
      equipMode = -1;
      InputDialog.getInstance().visible = false;
   }

   /** A letter key starts a chat line; while it is open, the typed keys go into it. */
   public final void onKey(int keyCode) {
      // && binds tighter than ||, so a letter always opens the chat line. Any other key from space
      // upward gets through only while the chat line is already open, and keys below space are
      // ignored.
      if (keyCode >= 'A' && keyCode <= 'Z' || keyCode >= 'a' && keyCode <= 'z' || keyCode >= ' ' && InputDialog.getInstance().visible) {
         InputDialog.getInstance().openWithCallback(keyCode, this, StringTable.inputPrompt);
      }
   }

   public final void render(Graphics2 painter) {
      // The painter's origin is first reset to the screen's top-left, so this frame does not build
      // on an earlier translation. The world is then drawn in map coordinates under a shift of
      // minus the camera position.
      painter.translate(-painter.getOriginX(), -painter.getOriginY());
      painter.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      GameScreen.drawBackground(painter);
      painter.translate(-cameraX, -cameraY);
      drawMap(painter);
      for (int i = 0; i < motions.size(); i++) {
         Motion motion = (Motion) motions.elementAt(i);
         if (motion != null && !motion.isDone) {
            // the item's icon, asked from the server while it is missing
            CachedImage icon = motion.unitType != null ? ImageCache.loadImage(motion.unitType.typeId) : null;
            if (icon != null && icon.image != null) {
               painter.drawImage(icon.image, motion.x, motion.targetY, 33);
            } else {
               // Without an icon, an 8-pixel square is drawn just above the item's point.
               painter.setColor(0xE0C040);
               painter.fillRect(motion.x - 4, motion.targetY - 8, 8, 8);
            }
         }
      }
      for (int i = 0; i < combatants.size(); i++) {
         Combatant monster = (Combatant) combatants.elementAt(i);
         if (isAlive(monster)) {
            // Rank 0 monsters are drawn red and any other rank purple; the bar above them uses
            // power as its maximum.
            painter.setColor(monster.rank == 0 ? 0xB03030 : 0x8030B0);
            painter.fillRect(monster.pixelX - 10, monster.pixelY - 24, 20, 24);
            drawBar(painter, monster.pixelX - 10, monster.pixelY - 29, 20, monster.health, monster.power, 0xE04040);
         }
      }
      // The draw order sets what overlaps: NPCs, then other players, then the local player on top,
      // and the flying effects last.
      for (int i = 0; i < npcs.size(); i++) {
         drawCharacter(painter, (Player) npcs.elementAt(i), 0x30A0A0);
      }
      for (int i = 0; i < players.size(); i++) {
         drawCharacter(painter, (Player) players.elementAt(i), 0x3060C0);
      }
      drawCharacter(painter, Player.getLocal(), 0xF0F0F0);
      for (int i = 0; i < flyingSprites.size(); i++) {
         ((FlyingSprite) flyingSprites.elementAt(i)).render(painter);
      }
      // Undoes the camera shift, so the status bars and the chat are drawn in screen coordinates.
      painter.translate(cameraX, cameraY);
      drawStatus(painter);
      drawChat(painter);
      if (InputDialog.getInstance().visible) {
         InputDialog.getInstance().draw(painter);
      }
      // The base class draws last, over the world and the status display.
      super.render(painter);
   }

   /** The ground tiles of the map in view. */
   private static void drawMap(Graphics2 painter) {
      byte[] tiles = Settings2.tiles;
      int cols = Settings2.tileCols;
      int rows = Settings2.tileRows;
      if (tiles == null || cols <= 0 || rows <= 0) {
         return;
      }
      int size = Settings2.TILE;
      // Only the tiles from the camera's column and row to the view's far edge are filled, clamped
      // to the grid. With 16-pixel tiles, cameraX 40 and a 240-wide view, that is columns 2
      // through 17.
      int firstCol = clamp(cameraX / size, 0, cols - 1);
      int lastCol = clamp((cameraX + viewWidth) / size, 0, cols - 1);
      int firstRow = clamp(cameraY / size, 0, rows - 1);
      int lastRow = clamp((cameraY + viewHeight) / size, 0, rows - 1);
      painter.setColor(0x6B4E2E);
      for (int row = firstRow; row <= lastRow; row++) {
         for (int col = firstCol; col <= lastCol; col++) {
            // Tiles are stored row by row; a cell is filled, all in one colour, only when its
            // index is inside the array and its GROUND bit is set.
            int index = row * cols + col;
            if (index < tiles.length && (tiles[index] & Settings2.GROUND) != 0) {
               painter.fillRect(col * size, row * size, size, size);
            }
         }
      }
   }

   private static void drawCharacter(Graphics2 painter, Player player, int color) {
      // A 16 by 32 block stands on the position, with the name 46 pixels above the feet. Null
      // players are skipped, which also covers a missing local player.
      if (player == null) {
         return;
      }
      painter.setColor(color);
      painter.fillRect(player.posX - 8, player.posY - 32, 16, 32);
      if (player.name != null) {
         BitmapFont.fontO.drawString(painter, player.name, player.posX, player.posY - 46, 2);
      }
   }

   private static void drawBar(Graphics2 painter, int x, int y, int width, long value, long max, int color) {
      painter.setColor(0x202020);
      painter.fillRect(x, y, width, 4);
      if (max > 0 && value > 0) {
         painter.setColor(color);
         // Fills min(value, max) / max of the width, computed as a long before the cast. For
         // example, 30 of 120 on a 60-pixel bar fills 15. A max or value of 0 or less leaves only
         // the dark background.
         painter.fillRect(x, y, (int) (width * (value > max ? max : value) / max), 4);
      }
   }

   /** HP, MP and experience bars, the level and the gold of the local player, and the quick bar. */
   private void drawStatus(Graphics2 painter) {
      Player self = Player.getLocal();
      if (self == null) {
         return;
      }
      int x = 4;
      int y = 4;
      drawBar(painter, x, y, 60, self.hp, self.maxHp, 0xE03030);
      BitmapFont.fontO.drawString(painter, self.hp + "/" + self.maxHp, x + 64, y - 3, 0);
      drawBar(painter, x, y + 8, 60, self.mp, self.maxMp, 0x3060E0);
      BitmapFont.fontO.drawString(painter, self.mp + "/" + self.maxMp, x + 64, y + 5, 0);
      // A level outside the thresholds table, or no table yet, gives a cap of 0, so the exp bar
      // stays empty.
      long expCap = thresholds != null && self.level >= 0 && self.level < thresholds.length ? thresholds[self.level] : 0L;
      drawBar(painter, x, y + 16, 60, self.exp, expCap, 0xE0C030);
      BitmapFont.fontO.drawString(painter, String.valueOf(self.level), x + 64, y + 13, 0);
      BitmapFont.fontO.drawString(painter, String.valueOf(self.gold), GameScreen.screenWidth - 4, y - 3, 1);
      if (this.skillBar != null) {
         int barY = GameScreen.screenHeight - MainScreen3.buttonHeight - 18;
         for (int i = 0; i < this.skillBar.length; i++) {
            // Slots are 18 pixels apart and centred as a row: 5 slots on a 240-wide screen start
            // at (240 - 90) / 2 = 75.
            int slotX = (GameScreen.screenWidth - this.skillBar.length * 18) / 2 + i * 18;
            painter.setColor(0x404040);
            painter.drawRect(slotX, barY, 16, 16);
            if (this.skillBar[i] != 0) {
               BitmapFont.fontO.drawString(painter, String.valueOf(this.skillBar[i]), slotX + 8, barY + 3, 2);
            }
         }
      }
   }

   /** The last lines of the selected chat tab, above the soft keys. */
   private static void drawChat(Graphics2 painter) {
      MenuItem tab = Menu.getInstance().getSelectedItem();
      int lineHeight = BitmapFont.fontI.getLineHeight();
      // Starts above a 22-pixel gap over the soft keys and works upward, so the newest of at most
      // three lines is the lowest.
      int y = GameScreen.screenHeight - MainScreen3.buttonHeight - 22 - lineHeight;
      for (int i = tab.lines.size() - 1; i >= 0 && i >= tab.lines.size() - 3; i--, y -= lineHeight) {
         BitmapFont.fontI.drawString(painter, (String) tab.lines.elementAt(i), 4, y, 0);
      }
   }

   /** Drawn over everything: the in-game screen's waiting dialog. */
   public static void drawOverlay(Graphics2 painter) {
      // Shown only while this screen is current, so a waiting dialog is kept but stays hidden
      // behind other screens.
      if (pendingDialog != null && GameScreen.currentScreen == gameScreen && gameScreen != null) {
         pendingDialog.draw(painter);
      }
   }
}
