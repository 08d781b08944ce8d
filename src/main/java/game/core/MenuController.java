/*
 * Builds the bot's in-game menus as lists of labelled entries, each carrying a numeric command id,
 * and carries out whichever id the user picks. The show methods fill a SyncVector of MenuItem2
 * entries and hand it to GameScreen.messageBox. A picked entry's id, and any data object attached
 * to it, come back through handleCommand, which opens a further menu, flips or stores a setting,
 * sends a request, or starts a background task. A numeric setting takes two ids: the first opens
 * GameScreen.inputScreen prefilled with the current value and an OK entry carrying the second id,
 * and the second parses the typed text, stores it and often saves it to RMS. Static state set up
 * at class load holds the display texts, the RMS keys, and values such as timeoutMs that are
 * restored from RMS.
 */
package game.core;

import javax.microedition.lcdui.Display;

public class MenuController {
   /**
    * Count typed into the input opened by id 149. Id 1491 stores it just before starting a
    * PeriodicSender thread, and id 149 shows it as the prefill next time. It starts at 0 and is
    * not saved to RMS.
    */
   public static int bulkAmount;
   private static String nameListFormLabel;
   private static String itemIdsTitle;
   private static String autoEatOffMessage;
   /**
    * Set to true by id 119, next to the same timer start that id 118 uses. Nothing in this class
    * sets it back to false.
    */
   public static boolean alternateStartRequested;
   private static String logOffset;
   private static String autoStopStatusKey;
   private static String label1806Text;
   private static String label1812Text;
   private static String label1810;
   /**
    * RMS key under which id 16001 saves MemoryStats.memoryLimitMinutes and under which the static
    * initializer reads it back. initStrings must fill it before that read.
    */
   private static String keyMemoryLimit;
   private static String suffix1577;
   private static String pickTargetLabel;
   private static String label1112Text;
   private static String firstSuffix;
   private static String label121Prefix;
   private static String label1600;
   private static String label1815Text;
   private static String log1112;
   private static String label1362Text;
   private static String label1360Text;
   private static String label119;
   private static String logCommand103;
   private static String label158Text;
   private static String label1807Text;
   private static String label140;
   private static String label122Prefix;
   private static String label1571Text;
   /**
    * RMS key for timeoutMs. Id 15011 writes it and the static initializer reads it, so an edited
    * timeout survives a restart.
    */
   private static String keyTimeout;
   private static String logRange1571;
   private static String label159Text;
   private static String label1805Text;
   /**
    * Distinct monster types collected by id 106, one SpriteData2 per typeId. It is emptied and
    * rebuilt on each 106, so types from an earlier map do not linger.
    */
   public static SyncVector items;
   private static String label1361Text;
   private static String title151;
   private static String label141;
   private static String keyDefaultMode;
   private static String logPrefix1576;
   private static String thirdSuffix;
   private static String log1111;
   private static String label1573Text;
   private static String label126Prefix;
   private static String label124Prefix;
   private static String log1577Prefix;
   private static String label121Default;
   private static String log16001Empty;
   private static String label12100Prefix;
   private static String label136Prefix;
   private static String label1370Text;
   private static String keyCount15211;
   private static String label138Text;
   private static String keyFieldNum;
   private static String label152Prefix;
   private static String defaultName;
   private static String label151Prefix;
   private static String label1813Text;
   private static String label1111Text;
   private static String label118;
   private static String label1363Alt;
   private static String pauseStatusName;
   private static String label1809Text;
   private static String label1574Text;
   private static String title122;
   private static String label1572Text;
   private static String textKey155;
   private static String keyFlag125;
   private static String title12700;
   private static String label1114Text;
   private static String label1363Text;
   private static String log123On;
   private static String label12006;
   private static String log1113;
   private static String secondSuffix;
   private static String keyCount1261;
   private static String label7777;
   private static String label103;
   private static String label1803Prefix;
   private static String label150Prefix;
   private static String title133;
   private static String label128Text;
   private static String label114;
   private static String label1115Text;
   private static String label1371Text;
   private static String pauseStatusKey;
   private static String log1114;
   /**
    * Handler created lazily by getInstance. Every other field here is static, so the instance
    * carries no state of its own.
    */
   private static MenuController instance;
   private static String label1811Text;
   private static String label154Text;
   private static String keyFlag135;
   private static String keyMode136;
   private static String label122Default;
   private static String log125On;
   private static String label12700Prefix;
   private static String keyPrefix15111;
   private static String label153Text;
   private static String logError16001;
   private static String okLabel;
   private static String label133Text;
   /**
    * Defaults to 100 ms. At class load it is replaced by the value saved under keyTimeout, and it
    * is edited through ids 150 and 15011.
    */
   public static long timeoutMs;
   private static String label1801Text;
   private static String keyFlag123;
   private static String label1816Text;
   private static String title150;
   private static String label1575Title;
   private static String label139Text;
   private static String title1574;
   private static String label123Prefix;
   private static String label106;
   private static String label132Text;
   private static String log1115;
   private static String label156Prefix;
   private static String textOn;
   private static String label1362Alt;
   private static String label1814Text;
   private static String textOff;
   private static String title126;
   private static String log16001Prefix;
   private static String label1802Text;
   private static String title152;
   private static String label1804Text;
   private static String label1113Text;
   private static String label134Text;
   private static String keyFlag12701;
   /**
    * Set to true by id 118 after the timer is started. Nothing in this class sets it back to
    * false.
    */
   public static boolean startRequested;
   private static String label1361Alt;
   private static String log123Off;
   private static String title149;
   private static String autoStopStatusName;
   private static String logSuffix16001;
   private static String label125Prefix;
   private static String label135Prefix;
   private static String label1272;
   private static String label1800;
   private static String label1217;
   private static String label142;
   private static String label1180;
   private static String label1190;
   private static String label143Text;
   private static String label144Text;
   private static String label145Text;
   private static String label146Text;
   private static String label147Text;
   private static String label148Text;
   private static String label1183Text;
   private static String label1193Text;
   private static String label109Text;
   private static String label110Text;
   private static String label111Text;
   private static String label1181Text;
   private static String label1182Text;
   private static String label1191Text;
   private static String label1192Text;
   private static String label1910Prefix;
   private static String label1911Prefix;
   private static String label1912Prefix;
   private static String label1913Prefix;
   private static String label1914Prefix;
   private static String label1915Prefix;
   private static String label1916Prefix;

   static {
      // Must run first: the RMS lookups below use keyTimeout and keyMemoryLimit, which stay null
      // until initStrings assigns them.
      initStrings();
      items = new SyncVector();
      startRequested = false;
      alternateStartRequested = false;
      bulkAmount = 0;
      timeoutMs = 100L;
      // The key is read twice, once to test for a stored value and once to parse it. A stored
      // value that is not a number, such as "abc", lands in the catch and restores the 100 ms
      // default.
      if(RMS.readString(keyTimeout) != null) {
         try {
            timeoutMs = Long.parseLong(RMS.readString(keyTimeout));
         } catch (Exception e) {
            timeoutMs = 100L;
         }
      }

      if(RMS.readString(keyMemoryLimit) != null) {
         try {
            // If the stored limit does not parse, the empty catch leaves
            // MemoryStats.memoryLimitMinutes at whatever MemoryStats itself started with.
            MemoryStats.memoryLimitMinutes = Integer.parseInt(RMS.readString(keyMemoryLimit));
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Offers two inputs: 1574 for the wave target, and 1575 for the field number. The 1575 label
    * carries the current AutoBot.fieldNumber, so the user sees the value before editing it.
    */
   public static void showNumberMenu() {
      SyncVector menu;
      (menu = new SyncVector()).addElement(new MenuItem2(label1574Text, 1574));
      menu.addElement(new MenuItem2(label1575Title + AutoBot.fieldNumber, 1575));
      GameScreen.messageBox.showItems(menu);
   }

   // Each entry's command id is the offset plus 1820; handleCommand maps it back.
   public static void addOffsetMenu(String base, int first, int second, int third) {
      SyncVector menu;
      (menu = new SyncVector()).addElement(new MenuItem2(base + firstSuffix + first + ")", first + 1820));
      menu.addElement(new MenuItem2(base + secondSuffix + second + ")", second + 1820));
      menu.addElement(new MenuItem2(base + thirdSuffix + third + ")", third + 1820));
      GameScreen.messageBox.showItems(menu);
   }

   /**
    * Lists forms and screens reached through ids 7777, 1370, 1371, 159, 153, 1801, 1802, 1804,
    * 1808 and 1809, then the Player settings 1910 to 1916. Each toggle label shows textOn or
    * textOff read from the Player field when the menu is built. The menu is rebuilt on each call,
    * so a picked toggle shows its new state only when the menu is opened again.
    */
   public static void showSettingsMenu() {
      SyncVector menu;
      (menu = new SyncVector()).addElement(new MenuItem2(label7777, 7777));
      menu.addElement(new MenuItem2(label1370Text, 1370));
      menu.addElement(new MenuItem2(label1371Text, 1371));
      menu.addElement(new MenuItem2(label159Text, 159));
      menu.addElement(new MenuItem2(label153Text, 153));
      menu.addElement(new MenuItem2(label1801Text, 1801));
      menu.addElement(new MenuItem2(label1802Text, 1802));
      menu.addElement(new MenuItem2(label1804Text, 1804));
      menu.addElement(new MenuItem2(nameListFormLabel, 1808));
      menu.addElement(new MenuItem2(label1809Text, 1809));
      menu.addElement(new MenuItem2(label1910Prefix + (Player.autoHpEnabled?textOn:textOff), 1910));
      menu.addElement(new MenuItem2(label1911Prefix + Player.hpThresholdPercent, 1911));
      menu.addElement(new MenuItem2(label1912Prefix + (Player.autoManaEnabled?textOn:textOff), 1912));
      menu.addElement(new MenuItem2(label1913Prefix + Player.manaThresholdPercent, 1913));
      menu.addElement(new MenuItem2(label1914Prefix + (Player.autoCollect?textOn:textOff), 1914));
      menu.addElement(new MenuItem2(label1915Prefix + (Player.settingFlag15?textOn:textOff), 1915));
      menu.addElement(new MenuItem2(label1916Prefix + (Player.settingFlag17?textOn:textOff), 1916));
      GameScreen.messageBox.showItems(menu);
   }

   /**
    * Reached through id 1217. Each of its five ids pushes a task screen onto AutoBot and logs a
    * line.
    */
   public static void showToolsMenu() {
      SyncVector menu;
      (menu = new SyncVector()).addElement(new MenuItem2(label1111Text, 1111));
      menu.addElement(new MenuItem2(label1112Text, 1112));
      menu.addElement(new MenuItem2(label1113Text, 1113));
      menu.addElement(new MenuItem2(label1114Text, 1114));
      menu.addElement(new MenuItem2(label1115Text, 1115));
      GameScreen.messageBox.showItems(menu);
   }

   /**
    * Handles one picked id. data is the object attached to the picked MenuItem2 and is cast per
    * case: a SpriteData2 for 108, a Command2 for 115, and an Integer index for 1420, 1184 and
    * 1194; the other cases ignore it. Returns true for each id it handles and false for any other.
    */
   public boolean handleCommand(int cmdId, Object data) {
      int offset;
      // Commands 1821..1904 select a debug offset from the offset menus.
      if((offset = cmdId - 1820) > 0 && offset <= 84) {
         AutoBot.debugMode = true;
         AutoBot.debugLevel = offset;
         AutoBot.log(logOffset + offset);
         // Closes the offset menu once the level is set. The level stays in AutoBot until id 1810
         // resets it to 0.
         GameScreen.clearOverlay();
         return true;
      } else {
         switch(cmdId) {
         case 99:
            Player point;
            // Walks to the NPC that findNpc(5) returns when it is more than 22 units away on
            // either axis. For example, a gap of 30 on X and 0 on Y triggers the move, while gaps
            // of 20 and 22 do not.
            if((point = AbilityTable.findNpc(5)) != null && (Math.abs(point.posX - Player.getLocal().posX) > 22 || Math.abs(point.posY - Player.getLocal().posY) > 22)) {
               Player.moveTo(point.posX, point.posY);
            }

            // Opened straight after moveTo is issued, without waiting here for the walk. It also
            // opens when no NPC was found.
            AbilityTable.getInstance().openPanel(4);
            return true;
         case 100:
            showMainMenu();
            return true;
         case 103:
            AutoBot.log(logCommand103);
            // With currentScreen cleared, the next showMainMenu offers id 106 in place of 103.
            AutoBot.currentScreen = null;
            return true;
         case 106:
            // the monster types of the map, one entry each (108 attacks that type only)
            items.removeAllElements();
            // Scans every combatant and keeps the first of each typeId. The inner loop ORs its
            // matches together without breaking, so one full pass over items decides whether the
            // type is listed. Two monsters of type 7 and one of type 9 yield two entries.
            for(int i = 0; i < AbilityTable.combatants.size(); ++i) {
               Combatant monster = (Combatant)AbilityTable.combatants.elementAt(i);
               boolean listed = false;
               for(int j = 0; j < items.size(); ++j) {
                  listed |= ((SpriteData2)items.elementAt(j)).id == monster.typeId;
               }
               if(!listed) {
                  SpriteData2 type = new SpriteData2();
                  type.id = (short)monster.typeId;
                  type.label = monster.getTemplate().name;
                  items.addElement(type);
               }
            }
            SyncVector menu1;
            (menu1 = new SyncVector()).addElement(new MenuItem2(label106, 107, (Object)null));
            SpriteData2 spriteData;
            for(int i = 0; i < items.size(); ++i) {
               spriteData = (SpriteData2)items.elementAt(i);
               menu1.addElement(new MenuItem2(spriteData.label, 108, spriteData));
            }

            GameScreen.messageBox.showItems(menu1);
            return true;
         case 107:
            // Sends -1 where case 108 sends the picked type's id, both together with the current
            // Settings2.mapId.
            AutoBot.sendMove(-1, Settings2.mapId);
            AutoBot.log(label106);
            return true;
         case 108:
            AutoBot.sendMove(((SpriteData2)data).id, Settings2.mapId);
            return true;
         case 109:
            Unit unit1;
            // When findUnit(3) returns null, nothing is logged; the same lookup drives 110, 111
            // and 1491.
            if((unit1 = AbilityTable.findUnit(3)) != null) {
               AutoBot.log(String.valueOf(unit1.type.typeId));
            }
            return true;
         case 110:
            Unit unit;
            if((unit = AbilityTable.findUnit(3)) != null) {
               AutoBot.addPendingId(unit.type.typeId);
            }
            return true;
         case 111:
            (new Thread(new GroupFormer(AbilityTable.findUnit(3)))).start();
            return true;
         case 114:
            SyncVector menu = new SyncVector();
            SyncVector names = new SyncVector();

            // Keeps one entry per distinct target, tested with contains against the targets
            // already seen. Each entry carries the first Command2 found for its target, and case
            // 115 reads it back as data.
            for(int i = 0; i < AbilityTable.commands.size(); ++i) {
               Command2 command = (Command2)AbilityTable.commands.elementAt(i);
               if(!names.contains(command.target)) {
                  names.addElement(command.target);
                  menu.addElement(new MenuItem2(command.target.name, 115, command));
               }
            }

            GameScreen.messageBox.showItems(menu);
            return true;
         case 115:
            Command2 selected;
            if((selected = (Command2)data) != null) {
               // Only the X gap is tested here, while 99 and 120 test both axes. A target 30 units
               // away on Y alone gets no move.
               if(Math.abs(selected.x - Player.getLocal().posX) > 22) {
                  Player.moveTo(selected.x, selected.y);
               }

               // Sent whether or not a move was started, using the target's playerId.
               ServerPacketSender.getInstance().sendShortG(selected.target.playerId);
            }

            return true;
         case 118:
            // Cases 118 and 119 both copy mode into rightButton, reset listOffset and start timer
            // 175 with 200. They differ only in which request flag they set.
            AbilityTable.getInstance().rightButton = AbilityTable.getInstance().mode;
            AbilityTable.listOffset = 0;
            startRequested = true;
            AbilityTable.startTimer(175, 200);
            return true;
         case 119:
            AbilityTable.getInstance().rightButton = AbilityTable.getInstance().mode;
            AbilityTable.listOffset = 0;
            alternateStartRequested = true;
            AbilityTable.startTimer(175, 200);
            return true;
         case 120:
            Player player;
            // Same rule as case 99, for the NPC that findNpc(13) returns: a move is made only when
            // it is more than 22 units away on an axis.
            if((player = AbilityTable.findNpc(13)) != null && (Math.abs(player.posX - Player.getLocal().posX) > 22 || Math.abs(player.posY - Player.getLocal().posY) > 22)) {
               Player.moveTo(player.posX, player.posY);
            }

            ServerPacketSender.getInstance().sendEmptyCommandJ();
            return true;
         case 121:
            // The OK entry carries 1211, which comes back into this method to store the typed
            // value. The third argument is 1 for the numeric inputs and 0 for the item id list
            // opened by 124.
            GameScreen.inputScreen.setup(label121Default, new MenuItem2(okLabel, 1211), 1);
            GameScreen.inputScreen.inputField.setText(String.valueOf(AutoBot.lastSelected));
            return true;
         case 122:
            GameScreen.inputScreen.setup(title122, new MenuItem2(okLabel, 1221), 1);
            GameScreen.inputScreen.inputField.setText(String.valueOf(AutoBot.lastSlot));
            return true;
         case 123:
            // The value written matches the state after the flip below: while enabled, -1 is
            // stored and the flag becomes false; while disabled, 1 is stored and it becomes true.
            // Cases 125 and 135 use the same write-then-flip order.
            if(AutoBot.optionEnabled) {
               RMS.writeInt(keyFlag123, -1);
               AutoBot.log(log123Off);
            } else {
               RMS.writeInt(keyFlag123, 1);
               AutoBot.log(log123On);
            }

            AutoBot.optionEnabled = !AutoBot.optionEnabled;
            return true;
         case 124:
            // The assignment inside the test flips autoAttack and tests the new value. So the id
            // list editor opens only when switching on, and switching off just clears the flag.
            if(AutoBot.autoAttack = !AutoBot.autoAttack) {
               GameScreen.inputScreen.setup(itemIdsTitle, new MenuItem2(okLabel, 1241), 0);
               // Prefilled with the current ids from joinItemIds. Case 1241 hands the edited text
               // to parseItemIds.
               GameScreen.inputScreen.inputField.setText(AutoBot.joinItemIds());
            }

            return true;
         case 125:
            if(AutoBot.autoEatEnabled) {
               RMS.writeInt(keyFlag125, -1);
               AutoBot.log(autoEatOffMessage);
            } else {
               RMS.writeInt(keyFlag125, 1);
               AutoBot.log(log125On);
            }

            AutoBot.autoEatEnabled = !AutoBot.autoEatEnabled;
            return true;
         case 126:
            GameScreen.inputScreen.setup(title126, new MenuItem2(okLabel, 1261), 1);
            // Prefilled with lastCheckTime3. Case 1261 stores the typed value and saves it under
            // keyCount1261.
            GameScreen.inputScreen.inputField.setText(String.valueOf(AutoBot.lastCheckTime3));
            return true;
         case 127:
            showSystemMenu();
            return true;
         case 1271:
            MenuScreen.instance.activate();
            return true;
         case 128:
            Display.getDisplay(GameMidlet.instance).setCurrent(new Constants());
            return true;
         case 131:
            // Expects the selected slot to hold an item. A stack of more than one opens the place
            // menu, where 132 sends 1, 133 asks for a count and 134 sends the whole stack. A
            // single item sends a count of 1 at once.
            if(Player.getLocal().inventory[AbilityTable.selectedSlot].count > 1) {
               showPlaceMenu();
               return true;
            }

            ServerPacketSender.getInstance().sendByteIntB(AbilityTable.selectedSlot, 1);
            return true;
         case 132:
            ServerPacketSender.getInstance().sendByteIntB(AbilityTable.selectedSlot, 1);
            return true;
         case 133:
            GameScreen.inputScreen.setup(title133, new MenuItem2(okLabel, 1331), 1);
            GameScreen.inputScreen.inputField.setText("");
            return true;
         case 134:
            // Sends the slot's current stack count, read when the entry is picked.
            ServerPacketSender.getInstance().sendByteIntB(AbilityTable.selectedSlot, Player.getLocal().inventory[AbilityTable.selectedSlot].count);
            return true;
         case 135:
            if(AutoBot.silentOptionEnabled) {
               RMS.writeInt(keyFlag135, -1);
            } else {
               RMS.writeInt(keyFlag135, 1);
            }

            AutoBot.silentOptionEnabled = !AutoBot.silentOptionEnabled;
            return true;
         case 136:
            SyncVector menu2;
            (menu2 = new SyncVector()).addElement(new MenuItem2((AutoBot.actionLimit == 0?"@ ":"  ") + label1360Text, 1360));
            menu2.addElement(new MenuItem2((AutoBot.actionLimit == 1?"@ ":"  ") + label1361Text, 1361));
            menu2.addElement(new MenuItem2((AutoBot.actionLimit == 2?"@ ":"  ") + label1362Text, 1362));
            menu2.addElement(new MenuItem2((AutoBot.actionLimit == 3?"@ ":"  ") + label1363Text, 1363));
            GameScreen.messageBox.showItems(menu2);
            return true;
         case 137:
            Player target;
            // selectedPlayer indexes AbilityTable.players and must be within range. The local
            // player walks to the target's position and keeps it as followTarget.
            Player.moveTo((target = (Player)AbilityTable.players.elementAt(AbilityTable.selectedPlayer)).posX, target.posY);
            Player.getLocal().followTarget = target;
            return true;
         case 138:
            NameListMenu.getInstance().showList();
            return true;
         case 139:
            NameList.getInstance().showMenu();
            return true;
         case 140:
            StringListScreen.getInstance().showList();
            return true;
         case 141:
            StringListEditor.getInstance().showList();
            return true;
         // 142/1420, 1180/1184 and 1190/1194 (no other case uses them): the bag's items, the discard list and the pick
         // list, one entry each; the entry picked is the selected slot that the entries shown next act on
         case 142:
            // Skips empty inventory slots but keeps each item's real slot index as an Integer, so
            // 1420 selects the right slot even when earlier slots are empty.
            SyncVector bag = new SyncVector();
            for(int i = 0; i < Player.getLocal().inventory.length; ++i) {
               if(Player.getLocal().inventory[i] != null) {
                  bag.addElement(new MenuItem2(Player.getLocal().inventory[i].type.displayName, 1420, new Integer(i)));
               }
            }

            GameScreen.messageBox.showItems(bag);
            return true;
         case 1420:
            // Stores the picked slot in the shared AbilityTable.selectedSlot, which actions 143 to
            // 148, 1183 and 1193 then read. Entries 109 to 111 use findUnit(3) instead of the
            // slot.
            AbilityTable.selectedSlot = ((Integer)data).intValue();
            SyncVector slotMenu;
            (slotMenu = new SyncVector()).addElement(new MenuItem2(label143Text, 143));
            slotMenu.addElement(new MenuItem2(label144Text, 144));
            slotMenu.addElement(new MenuItem2(label145Text, 145));
            slotMenu.addElement(new MenuItem2(label146Text, 146));
            slotMenu.addElement(new MenuItem2(label147Text, 147));
            slotMenu.addElement(new MenuItem2(label148Text, 148));
            slotMenu.addElement(new MenuItem2(label1183Text, 1183));
            slotMenu.addElement(new MenuItem2(label1193Text, 1193));
            slotMenu.addElement(new MenuItem2(label109Text, 109));
            slotMenu.addElement(new MenuItem2(label110Text, 110));
            slotMenu.addElement(new MenuItem2(label111Text, 111));
            GameScreen.messageBox.showItems(slotMenu);
            return true;
         case 1180:
            // Lists AutoBot.blockedIds2 with follow-up id 1184, while 1190 lists
            // AutoBot.blockedIds with 1194.
            showListMenu(AutoBot.blockedIds2, 1184);
            return true;
         case 1184:
            // Reuses AbilityTable.selectedSlot for a position in AutoBot.blockedIds2, not for an
            // inventory slot. Case 1181 indexes that array with it, and an inventory action picked
            // afterwards reads the inventory slot with the same number.
            AbilityTable.selectedSlot = ((Integer)data).intValue();
            SyncVector discardMenu;
            (discardMenu = new SyncVector()).addElement(new MenuItem2(label1181Text, 1181));
            discardMenu.addElement(new MenuItem2(label1182Text, 1182));
            GameScreen.messageBox.showItems(discardMenu);
            return true;
         case 1190:
            showListMenu(AutoBot.blockedIds, 1194);
            return true;
         case 1194:
            // Same sharing as 1184, but the position indexes AutoBot.blockedIds, which case 1191
            // reads.
            AbilityTable.selectedSlot = ((Integer)data).intValue();
            SyncVector pickMenu;
            (pickMenu = new SyncVector()).addElement(new MenuItem2(label1191Text, 1191));
            pickMenu.addElement(new MenuItem2(label1192Text, 1192));
            GameScreen.messageBox.showItems(pickMenu);
            return true;
         case 143:
            // Cases 143 to 148 act on the item in the selected inventory slot: 143 and 144 pass
            // the item itself, and the rest pass its type id.
            AutoBot.enqueueItem(Player.getLocal().inventory[AbilityTable.selectedSlot]);
            return true;
         case 144:
            AutoBot.removeFromQueue(Player.getLocal().inventory[AbilityTable.selectedSlot]);
            return true;
         case 145:
            AutoBot.addItemId(Player.getLocal().inventory[AbilityTable.selectedSlot].type.typeId);
            return true;
         case 146:
            AutoBot.removeItemId(Player.getLocal().inventory[AbilityTable.selectedSlot].type.typeId);
            return true;
         case 147:
            AutoBot.addIfAbsent(Player.getLocal().inventory[AbilityTable.selectedSlot].type.typeId);
            return true;
         case 148:
            AutoBot.removeId(Player.getLocal().inventory[AbilityTable.selectedSlot].type.typeId);
            return true;
         case 149:
            GameScreen.inputScreen.setup(title149, new MenuItem2(okLabel, 1491), 1);
            GameScreen.inputScreen.inputField.setText(String.valueOf(bulkAmount));
            return true;
         case 150:
            GameScreen.inputScreen.setup(title150, new MenuItem2(okLabel, 15011), 1);
            GameScreen.inputScreen.inputField.setText(String.valueOf(timeoutMs));
            return true;
         case 151:
            GameScreen.inputScreen.setup(title151, new MenuItem2(okLabel, 15111), 1);
            GameScreen.inputScreen.inputField.setText(String.valueOf(AutoBot.refreshIntervalMs));
            return true;
         case 152:
            GameScreen.inputScreen.setup(title152, new MenuItem2(okLabel, 15211), 1);
            GameScreen.inputScreen.inputField.setText(String.valueOf(AutoBot.nextEventTime));
            return true;
         case 153:
            (new SettingsForm4()).show();
            return true;
         case 154:
            Display.getDisplay(GameMidlet.instance).setCurrent(new SettingsForm5());
            return true;
         case 155:
            // Falls back to defaultName when GameLauncher.pendingMessage is null.
            String name = GameLauncher.pendingMessage != null?GameLauncher.pendingMessage:defaultName;
            AbilityTable.getInstance().showDialog(textKey155, name, false);
            return true;
         case 156:
            // recordStatus returns the new flag value, which is stored back into AutoBot.autoStop.
            AutoBot.autoStop = GameController.recordStatus(AutoBot.autoStop, autoStopStatusName, autoStopStatusKey);
            return true;
         case 157:
            showModeMenu();
            return true;
         case 158:
            showNumberMenu();
            return true;
         case 159:
            Display.getDisplay(GameMidlet.instance).setCurrent(new OptionsScreen());
            return true;
         case 1111:
            // 1111 and 1112 create a new task object on each pick, while 1113 to 1115 push objects
            // that AutoBot already holds.
            AutoBot.pushScreen(new ItemTask2());
            AutoBot.log(log1111);
            return true;
         case 1112:
            AutoBot.pushScreen(new AutoActionTask());
            AutoBot.log(log1112);
            return true;
         case 1113:
            // prepare() runs before the shared queueTask is pushed, so the pushed task starts from
            // a prepared state.
            AutoBot.queueTask.prepare();
            AutoBot.pushScreen(AutoBot.queueTask);
            AutoBot.log(log1113);
            return true;
         case 1114:
            // run() is called directly on this thread and finishes before the object is pushed.
            // Case 1115 does the same with battleController.
            AutoBot.pendingItem.run();
            AutoBot.pushScreen(AutoBot.pendingItem);
            AutoBot.log(log1114);
            return true;
         case 1115:
            AutoBot.battleController.run();
            AutoBot.pushScreen(AutoBot.battleController);
            AutoBot.log(log1115);
            return true;
         case 1181:
            // Removes the id stored at the picked list position, not the id of an inventory item.
            AutoBot.removeId(AutoBot.blockedIds2[AbilityTable.selectedSlot]);
            return true;
         case 1182:
            AutoBot.compactSlots();
            return true;
         case 1183:
            // Makes the same call as 147, under the id that the slot menu lists with
            // label1183Text.
            AutoBot.addIfAbsent(Player.getLocal().inventory[AbilityTable.selectedSlot].type.typeId);
            return true;
         case 1191:
            AutoBot.removeItemId(AutoBot.blockedIds[AbilityTable.selectedSlot]);
            return true;
         case 1192:
            AutoBot.compactItemIds();
            return true;
         case 1193:
            // Makes the same call as 145, under the id that the slot menu lists with
            // label1193Text.
            AutoBot.addItemId(Player.getLocal().inventory[AbilityTable.selectedSlot].type.typeId);
            return true;
         case 1211:
            try {
               // Text that does not parse, including an empty field, leaves lastSelected as it
               // was, and the overlay closes either way. The same keep-the-old-value rule holds
               // for 1221, 1261, 1491, 12701, 15011, 15111, 15211, 19111 and 19131.
               AutoBot.lastSelected = Integer.parseInt(GameScreen.inputScreen.inputField.getText());
            } catch (Exception e) {
               ;
            }

            GameScreen.clearOverlay();
            return true;
         case 1217:
            showToolsMenu();
            return true;
         case 1221:
            try {
               AutoBot.lastSlot = Integer.parseInt(GameScreen.inputScreen.inputField.getText());
            } catch (Exception e) {
               ;
            }

            GameScreen.clearOverlay();
            return true;
         case 1241:
            AutoBot.parseItemIds(GameScreen.inputScreen.inputField.getText());
            GameScreen.clearOverlay();
            return true;
         case 1261:
            try {
               AutoBot.lastCheckTime3 = Integer.parseInt(GameScreen.inputScreen.inputField.getText());
            } catch (Exception e) {
               ;
            }

            // Saved even when parsing failed, in which case the unchanged old value is written
            // back.
            RMS.writeString(keyCount1261, String.valueOf(AutoBot.lastCheckTime3));
            GameScreen.clearOverlay();
            return true;
         case 1272:
            showProfileMenu();
            return true;
         case 1331:
            int count = 0;

            try {
               // count stays 0 when the text does not parse, and that 0 is still sent for the
               // selected slot.
               count = Integer.parseInt(GameScreen.inputScreen.inputField.getText());
            } catch (Exception e) {
               ;
            }

            ServerPacketSender.getInstance().sendByteIntB(AbilityTable.selectedSlot, count);
            GameScreen.clearOverlay();
            return true;
         case 1360:
            AutoBot.actionLimit = 0;
            // Each of 1360 to 1363 sets actionLimit to the id's last digit and saves it under
            // keyMode136, so 1362 stores 2.
            RMS.writeInt(keyMode136, 0);
            GameScreen.showError(label1360Text);
            return true;
         case 1361:
            AutoBot.actionLimit = 1;
            RMS.writeInt(keyMode136, 1);
            GameScreen.showError(label1361Alt);
            return true;
         case 1362:
            AutoBot.actionLimit = 2;
            RMS.writeInt(keyMode136, 2);
            GameScreen.showError(label1362Alt);
            return true;
         case 1363:
            AutoBot.actionLimit = 3;
            RMS.writeInt(keyMode136, 3);
            GameScreen.showError(label1363Alt);
            return true;
         case 1370:
            Display.getDisplay(GameMidlet.instance).setCurrent(SettingsForm2.getInstance());
            return true;
         case 1371:
            Display.getDisplay(GameMidlet.instance).setCurrent(SettingsScreen.getInstance());
            return true;
         case 1491:
            try {
               bulkAmount = Integer.parseInt(GameScreen.inputScreen.inputField.getText());
            } catch (Exception e) {
               ;
            }

            GameScreen.clearOverlay();
            (new Thread(new PeriodicSender(AbilityTable.findUnit(3)))).start();
            return true;
         case 1571:
            // Ids 1571 to 1573 set fieldWidth to 0, 1 and 2 and save it as text under
            // keyDefaultMode. All three show the same logRange1571 message.
            AutoBot.fieldWidth = 0;
            RMS.writeString(keyDefaultMode, String.valueOf(AutoBot.fieldWidth));
            GameScreen.showError(logRange1571);
            return true;
         case 1572:
            AutoBot.fieldWidth = 1;
            RMS.writeString(keyDefaultMode, String.valueOf(AutoBot.fieldWidth));
            GameScreen.showError(logRange1571);
            return true;
         case 1573:
            AutoBot.fieldWidth = 2;
            RMS.writeString(keyDefaultMode, String.valueOf(AutoBot.fieldWidth));
            GameScreen.showError(logRange1571);
            return true;
         case 1574:
            // The OK entry has an empty label and carries 1577. The field is prefilled with
            // waveTarget only when it is above 0 and is left blank otherwise.
            GameScreen.inputScreen.setup(title1574, new MenuItem2("", 1577), 1);
            GameScreen.inputScreen.inputField.setText(AutoBot.waveTarget > 0?String.valueOf(AutoBot.waveTarget):"");
            return true;
         case 1575:
            GameScreen.inputScreen.setup(label1575Title, new MenuItem2("", 1576), 1);
            GameScreen.inputScreen.inputField.setText(String.valueOf(AutoBot.fieldNumber));
            return true;
         case 1576:
            // Unlike most numeric inputs, a parse failure returns at once: nothing is logged or
            // saved, and the input overlay stays open for another try.
            try {
               AutoBot.fieldNumber = Integer.parseInt(GameScreen.inputScreen.inputField.getText());
            } catch (Exception e) {
               return true;
            }

            AutoBot.log(logPrefix1576 + AutoBot.fieldNumber);
            RMS.writeString(keyFieldNum, String.valueOf(AutoBot.fieldNumber));
            GameScreen.clearOverlay();
            return true;
         case 1577:
            try {
               // On bad input nothing starts and the overlay stays open. On good input, panel 38
               // opens before the WaveTask thread starts, and the target is then logged.
               AutoBot.waveTarget = Integer.parseInt(GameScreen.inputScreen.inputField.getText());
            } catch (Exception e) {
               return true;
            }

            AbilityTable.getInstance().openPanel(38);
            (new Thread(new WaveTask(AutoBot.waveTarget))).start();
            AutoBot.log(log1577Prefix + AutoBot.waveTarget + suffix1577);
            GameScreen.clearOverlay();
            return true;
         case 1600:
            GameScreen.inputScreen.setup(label1600, new MenuItem2(okLabel, 16001), 1);
            GameScreen.inputScreen.inputField.setText(String.valueOf(MemoryStats.memoryLimitMinutes));
            return true;
         case 1800:
            showSettingsMenu();
            return true;
         case 1801:
            Display.getDisplay(GameMidlet.instance).setCurrent(SettingsForm6.getInstance());
            return true;
         case 1802:
            Display.getDisplay(GameMidlet.instance).setCurrent(new OptionsForm2());
            return true;
         case 1803:
            showBonusMenu();
            return true;
         case 1804:
            Display.getDisplay(GameMidlet.instance).setCurrent(LimitsForm.getInstance());
            return true;
         case 1805:
            Display.getDisplay(GameMidlet.instance).setCurrent(new SettingsForm());
            return true;
         case 1806:
            Display.getDisplay(GameMidlet.instance).setCurrent(new NumericSettingsForm());
            return true;
         case 1807:
            Display.getDisplay(GameMidlet.instance).setCurrent(RangeSettingsForm.getInstance());
            return true;
         case 1808:
            NameListForm.show();
            return true;
         case 1809:
            Display.getDisplay(GameMidlet.instance).setCurrent(new ConnectionSettingsForm());
            return true;
         case 1810:
            // Leaves debug mode with level 0. The bonus menu offers this entry only while debug
            // mode is on.
            AutoBot.debugMode = false;
            AutoBot.debugLevel = 0;
            AutoBot.log(label1810);
            GameScreen.clearOverlay();
            return true;
         case 1811:
            // The six groups spread offsets 61 to 66 and 73 to 84 over three entries each, all
            // inside the 1..84 range that handleCommand accepts.
            addOffsetMenu(label1811Text, 62, 78, 83);
            return true;
         case 1812:
            addOffsetMenu(label1812Text, 61, 73, 79);
            return true;
         case 1813:
            addOffsetMenu(label1813Text, 66, 77, 84);
            return true;
         case 1814:
            addOffsetMenu(label1814Text, 65, 74, 80);
            return true;
         case 1815:
            addOffsetMenu(label1815Text, 63, 75, 81);
            return true;
         case 1816:
            addOffsetMenu(label1816Text, 64, 76, 82);
            return true;
         // 1910-1916, 19111 and 19131 (no other case uses them): auto HP/MP and their thresholds, stats and stages,
         // relogin and auto-merge; the last two are kept with the other saved settings
         case 1910:
            // Flipped in memory only: unlike 1915 and 1916, the toggles 1910, 1912 and 1914 make
            // no save call here.
            Player.autoHpEnabled = !Player.autoHpEnabled;
            return true;
         case 1911:
            GameScreen.inputScreen.setup(label1911Prefix, new MenuItem2(okLabel, 19111), 1);
            GameScreen.inputScreen.inputField.setText(String.valueOf(Player.hpThresholdPercent));
            return true;
         case 1912:
            Player.autoManaEnabled = !Player.autoManaEnabled;
            return true;
         case 1913:
            GameScreen.inputScreen.setup(label1913Prefix, new MenuItem2(okLabel, 19131), 1);
            GameScreen.inputScreen.inputField.setText(String.valueOf(Player.manaThresholdPercent));
            return true;
         case 1914:
            Player.autoCollect = !Player.autoCollect;
            return true;
         case 1915:
            Player.settingFlag15 = !Player.settingFlag15;
            GameController.saveSettings();
            return true;
         case 1916:
            Player.settingFlag17 = !Player.settingFlag17;
            GameController.saveSettings();
            return true;
         case 19111:
            try {
               // There is no range check: any integer, including a negative one or one above 100,
               // is stored as the HP threshold. The mana threshold in 19131 is handled the same
               // way.
               Player.hpThresholdPercent = Integer.parseInt(GameScreen.inputScreen.inputField.getText());
            } catch (Exception e) {
               ;
            }

            GameScreen.clearOverlay();
            return true;
         case 19131:
            try {
               Player.manaThresholdPercent = Integer.parseInt(GameScreen.inputScreen.inputField.getText());
            } catch (Exception e) {
               ;
            }

            GameScreen.clearOverlay();
            return true;
         case 7777:
            Display.getDisplay(GameMidlet.instance).setCurrent(new OptionsForm());
            return true;
         case 12100:
            boolean wasPaused = AutoBot.paused;
            // Sets paused from recordStatus, and calls setStopped(true) only on a change from not
            // paused to paused. Unpausing, or staying paused, triggers nothing more.
            if((AutoBot.paused = GameController.recordStatus(AutoBot.paused, pauseStatusName, pauseStatusKey)) && !wasPaused) {
               AutoBot.setStopped(true);
            }

            return true;
         case 12700:
            GameScreen.inputScreen.setup(title12700, new MenuItem2(okLabel, 12701), 1);
            GameScreen.inputScreen.inputField.setText(String.valueOf(AutoBot.frameDelay));
            return true;
         case 12701:
            try {
               AutoBot.frameDelay = Integer.parseInt(GameScreen.inputScreen.inputField.getText());
            } catch (Exception e) {
               ;
            }

            // Saved under keyFlag12701 even when parsing failed, keeping the previous frameDelay.
            RMS.writeString(keyFlag12701, String.valueOf(AutoBot.frameDelay));
            GameScreen.clearOverlay();
            return true;
         case 15011:
            try {
               // Parsed as a long and saved under keyTimeout, the same key the static initializer
               // reads at class load.
               timeoutMs = Long.parseLong(GameScreen.inputScreen.inputField.getText());
            } catch (Exception e) {
               ;
            }

            RMS.writeString(keyTimeout, String.valueOf(timeoutMs));
            GameScreen.clearOverlay();
            return true;
         case 15111:
            try {
               AutoBot.refreshIntervalMs = Long.parseLong(GameScreen.inputScreen.inputField.getText());
            } catch (Exception e) {
               ;
            }

            RMS.writeString(keyPrefix15111, String.valueOf(AutoBot.refreshIntervalMs));
            GameScreen.clearOverlay();
            return true;
         case 15140:
            // Ids 15140 to 15146 map to delays 1, 10, 20, 30, 40, 50 and 60: the last digit times
            // ten, except 15140, which gives 1. None of these ids saves anything here.
            Player.delaySetting = 1;
            return true;
         case 15141:
            Player.delaySetting = 10;
            return true;
         case 15142:
            Player.delaySetting = 20;
            return true;
         case 15143:
            Player.delaySetting = 30;
            return true;
         case 15144:
            Player.delaySetting = 40;
            return true;
         case 15145:
            Player.delaySetting = 50;
            return true;
         case 15146:
            Player.delaySetting = 60;
            return true;
         case 15150:
            // Ids 15150 to 15154 give ranges 1, 10, 30, 50 and 70.
            Player.rangeSetting = 1;
            return true;
         case 15151:
            Player.rangeSetting = 10;
            return true;
         case 15152:
            Player.rangeSetting = 30;
            return true;
         case 15153:
            Player.rangeSetting = 50;
            return true;
         case 15154:
            Player.rangeSetting = 70;
            return true;
         case 15161:
            // Ids 15161 to 15167 set levelSetting to the id's last digit, so 15164 gives 4.
            Player.levelSetting = 1;
            return true;
         case 15162:
            Player.levelSetting = 2;
            return true;
         case 15163:
            Player.levelSetting = 3;
            return true;
         case 15164:
            Player.levelSetting = 4;
            return true;
         case 15165:
            Player.levelSetting = 5;
            return true;
         case 15166:
            Player.levelSetting = 6;
            return true;
         case 15167:
            Player.levelSetting = 7;
            return true;
         case 15174:
            // Ids 15174 to 15179 set countSetting to the last digit plus one: 15174 gives 5 and
            // 15179 gives 10.
            Player.countSetting = 5;
            return true;
         case 15175:
            Player.countSetting = 6;
            return true;
         case 15176:
            Player.countSetting = 7;
            return true;
         case 15177:
            Player.countSetting = 8;
            return true;
         case 15178:
            Player.countSetting = 9;
            return true;
         case 15179:
            Player.countSetting = 10;
            return true;
         case 15211:
            try {
               AutoBot.nextEventTime = Long.parseLong(GameScreen.inputScreen.inputField.getText());
            } catch (Exception e) {
               ;
            }

            RMS.writeString(keyCount15211, String.valueOf(AutoBot.nextEventTime));
            GameScreen.clearOverlay();
            return true;
         case 16001:
            try {
               int value;
               // The text is trimmed before parsing, so " 30 " gives 30. Only values above 0 are
               // stored and saved. Zero or below is logged with log16001Empty, non-numbers with
               // logError16001, and the overlay closes in all three cases.
               if((value = Integer.parseInt(GameScreen.inputScreen.inputField.getText().trim())) > 0) {
                  MemoryStats.memoryLimitMinutes = value;
                  RMS.writeString(keyMemoryLimit, String.valueOf(value));
                  AutoBot.log(log16001Prefix + value + logSuffix16001);
               } else {
                  AutoBot.log(log16001Empty);
               }
            } catch (Exception e) {
               AutoBot.log(logError16001);
            }

            GameScreen.clearOverlay();
            return true;
         case 110020:
             (new Thread() {
                 @Override
                 public void run() {
                     AutoPlayer.recoverPosition();
                     AutoPlayer.onStep(false);
                 }
             }).start();
             return true;
         default:
            // Any id not matched above is reported as not handled.
            return false;
         }
      }
   }

   public static MenuController getInstance() {
      // Created on the first call and returned on every later one.
      if(instance == null) {
         instance = new MenuController();
      }

      return instance;
   }

   /**
    * Fills each label, message and RMS key with decodeString's result for its byte array.
    * decodeString returns an empty string, never null, when decoding fails. This must finish
    * before the static initializer reads keyTimeout and keyMemoryLimit.
    */
   private static void initStrings() {
      label103 = decodeString(new byte[]{});
      pickTargetLabel = decodeString(new byte[]{});
      label114 = decodeString(new byte[]{});
      label136Prefix = decodeString(new byte[]{});
      label119 = decodeString(new byte[]{});
      label118 = decodeString(new byte[]{});
      label140 = decodeString(new byte[]{});
      label141 = decodeString(new byte[]{});
      label151Prefix = decodeString(new byte[]{});
      label152Prefix = decodeString(new byte[]{});
      label121Prefix = decodeString(new byte[]{});
      label121Default = decodeString(new byte[]{});
      label122Prefix = decodeString(new byte[]{});
      label122Default = decodeString(new byte[]{});
      label123Prefix = decodeString(new byte[]{});
      textOn = decodeString(new byte[]{});
      textOff = decodeString(new byte[]{});
      label124Prefix = decodeString(new byte[]{});
      label126Prefix = decodeString(new byte[]{});
      label12700Prefix = decodeString(new byte[]{});
      label128Text = decodeString(new byte[]{});
      label154Text = decodeString(new byte[]{});
      label139Text = decodeString(new byte[]{});
      label138Text = decodeString(new byte[]{});
      label1111Text = decodeString(new byte[]{});
      label1112Text = decodeString(new byte[]{});
      label1113Text = decodeString(new byte[]{});
      label1114Text = decodeString(new byte[]{});
      label1115Text = decodeString(new byte[]{});
      label158Text = decodeString(new byte[]{});
      label1805Text = decodeString(new byte[]{});
      label1806Text = decodeString(new byte[]{});
      label1807Text = decodeString(new byte[]{});
      label150Prefix = decodeString(new byte[]{});
      label156Prefix = decodeString(new byte[]{});
      label1803Prefix = decodeString(new byte[]{});
      label12006 = decodeString(new byte[]{15, 25, -32, 123, -26, -71, 60, 26, -94, -86, -60, 52, 0, 29, -107, -98, 34, 92, 36});
      label12100Prefix = decodeString(new byte[]{});
      label1810 = decodeString(new byte[]{});
      label1811Text = decodeString(new byte[]{});
      label1812Text = decodeString(new byte[]{});
      label1813Text = decodeString(new byte[]{});
      label1814Text = decodeString(new byte[]{});
      label1815Text = decodeString(new byte[]{});
      label1816Text = decodeString(new byte[]{});
      firstSuffix = decodeString(new byte[]{});
      secondSuffix = decodeString(new byte[]{});
      thirdSuffix = decodeString(new byte[]{});
      label7777 = decodeString(new byte[]{});
      label1370Text = decodeString(new byte[]{});
      label1371Text = decodeString(new byte[]{});
      label159Text = decodeString(new byte[]{});
      label153Text = decodeString(new byte[]{});
      label1801Text = decodeString(new byte[]{});
      label1802Text = decodeString(new byte[]{});
      label1804Text = decodeString(new byte[]{});
      nameListFormLabel = decodeString(new byte[]{});
      label1809Text = decodeString(new byte[]{});
      label1571Text = decodeString(new byte[]{});
      label1572Text = decodeString(new byte[]{});
      label1573Text = decodeString(new byte[]{});
      label1574Text = decodeString(new byte[]{});
      label1575Title = decodeString(new byte[]{});
      label132Text = decodeString(new byte[]{});
      label133Text = decodeString(new byte[]{});
      label134Text = decodeString(new byte[]{});
      logOffset = decodeString(new byte[]{});
      logCommand103 = decodeString(new byte[]{});
      label106 = decodeString(new byte[]{});
      okLabel = decodeString(new byte[]{});
      title122 = decodeString(new byte[]{});
      keyFlag123 = decodeString(new byte[]{});
      log123Off = decodeString(new byte[]{});
      log123On = decodeString(new byte[]{});
      itemIdsTitle = decodeString(new byte[]{});
      keyFlag125 = decodeString(new byte[]{});
      autoEatOffMessage = decodeString(new byte[]{});
      log125On = decodeString(new byte[]{});
      title126 = decodeString(new byte[]{});
      title12700 = decodeString(new byte[]{});
      title133 = decodeString(new byte[]{});
      keyFlag135 = decodeString(new byte[]{});
      label1360Text = decodeString(new byte[]{});
      label1361Text = decodeString(new byte[]{});
      label1362Text = decodeString(new byte[]{});
      label1363Text = decodeString(new byte[]{});
      keyMode136 = decodeString(new byte[]{});
      label1361Alt = decodeString(new byte[]{});
      label1362Alt = decodeString(new byte[]{});
      label1363Alt = decodeString(new byte[]{});
      title149 = decodeString(new byte[]{});
      title150 = decodeString(new byte[]{});
      label1600 = decodeString(new byte[]{});
      keyMemoryLimit = decodeString(new byte[]{});
      log16001Prefix = decodeString(new byte[]{});
      logSuffix16001 = decodeString(new byte[]{});
      log16001Empty = decodeString(new byte[]{});
      logError16001 = decodeString(new byte[]{});
      title151 = decodeString(new byte[]{});
      title152 = decodeString(new byte[]{});
      defaultName = decodeString(new byte[]{23, 25, -62, 65, 45, -128, 60, 26, -93, 39, -95, 27, -56, -120, -68, -125, 127, -50, 81, 69, -59, -81, 45, 33, 0, -102, -35, 54, -12, -51, -91, -62, 82, -13, 5, -43});
      textKey155 = decodeString(new byte[]{});
      autoStopStatusName = decodeString(new byte[]{});
      autoStopStatusKey = decodeString(new byte[]{});
      log1111 = decodeString(new byte[]{});
      log1112 = decodeString(new byte[]{});
      log1113 = decodeString(new byte[]{});
      log1114 = decodeString(new byte[]{});
      log1115 = decodeString(new byte[]{});
      keyCount1261 = decodeString(new byte[]{});
      keyFlag12701 = decodeString(new byte[]{});
      keyDefaultMode = decodeString(new byte[]{});
      logRange1571 = decodeString(new byte[]{});
      title1574 = decodeString(new byte[]{});
      logPrefix1576 = decodeString(new byte[]{});
      keyFieldNum = decodeString(new byte[]{-4, 30, 108, -112, 94, -69, -3, 26, -100, -84, 115, 52, 0, -42, 77});
      log1577Prefix = decodeString(new byte[]{});
      suffix1577 = decodeString(new byte[]{32, 113, 105, -108, -48, -11, 95, 27, -34, 0});
      keyPrefix15111 = decodeString(new byte[]{});
      keyCount15211 = decodeString(new byte[]{});
      pauseStatusName = decodeString(new byte[]{});
      pauseStatusKey = decodeString(new byte[]{});
      keyTimeout = decodeString(new byte[]{});
      label125Prefix = decodeString(new byte[]{});
      label135Prefix = decodeString(new byte[]{});
      label1272 = decodeString(new byte[]{});
      label1800 = decodeString(new byte[]{});
      label1217 = decodeString(new byte[]{});
      label142 = decodeString(new byte[]{});
      label1180 = decodeString(new byte[]{});
      label1190 = decodeString(new byte[]{});
      label143Text = decodeString(new byte[]{});
      label144Text = decodeString(new byte[]{});
      label145Text = decodeString(new byte[]{});
      label146Text = decodeString(new byte[]{});
      label147Text = decodeString(new byte[]{});
      label148Text = decodeString(new byte[]{});
      label1183Text = decodeString(new byte[]{});
      label1193Text = decodeString(new byte[]{});
      label109Text = decodeString(new byte[]{});
      label110Text = decodeString(new byte[]{});
      label111Text = decodeString(new byte[]{});
      label1181Text = decodeString(new byte[]{});
      label1182Text = decodeString(new byte[]{});
      label1191Text = decodeString(new byte[]{});
      label1192Text = decodeString(new byte[]{});
      label1910Prefix = decodeString(new byte[]{});
      label1911Prefix = decodeString(new byte[]{});
      label1912Prefix = decodeString(new byte[]{});
      label1913Prefix = decodeString(new byte[]{});
      label1914Prefix = decodeString(new byte[]{});
      label1915Prefix = decodeString(new byte[]{});
      label1916Prefix = decodeString(new byte[]{});
   }

   public static void showBonusMenu() {
      SyncVector menu = new SyncVector();
      // The entry that leaves debug mode, 1810, is offered only while debugMode is on.
      if(AutoBot.debugMode) {
         menu.addElement(new MenuItem2(label1810, 1810));
      }

      menu.addElement(new MenuItem2(label1811Text, 1811));
      menu.addElement(new MenuItem2(label1812Text, 1812));
      menu.addElement(new MenuItem2(label1813Text, 1813));
      menu.addElement(new MenuItem2(label1814Text, 1814));
      menu.addElement(new MenuItem2(label1815Text, 1815));
      menu.addElement(new MenuItem2(label1816Text, 1816));
      GameScreen.messageBox.showItems(menu);
   }

   // One entry for each id on the list, named after its item type; the entry's data is its place on the list.
   private static void showListMenu(short[] ids, int action) {
      SyncVector menu = new SyncVector();
      for(int i = 0; i < ids.length; ++i) {
         // Negative ids are skipped as empty places. For ids {12, -1, 40}, two entries are made,
         // carrying 0 and 2, so the follow-up case indexes the array at the position that was
         // shown, even across the gap.
         if(ids[i] >= 0) {
            UnitType type = UnitTypes.findType(ids[i]);
            // Falls back to the number itself as the label when findType returns null.
            menu.addElement(new MenuItem2(type != null?type.displayName:String.valueOf(ids[i]), action, new Integer(i)));
         }
      }

      GameScreen.messageBox.showItems(menu);
   }

   /**
    * Reached from case 131 when the selected stack holds more than one item. Each of its three
    * entries sends a different count for AbilityTable.selectedSlot.
    */
   private static void showPlaceMenu() {
      SyncVector menu;
      (menu = new SyncVector()).addElement(new MenuItem2(label132Text, 132));
      menu.addElement(new MenuItem2(label133Text, 133));
      menu.addElement(new MenuItem2(label134Text, 134));
      GameScreen.messageBox.showItems(menu);
   }

   /**
    * Reached through id 100. It is rebuilt on each call, so every label shows the values current
    * at that moment.
    */
   public static void showMainMenu() {
      SyncVector menu = new SyncVector();
      // The first entry depends on whether AutoBot.currentScreen is set: 103 clears it, and 106
      // lists the map's monster types.
      if(AutoBot.currentScreen != null) {
         menu.addElement(new MenuItem2(label103, 103));
      } else {
         menu.addElement(new MenuItem2(pickTargetLabel, 106));
      }

      menu.addElement(new MenuItem2(label114, 114));
      menu.addElement(new MenuItem2(label136Prefix + AutoBot.getModeName(), 136));
      menu.addElement(new MenuItem2(label119, 119));
      menu.addElement(new MenuItem2(label118, 118));
      menu.addElement(new MenuItem2(label140, 140));
      menu.addElement(new MenuItem2(label141, 141));
      menu.addElement(new MenuItem2(label151Prefix + AutoBot.refreshIntervalMs + "", 151));
      menu.addElement(new MenuItem2(label152Prefix + AutoBot.nextEventTime + "", 152));
      // Entries 121 and 122 show their stored value after the prefix when it is above 0, and a
      // default label otherwise.
      menu.addElement(new MenuItem2(AutoBot.lastSelected > 0?label121Prefix + AutoBot.lastSelected:label121Default, 121));
      menu.addElement(new MenuItem2(AutoBot.lastSlot > 0?label122Prefix + AutoBot.lastSlot:label122Default, 122));
      menu.addElement(new MenuItem2(label123Prefix + (AutoBot.optionEnabled?textOn:textOff), 123));
      menu.addElement(new MenuItem2(label124Prefix + (AutoBot.autoAttack?textOn:textOff), 124));
      menu.addElement(new MenuItem2(label126Prefix + AutoBot.lastCheckTime3, 126));
      menu.addElement(new MenuItem2(label12700Prefix + AutoBot.frameDelay, 12700));
      menu.addElement(new MenuItem2(StringTable.texts[7], 1100068));
      menu.addElement(new MenuItem2(label125Prefix + (AutoBot.autoEatEnabled?textOn:textOff), 125));
      menu.addElement(new MenuItem2(label135Prefix + (AutoBot.silentOptionEnabled?textOn:textOff), 135));
      menu.addElement(new MenuItem2(label1600 + MemoryStats.memoryLimitMinutes, 1600));
      menu.addElement(new MenuItem2(label142, 142));
      menu.addElement(new MenuItem2(label1190, 1190));
      menu.addElement(new MenuItem2(label1180, 1180));
      menu.addElement(new MenuItem2(label1272, 1272));
      menu.addElement(new MenuItem2(label1800, 1800));
      menu.addElement(new MenuItem2(label1217, 1217));
      GameScreen.messageBox.showItems(menu);
   }

   // Decodes an obfuscated string; returns an empty string when the trailing checksum does not match.
   private static String decodeString(byte[] data) {
      // Arrays shorter than two bytes cannot hold the trailing checksum, so they yield an empty
      // string.
      if (data.length < 2) return "";
      // The last two bytes hold a big-endian 16-bit checksum, and the bytes before them hold the
      // encoded text.
      int length = data.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = {};
      if (key.length == 0) return "";
      int i = 0;

      while(i < length) {
         // Each byte is XORed with (i*13)&255 and with the key byte at (i*7+3)&15, then the key
         // byte at i&15 is subtracted, all modulo 256. For i = 2, this uses 26 and key indexes 1
         // and 2. Both key indexes stay within 0..15.
         decoded[i] = (byte)((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
         ++i;
      }

      int checksum = 0;

      for(i = 0; i < length; ++i) {
         // A rolling hash, checksum*31 + byte, kept to 16 bits after each step. For decoded bytes
         // 65 and 66 it gives 65, then 65*31+66 = 2081.
         checksum = checksum * 31 + (decoded[i] & 255) & 0xffff;
      }

      // The checksum is compared with the two trailing bytes read high byte first. Any mismatch
      // returns an empty string instead of garbled text.
      if(checksum != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
         return "";
      } else {
         try {
            // The bytes are read as UTF-8, and an encoding failure also yields an empty string.
            return new String(decoded, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   /**
    * Reached through id 1272. It gathers profile forms, the timeout, autoStop, debug offsets and
    * the pause toggle.
    */
   public static void showProfileMenu() {
      SyncVector menu;
      (menu = new SyncVector()).addElement(new MenuItem2(label158Text, 158));
      menu.addElement(new MenuItem2(label1805Text, 1805));
      menu.addElement(new MenuItem2(label1806Text, 1806));
      menu.addElement(new MenuItem2(label1807Text, 1807));
      menu.addElement(new MenuItem2(label150Prefix + timeoutMs + "", 150));
      menu.addElement(new MenuItem2(label156Prefix + (AutoBot.autoStop?textOn:textOff), 156));
      // Shows the current debug level in brackets while debug mode is on, for example " [62]", and
      // nothing extra when it is off.
      menu.addElement(new MenuItem2(label1803Prefix + (AutoBot.debugMode?" [" + AutoBot.debugLevel + "]":""), 1803));
      menu.addElement(new MenuItem2(label12006, 12006));
      menu.addElement(new MenuItem2(label12100Prefix + (AutoBot.paused?textOn:textOff), 12100));
      GameScreen.messageBox.showItems(menu);
   }

   /**
    * Reached through id 157. Its three ids set fieldWidth to 0, 1 or 2.
    */
   public static void showModeMenu() {
      SyncVector menu;
      (menu = new SyncVector()).addElement(new MenuItem2(label1571Text, 1571));
      menu.addElement(new MenuItem2(label1572Text, 1572));
      menu.addElement(new MenuItem2(label1573Text, 1573));
      GameScreen.messageBox.showItems(menu);
   }

   /**
    * Reached through id 127.
    */
   private static void showSystemMenu() {
      SyncVector menu;
      (menu = new SyncVector()).addElement(new MenuItem2(label128Text, 128));
      menu.addElement(new MenuItem2(label154Text, 154));
      menu.addElement(new MenuItem2(label139Text, 139));
      menu.addElement(new MenuItem2(label138Text, 138));
      menu.addElement(new MenuItem2(StringTable.menuTitle, 1271));
      // These last three entries use a MenuItem2 constructor that also takes GameScreen.mainMenu
      // or GameScreen.instance. Their ids 1005, 8886 and 9996 do not appear in handleCommand's
      // switch.
      menu.addElement(new MenuItem2(StringTable.confirmTitle, GameScreen.mainMenu, 1005, null));
      menu.addElement(new MenuItem2(StringTable.promptText, GameScreen.instance, 8886, null));
      menu.addElement(new MenuItem2(StringTable.quitTitle, GameScreen.instance, 9996, null));
      GameScreen.messageBox.showItems(menu);
   }
}
