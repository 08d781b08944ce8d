/*
 * Turns each server message into client state. f switches on the packet's type and passes the
 * payload stream to a private reader, which consumes the fields in the order the constants
 * describe and writes them into the static state of GameScreen, AbilityTable, Player, Settings2
 * and the caches. A reader must consume every field, even one it discards, or the rest of the
 * message shifts. Many readers end by releasing a WaitGate or TimedWaitGate wait, or by waking
 * GameController's workers, so a thread waiting on a request resumes only after the answer is
 * stored.
 */
package game.core;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * The listener of the game socket (SocketSession.listener): {@link #f} takes every server
 * message but the key (-27), {@link #onConnectionLost} hears that the connection failed or was lost. Also
 * the loader thread LoadingScreen starts, and the image and name helpers of the caches and
 * the bot's name lists.
 *
 * Server-to-client message ids. The code fixes only -27 (the key) and the attack broadcasts
 * 60/61 (int attacker id first, read by AutoPlayer); all other ids are defined here, once, for
 * this handler and for any stand-in server. Payloads are big-endian (DataOutputStream), utf =
 * writeUTF, b/s/i = byte/short/int.
 */
public final class ImageDecoder implements Runnable {

   /** Key exchange: b n, n x b (handled by ReceiveLoop). */
   public static final byte MSG_KEY = -27;
   /** Login answer: b ok; ok: utf name, utf password (a guest's new account, else ""); failed: utf error. */
   public static final byte MSG_LOGIN = 2;
   /** Characters of the account: b n (at most 3), n x (utf name, utf class, s level, s head, s body, s legs, s weapon, b gender). */
   public static final byte MSG_CHARACTERS = 3;
   /** Notices: utf text, shown by GameScreen.showInfo / showMessage / showError. */
   public static final byte MSG_INFO = 4;
   public static final byte MSG_MESSAGE = 5;
   /**
    * f clears GameScreen.paused before showing this notice, which it does not do for MSG_INFO and
    * MSG_MESSAGE.
    */
   public static final byte MSG_ERROR = 6;
   /** Server text line: utf text (status, rounds, tickers; also given to the bot's parsers). */
   public static final byte MSG_SERVER_TEXT = 7;
   /** Chat line: utf sender, utf text. */
   public static final byte MSG_CHAT = 8;
   /** Private message: utf sender, utf text. */
   public static final byte MSG_PRIVATE = 9;
   /** Equipment / effect / buff update: the layout of ServerUpdateReader.readUpdate. */
   public static final byte MSG_UPDATE = 10;
   /** Frame tables: the layout of FrameDef.loadTables. */
   public static final byte MSG_FRAMES = 11;
   /** Icon image: s id, i n, n bytes (PNG) -> ImageCache (answer to sendShortD). */
   public static final byte MSG_ICON = 12;
   /** Tile image: i id, i n, n bytes (PNG) -> ImageCache2 (answer to sendIntA). */
   public static final byte MSG_TILE = 13;
   /** Effect data: b kind (0 image, 1 frames), s id, i n, n bytes -> SpellEffect (answer to sendByteShortC). */
   public static final byte MSG_EFFECT = 14;
   /**
    * Static data, sent before the character list: b maps, each (utf name, b kind bits of Settings2, b gates, each
    * (s target map, s x, s y), as in MSG_MAP);
    * s monster templates, each (utf name, s level); s item types, each (s id, b category, b subtype,
    * utf name, utf description, b tier, s base value, s alt value, bool hidden); s skills, each
    * (s skill id, b kind, utf title, b levels, each (s level id, i mp cost, i cooldown ms, s player
    * level needed)); b levels, each (l exp needed, i max HP); s item options, each (s code, utf name
    * with '#' for the value, b format) -> AbilityTable.definitions, indexed as the updates name them.
    */
   public static final byte MSG_STATIC_DATA = 20;
   /**
    * My character, after the select: i id, utf name, b gender, b class, s level, l exp, i hp, i max hp,
    * i mp, i max mp, i gold, b team, i party id (-1 none), s carry limit; b skills, each s level id;
    * b inventory size, each slot (s type or -1; then i count, b grade); 5 equipment slots, each
    * (s type or -1; then b grade), the slot being the worn item's category (Player.equipped too). The game screen opens.
    */
   public static final byte MSG_MY_CHARACTER = 21;
   /**
    * A map: s map id, b zone, b background, s columns, s rows, columns x rows b tile flags (row by row),
    * s my x, s my y; b gates, each (s target map, s x, s y); b monsters, each as MSG_MONSTER;
    * s ground items, each (s id, s type, s x, s y); b players, each (i id, utf name, s x, s y, i hp,
    * i max hp, s level, b team, i party id); b NPCs, each (b kind, utf name, s x, s y).
    */
   public static final byte MSG_MAP = 22;
   /** Zone change on the same map: b zone. */
   public static final byte MSG_ZONE = 23;
   /** Another player appears or moves: i id, utf name, s x, s y, i hp, i max hp, s level, b team, i party id. */
   public static final byte MSG_PLAYER = 24;
   /** Another player leaves the map: i id. */
   public static final byte MSG_PLAYER_GONE = 25;
   /** A monster appears or respawns: b id, s type, s x, s y, i hp, i max hp, b state, b rank, bool locked (an event's boss: handled first). */
   public static final byte MSG_MONSTER = 26;
   /** A monster's HP: b id, i hp; at 0 it is dead and b drops follow, each (s id, s type, s x, s y). */
   public static final byte MSG_MONSTER_HP = 27;
   /** A ground item is gone: s id. */
   public static final byte MSG_GROUND_GONE = 28;
   /** My stats: i hp, i max hp, i mp, i max mp, s level, l exp, i gold. */
   public static final byte MSG_STATS = 29;
   /** I picked up a ground item: s ground id, then the slot it went to as MSG_SLOT. */
   public static final byte MSG_PICKED = 30;
   /** One inventory slot: b slot, s type or -1; then i count, b grade. */
   public static final byte MSG_SLOT = 31;
   /** One equipment slot: b slot, s type or -1; then b grade. */
   public static final byte MSG_EQUIP = 32;
   /** My party: b members, each (i id, utf name); none when I am in no party. */
   public static final byte MSG_PARTY = 33;
   /**
    * A prompt of the server (an NPC's question): i action, b form, utf text. Form 0: yes/no, yes runs
    * the action; 1: one field; 2: two fields; the answer runs GameScreen.onAction(action), which
    * checks it and sends it. Form 3: the action opens its own prompt (e.g. 88836).
    */
   public static final byte MSG_PROMPT = 34;
   /** The players in each zone of the map (answer to sendEmptyCommandJ): b zones, each s players -> AbilityTable.ranks. */
   public static final byte MSG_ZONES = 35;
   /** The character's unspent stat points (sent on entering the world and after each spend, -30/-109): s points -> Player.pendingAmount. */
   public static final byte MSG_POINTS = 36;
   /** The storage bag (answer to sendByteN(4) and to each deposit, 17): b n, n x (s type or -1, i count, b grade) -> Player.bag. */
   public static final byte MSG_BAG = 37;
   /**
    * My standing (on entering the world and after each change): s rank (the smith and the merge want more than 9),
    * s stamina, b highest merge tier unlocked, s skill points -> Player.rank, Player.stamina, maxTier, bulkLimit.
    */
   public static final byte MSG_STANDING = 70;
   /**
    * The smith's rules (static data): b grades, each (s points, s points, s points for the item kinds A/B/C of
    * TileInfo, i gold A, i gold B, i gold C, b percent of the points needed); b material types, each (s points,
    * i gold to merge four); b merge types, each b tier it needs -> AbilityTable upgrade tables, itemValues,
    * upgradeCosts, tierLimits, Player.slotCount/itemTypeCount.
    */
   public static final byte MSG_UPGRADE_RULES = 71;
   /** A skill level learned (answer to -30/-108): s level id; it takes the place of my level of the same skill. */
   public static final byte MSG_SKILL_LEVEL = 72;
   /**
    * The smith's answer to a merge (20) or an upgrade (21), after the slots it changed (MSG_SLOT): bool taken;
    * taken empties AbilityTable.batch (the bot puts back what is still in it when no answer came); the loading
    * notice of the request goes.
    */
   public static final byte MSG_BATCH_DONE = 73;
   /**
    * My quest (on entering the world and after each step): b stage (Player.taskStage), b map and
    * b NPC kind of the quest's giver (AbilityTable.questMapId / questNpcId, -1 none); b step (-1: no
    * quest taken), b steps, each s amount the step needs -> Player.task.
    */
   public static final byte MSG_QUEST = 48;
   /** The NPCs' menus (Command2.menus, by NPC kind): b kinds, each b rows, each (b texts, each utf; the first is the row's name). */
   public static final byte MSG_NPC_MENUS = 49;
   /**
    * A trade window opens (answer to a trade request, 43, of mine or of the partner): i partner id,
    * utf partner name -> AbilityTable.active; the handshake (requestId, phase, responseState) starts at 0.
    */
   public static final byte MSG_TRADE_OPEN = 50;
   /** The trade's state: b 1 the partner has offered (45), 2 both sides have confirmed (46), the items move -> AbilityTable.responseState. */
   public static final byte MSG_TRADE_STEP = 51;
   /** The trade window closes: b done (1 the items moved, each slot then as MSG_SLOT; 0 cancelled) -> AbilityTable.active off. */
   public static final byte MSG_TRADE_CLOSE = 52;
   /**
    * A dialog text (an NPC's answer to a menu action, 29, or a quest's notice): utf text, lines split by
    * '\n' -> read by the daily quest (AutoPlayer2.parseStatusLine), then run in the ticker.
    */
   public static final byte MSG_DIALOG = 53;
   /**
    * My entries, all of them (the answer to AbilityTable.setView(25, menu, 0), whose menu's entry is kind menu - 1, and
    * to 25's other options; again after each kill that counts): b n, each (b kind, s map to hunt on, s kills so far,
    * s kills needed, s monster type to hunt) -> Player.entries (EntryData level, rowIndex, colIndex, count); it ends
    * the bot's wait for it.
    */
   public static final byte MSG_ENTRIES = 54;
   /**
    * The event of the player's map (the boss event of maps 157-159, the raid of maps 110/111): b state
    * (0 none, 1 registered, 2 joined), s seconds left of it (0: none or over) -> EventState, Player.stamina;
    * the answer to a registration (AbilityTable.setView), so it ends the bot's wait for it.
    */
   public static final byte MSG_EVENT = 56;
   /** Attack broadcasts: i attacker id, b n, n x (b monster id (60) or i player id (61), i hp left). */
   public static final byte MSG_ATTACK_MONSTERS = 60;
   public static final byte MSG_ATTACK_PLAYERS = 61;

   private static ImageDecoder instance;

   /**
    * The instance is created on the first call and reused after that. The instance holds no state
    * of its own, since f and every reader work only on static fields.
    */
   public static ImageDecoder getInstance() {
      if (instance == null) {
         instance = new ImageDecoder();
      }
      return instance;
   }

   /**
    * The loader LoadingScreen starts after emptying its pendingMessages: the bot reads the first
    * entry of that list as the text of its reports, and the licence check fills it with the
    * server's entry and two empty ones; until then it holds the loading screen's shared text.
    */
   public void run() {
      // Locking the list keeps the size check and the three additions together, so another thread
      // that also locks this list cannot slip in between them.
      SyncVector pending = LoadingScreen.pendingMessages;
      synchronized (pending) {
         // Only an empty list is filled. If the licence check has already put its entries there,
         // they stay, and a second run adds nothing. When this branch runs, the list ends with
         // exactly three entries: the first is the shared text, or an empty string when sharedText
         // is null.
         if (pending.size() == 0) {
            pending.addElement(LoadingScreen.sharedText != null ? LoadingScreen.sharedText : "");
            pending.addElement("");
            pending.addElement("");
         }
      }
   }

   /** One server message. */
   public void f(StreamPacket packet) {
      // The stream holds only the payload. The type byte is already in packet.type, which the
      // switch dispatches on.
      DataInputStream in = packet.getInput();
      // An exception while reading, such as a payload shorter than its counts claim, is caught
      // below and the rest of that message is dropped. Whatever was stored before the failure
      // stays, and finally always closes the packet's streams.
      try {
         switch (packet.type) {
            case MSG_LOGIN:
               readLogin(in);
               break;
            case MSG_CHARACTERS:
               readCharacters(in);
               break;
            case MSG_INFO:
               GameScreen.showInfo(in.readUTF());
               break;
            case MSG_MESSAGE:
               GameScreen.showMessage(in.readUTF());
               break;
            case MSG_ERROR:
               // The pause is cleared before the error is shown, as readLogin and openPrompt also
               // do, so a failed answer does not leave the screen paused.
               GameScreen.paused = false;
               GameScreen.showError(in.readUTF());
               break;
            case MSG_SERVER_TEXT:
               readServerText(in.readUTF());
               break;
            case MSG_CHAT:
               // Java evaluates arguments from left to right, so the first readUTF gives the
               // sender and the second the text, matching the payload order.
               readChat(in.readUTF(), in.readUTF());
               break;
            case MSG_PRIVATE: {
               String from = in.readUTF();
               String text = in.readUTF();
               Menu.getInstance().addEntry(from, from, text);
               // yes (fire) opens the sender's tab (8881), where a typed line goes back to the sender
               GameScreen.showChoiceDialog(from + ": " + text, 8881, from, 8882, null);
               // After the dialog is queued, the same line also goes to AutoBot.handleCommand, so
               // a private message is both shown and processed there.
               AutoBot.handleCommand(from, text);
               break;
            }
            case MSG_UPDATE:
               // The packet is passed on, not the stream. readUpdate takes its own input from the
               // packet, and the finally below still closes the streams after it returns.
               GameScreen.platformCanvas.readUpdate(packet);
               break;
            case MSG_FRAMES:
               FrameDef.loadTables(packet);
               break;
            case MSG_ICON: {
               // The icon id is a short, while the tile id below is an int. Reading the wrong
               // width would shift every byte that follows.
               short id = in.readShort();
               ImageCache.storeImage(id, readBytes(in));
               break;
            }
            case MSG_TILE: {
               int id = in.readInt();
               ImageCache2.storeTile(id, readBytes(in));
               break;
            }
            case MSG_EFFECT: {
               byte kind = in.readByte();
               short id = in.readShort();
               byte[] data = readBytes(in);
               // Kind 0 goes to cacheSlot as an image. Every other kind byte, not only 1, is
               // stored as a frame set.
               if (kind == 0) {
                  SpellEffect.cacheSlot(id, data);
               } else {
                  SpellEffect.storeImageSet(id, data);
               }
               break;
            }
            case MSG_STATIC_DATA:
               readStaticData(in);
               break;
            case MSG_MY_CHARACTER:
               readMyCharacter(in);
               break;
            case MSG_MAP:
               readMap(in);
               break;
            case MSG_ZONE:
               // Only the zone changes here. The map, its tiles and the lists stay as the last
               // MSG_MAP left them.
               Settings2.zoneId = in.readByte();
               break;
            case MSG_PLAYER:
               readPlayer(in);
               break;
            case MSG_PLAYER_GONE: {
               // An id that is not in the players list is ignored, so a leave for a player never
               // announced does nothing.
               Player gone = AbilityTable.findPlayer(in.readInt());
               if (gone != null) {
                  AbilityTable.players.removeElement(gone);
               }
               break;
            }
            case MSG_MONSTER:
               readMonster(in);
               break;
            case MSG_MONSTER_HP:
               readMonsterHp(in);
               break;
            case MSG_GROUND_GONE: {
               // The Motion is both flagged as done and removed from the list, the same two steps
               // as MSG_PICKED, so code still holding a reference sees it as finished.
               Motion item = findGroundItem(in.readShort());
               if (item != null) {
                  item.isDone = true;
                  AbilityTable.motions.removeElement(item);
               }
               break;
            }
            case MSG_STATS:
               readStats(in);
               break;
            case MSG_PICKED: {
               // The ground id comes first, and readSlot then reads the rest exactly as a MSG_SLOT
               // payload. The short wait is released only after the slot is stored, so the waiting
               // side finds the item already in the inventory.
               Motion item = findGroundItem(in.readShort());
               if (item != null) {
                  item.isDone = true;
                  AbilityTable.motions.removeElement(item);
               }
               readSlot(in);
               WaitGate.releaseShortWait();
               break;
            }
            case MSG_SLOT:
               readSlot(in);
               break;
            case MSG_EQUIP:
               readEquip(in);
               break;
            case MSG_PARTY:
               readParty(in);
               break;
            case MSG_ZONES: {
               // The zone count is unsigned, so there are up to 255 zones, and each zone's player
               // count is a signed short. The new array replaces the old one whole.
               int[] ranks = new int[in.readUnsignedByte()];
               for (int i = 0; i < ranks.length; i++) {
                  ranks[i] = in.readShort();
               }
               AbilityTable.getInstance().ranks = ranks;
               break;
            }
            case MSG_BAG: {
               // An empty bag place is just the short -1, with no count or grade after it. The bag
               // is built even with no local player, so the payload is consumed, and is then
               // discarded.
               Unit[] bag = new Unit[in.readUnsignedByte()];
               for (int i = 0; i < bag.length; i++) {
                  short type = in.readShort();
                  bag[i] = type < 0 ? null : newUnit(type, i, in.readInt(), in.readByte());
               }
               if (Player.getLocal() != null) {
                  Player.getLocal().bag = bag;
               }
               // Released after the bag is stored, so a thread waiting on the bag request or a
               // deposit reads the new contents.
               TimedWaitGate.releaseAllWaits();
               break;
            }
            case MSG_POINTS:
               // With no local player the short is left unread. That does no harm, because the
               // rest of this packet is discarded when the streams close.
               if (Player.getLocal() != null) {
                  Player.getLocal().pendingAmount = in.readShort();
               }
               break;
            case MSG_PROMPT:
               // Arguments are read from left to right, giving the int action, the byte form and
               // then the text, as in the payload.
               openPrompt(in.readInt(), in.readByte(), in.readUTF());
               break;
            case MSG_STANDING:
               readStanding(in);
               break;
            case MSG_UPGRADE_RULES:
               readUpgradeRules(in);
               break;
            case MSG_SKILL_LEVEL:
               // An id unknown to CooldownRegistry yields null, which readSkillLevel ignores.
               readSkillLevel(CooldownRegistry.find(in.readShort()));
               break;
            case MSG_BATCH_DONE:
               // Only a taken answer clears the batch. The array stays and its places are set to
               // null. A refused answer keeps the batch, but both outcomes remove the overlay and
               // release the waiters.
               if (in.readBoolean() && AbilityTable.batch != null) {
                  for (int i = 0; i < AbilityTable.batch.length; i++) {
                     AbilityTable.batch[i] = null;
                  }
               }
               GameScreen.clearOverlay(); // the loading notice the request put up
               TimedWaitGate.releaseAllWaits();
               break;
            case MSG_QUEST:
               readQuest(in);
               break;
            case MSG_NPC_MENUS:
               readNpcMenus(in);
               break;
            case MSG_TRADE_OPEN: {
               // The partner's id and name are read only to keep pace with the payload and are not
               // kept. The three handshake fields restart at 0 before the window counts as active.
               in.readInt();
               in.readUTF();
               AbilityTable table = AbilityTable.getInstance();
               table.requestId = 0;
               table.phase = 0;
               table.responseState = 0;
               AbilityTable.active = true;
               break;
            }
            case MSG_TRADE_STEP:
               // The byte is stored as sent: 1 or 2 as MSG_TRADE_STEP describes, and any other
               // value unchanged.
               AbilityTable.getInstance().responseState = in.readByte();
               break;
            case MSG_TRADE_CLOSE:
               // The done flag is read but not looked at. The moved items arrive as separate
               // MSG_SLOT messages, so both outcomes just close the window and reset phase.
               in.readByte();
               AbilityTable.active = false;
               AbilityTable.getInstance().phase = 0;
               break;
            case MSG_DIALOG: {
               String text = in.readUTF();
               // The parser sees the text before it is queued for the ticker, the same order
               // readServerText uses, but without its two other parsers.
               AutoPlayer2.parseStatusLine(text);
               MessageQueue.enqueue(text, 80, BitmapFont.fontJ);
               break;
            }
            case MSG_ENTRIES:
               readEntries(in);
               break;
            case MSG_EVENT: {
               // State 1 sets registered and 2 sets joined. State 0, or any other value, clears
               // both. Stamina is static, so it is written even when there is no local player.
               byte state = in.readByte();
               EventState.registered = state == 1;
               EventState.joined = state == 2;
               Player.stamina = in.readShort();
               TimedWaitGate.releaseAllWaits();
               break;
            }
            case MSG_ATTACK_MONSTERS:
            case MSG_ATTACK_PLAYERS:
               // Both ids share one reader. It uses the type to read either a byte monster id or
               // an int player id for each entry.
               readAttack(packet.type, in);
               break;
            // Unknown ids are ignored, and their payload is discarded when the streams close.
            default:
               break;
         }
      } catch (Exception e) {
      } finally {
         packet.closeStreams();
      }
   }

   /**
    * The connection could not be made or broke off at once. The relogin loop (GameController)
    * just tries again; otherwise the game goes back to its first menu and says so.
    */
   public void onConnectionLost() {
      // Unpausing first leaves the screen usable whichever branch runs next.
      GameScreen.paused = false;
      // While the relogin loop runs, a lost connection only wakes its waiting workers so it can
      // retry. No error is shown and no screen is reset.
      if (GameController.running) {
         GameController.wakeWorkers();
         return;
      }
      // The game is reset only from screens other than the game state and the main menu. On either
      // of those two, the error simply shows over the current screen.
      if (GameScreen.currentScreen != GameScreen.gameState && GameScreen.currentScreen != GameScreen.mainMenu) {
         GameScreen.instance.resetGame();
      }
      GameScreen.showError(StringTable.alertText);
   }

   private static void readLogin(DataInputStream in) throws Exception {
      // Any nonzero byte counts as success.
      boolean ok = in.readByte() != 0;
      GameScreen.paused = false;
      if (!ok) {
         GameScreen.showError(in.readUTF());
         // The workers are woken on failure too, so a waiting relogin loop sees the answer and can
         // go on.
         GameController.wakeWorkers();
         return;
      }
      String name = in.readUTF();
      String password = in.readUTF();
      // An empty name means an existing account, and the stored credentials are kept. A non-empty
      // name, a guest's new account, replaces the name and password both in memory and in RMS.
      if (name.length() > 0) {
         GameMenu.playerName = name;
         GameMenu.playerPassword = password;
         RMS.writeString(GameMenu.playerNameKey, name);
         RMS.writeString(GameMenu.playerPasswordKey, password);
      }
      GameScreen.clearOverlay();
      GameController.wakeWorkers();
   }

   private static void readCharacters(DataInputStream in) throws Exception {
      MainMenu menu = MainMenu.getInstance();
      // All eight arrays are rebuilt with three places before reading, so places past the received
      // count stay null or zero. For example, with two characters the third name is null and its
      // level is 0.
      menu.levelNames = new String[3];
      menu.descriptions = new String[3];
      menu.scores = new int[3];
      menu.iconIndexA = new int[3];
      menu.iconIndexB = new int[3];
      menu.iconIndexC = new int[3];
      menu.iconIndexD = new int[3];
      menu.levelCodes = new byte[3];
      menu.allEmpty = true;
      int count = in.readByte();
      for (int i = 0; i < count; i++) {
         String name = in.readUTF();
         String classText = in.readUTF();
         short level = in.readShort();
         short head = in.readShort();
         short body = in.readShort();
         short legs = in.readShort();
         short weapon = in.readShort();
         byte gender = in.readByte();
         // Every entry is read in full, even past the third, so the stream stays in order. Only
         // the first three are stored.
         if (i < 3) {
            menu.levelNames[i] = name;
            menu.descriptions[i] = classText;
            menu.scores[i] = level;
            menu.iconIndexA[i] = head;
            menu.iconIndexB[i] = body;
            menu.iconIndexC[i] = legs;
            menu.iconIndexD[i] = weapon;
            menu.levelCodes[i] = gender;
         }
      }
      GameScreen.paused = false;
      GameScreen.clearOverlay();
      menu.cursor = 0;
      menu.activate();
      // no wakeWorkers here: the relogin loop (PingTask) waits for the login reply, then for
      // entering the game; a wake on the character list ended its second wait too early
   }

   // A text line of the server: the bot's parsers read it, then it runs in the ticker.
   private static void readServerText(String text) {
      // The three parsers run before the ticker gets the line, so any state they derive from it is
      // set by the time it is shown.
      AutoPlayer2.parseStatusLine(text);
      AutoPlayer2.parseStatusMessage(text);
      RoundRunner.parseRound(text);
      MessageQueue.enqueue(text, 80, BitmapFont.fontJ);
   }

   // The server repeats my own chat lines: those are the user's bot commands; the lines of
   // others carry the party's bot coordination.
   private static void readChat(String from, String text) {
      Menu chats = Menu.getInstance();
      // Only the first tab of kind 1 gets the line. With no such tab the line is not shown
      // anywhere, but it still reaches the command handling below.
      for (int i = 0; i < chats.menuItems.size(); i++) {
         MenuItem tab = (MenuItem) chats.menuItems.elementAt(i);
         if (tab.kind == 1) {
            tab.appendLabeled(from, text);
            break;
         }
      }
      // selectedName is set by readMyCharacter. Before a character is chosen, no sender matches
      // it, so every line goes to handleCommand2.
      if (from.equals(MainMenu.selectedName)) {
         AutoBot.tryProcessCommand(text);
      } else {
         AutoBot.handleCommand2(from, text);
      }
   }

   private static void readStaticData(DataInputStream in) throws Exception {
      // Maps are numbered by arrival order, from 0 to n-1. The count is unsigned, so there can be
      // up to 255 of them.
      int maps = in.readUnsignedByte();
      String[] names = new String[maps];
      for (int i = 0; i < maps; i++) {
         names[i] = in.readUTF();
         Settings2.setMapKind(i, in.readByte());
         // Each gate takes three shorts. For example, 2 gates give a 6-entry array: target map, x,
         // y, target map, x, y.
         int[] links = new int[in.readUnsignedByte() * 3];
         for (int j = 0; j < links.length; j++) {
            links[j] = in.readShort();
         }
         Settings2.setLinks(i, links);
      }
      Settings2.mapNames = names;

      // Templates are stored by arrival order, and both id and typeId are set to that position, so
      // a template's index equals its typeId.
      int kinds = in.readShort();
      Combatant[] templates = new Combatant[kinds];
      for (int i = 0; i < kinds; i++) {
         Combatant template = new Combatant();
         template.id = i;
         template.typeId = i;
         template.name = in.readUTF();
         template.level = in.readShort();
         templates[i] = template;
      }
      Combatant.templates = templates;

      int types = in.readShort();
      for (int i = 0; i < types; i++) {
         short typeId = in.readShort();
         byte category = in.readByte();
         byte subtype = in.readByte();
         String name = in.readUTF();
         String description = in.readUTF();
         byte tier = in.readByte();
         short baseValue = in.readShort();
         short altValue = in.readShort();
         boolean hidden = in.readBoolean();
         // Item types are registered under the id sent with each one, not under their position in
         // the list.
         UnitTypes.register(new UnitType(typeId, category, subtype, name, description, tier, baseValue, altValue, hidden));
      }

      int skills = in.readShort();
      for (int i = 0; i < skills; i++) {
         Stage skill = new Stage();
         skill.skillId = in.readShort();
         if (skill.skillId >= AbilityTable.actionCodes.length) {
            // each skill's key for its action after an attack: no copy holds them, so 0, no key (as missing art is blank)
            AbilityTable.actionCodes = new int[skill.skillId + 1];
         }
         skill.skillType = in.readByte();
         skill.title = in.readUTF();
         skill.rowCount = in.readUnsignedByte();
         skill.cooldowns = new Cooldown[skill.rowCount];
         skill.timeLeft = skill.rowCount - 1; // the top level index, as the bot's stage check counts
         // Each level records its skill (stage) and its position within it. readSkillLevel later
         // relies on stage to find the held level of the same skill.
         for (int j = 0; j < skill.rowCount; j++) {
            Cooldown level = new Cooldown();
            level.id = in.readShort();
            level.slot = in.readInt();
            level.durationMs = in.readInt();
            level.requiredLevel = in.readShort();
            level.stage = skill;
            level.stageIndex = j;
            skill.cooldowns[j] = level;
            CooldownRegistry.register(level);
         }
      }

      int levels = in.readUnsignedByte();
      // Both arrays have one place per level: thresholds[i] is the experience needed, read as a
      // long, and levelCaps[i] is the max HP, read as an int.
      AbilityTable.thresholds = new long[levels];
      AbilityTable.levelCaps = new int[levels];
      for (int i = 0; i < levels; i++) {
         AbilityTable.thresholds[i] = in.readLong();
         AbilityTable.levelCaps[i] = in.readInt();
      }

      AbilityDef[] definitions = new AbilityDef[in.readShort()];
      for (int i = 0; i < definitions.length; i++) {
         AbilityDef definition = new AbilityDef();
         definition.code = in.readShort();
         definition.name = in.readUTF();
         definition.format = in.readByte();
         definitions[i] = definition;
      }
      AbilityTable.definitions = definitions;
   }

   private static void readMyCharacter(DataInputStream in) throws Exception {
      // The character is built in a local Player and published by setLocal only near the end, so a
      // read failure leaves the previous character in place.
      Player me = new Player();
      me.playerId = in.readInt();
      me.name = in.readUTF();
      me.gender = in.readByte();
      me.jobInfo = new Player.Job();
      me.jobInfo.jobId = in.readByte();
      me.level = in.readShort();
      me.exp = in.readLong();
      me.hp = in.readInt();
      me.maxHp = in.readInt();
      me.mp = in.readInt();
      me.maxMp = in.readInt();
      me.gold = in.readInt();
      me.team = in.readByte();
      me.partyId = in.readInt();
      me.maxLoad = in.readShort();
      int skills = in.readUnsignedByte();
      for (int i = 0; i < skills; i++) {
         // Level ids unknown to CooldownRegistry are skipped, so me.skills can end up shorter than
         // the count that was sent.
         Cooldown skill = CooldownRegistry.find(in.readShort());
         if (skill != null) {
            me.skills.addElement(skill);
         }
      }
      // The first known skill becomes the selected one. With none, activeCooldown is not set.
      if (me.skills.size() > 0) {
         me.activeCooldown = (Cooldown) me.skills.elementAt(0);
      }
      me.inventory = new Unit[in.readUnsignedByte()];
      for (int slot = 0; slot < me.inventory.length; slot++) {
         short type = in.readShort();
         // For an empty slot (-1) only the type is sent, so the count and grade are read only for
         // a filled slot.
         if (type >= 0) {
            me.inventory[slot] = newUnit(type, slot, in.readInt(), in.readByte());
         }
      }
      me.equipment = new Unit[5];
      me.equipped = new Unit[16]; // the worn items by category, as the daily quest and the stats read them
      for (int slot = 0; slot < me.equipment.length; slot++) {
         short type = in.readShort();
         if (type >= 0) {
            // Equipment carries no count on the wire, so each worn item counts as 1.
            me.equipment[slot] = newUnit(type, slot, 1, in.readByte());
            me.equipped[slot] = me.equipment[slot];
         }
      }
      // The message carries no position, so the previous character's position is kept until the
      // next MSG_MAP overwrites it.
      Player old = Player.getLocal();
      if (old != null) {
         me.posX = old.posX;
         me.posY = old.posY;
      }
      Player.setLocal(me);
      MainMenu.selectedName = me.name;
      GameScreen.paused = false;
      GameScreen.clearOverlay();
      // The table is activated before the workers are woken, so a worker resumed by wakeWorkers
      // finds the new local player already in place.
      AbilityTable.getInstance().activate();
      GameController.wakeWorkers();
      // in the world: the bot's worker runs (SocketSession.disconnect stops it)
      AutoBot.instance.start();
   }

   private static void readMap(DataInputStream in) throws Exception {
      // All three clears run before the first read, so this map's monsters, items and players are
      // added to empty lists.
      Settings2.resetMap();
      AbilityTable.clearMap();
      AutoPlayer.clearPending();
      short mapId = in.readShort();
      Settings2.zoneId = in.readByte();
      Settings2.stageId = in.readByte();
      Settings2.tileCols = in.readShort();
      Settings2.tileRows = in.readShort();
      // Tiles take one flag byte each, row by row. For example, 20 columns and 15 rows give 300
      // bytes, with tile (c, r) at r*20+c.
      byte[] tiles = new byte[Settings2.tileCols * Settings2.tileRows];
      in.readFully(tiles);
      Settings2.tiles = tiles;
      Player me = Player.getLocal();
      int x = in.readShort();
      int y = in.readShort();
      // homeY takes the arrival row even when there is no local player yet. The player's own
      // position is set only when one exists.
      Settings2.homeY = y;
      if (me != null) {
         me.posX = x;
         me.posY = y;
      }
      int gates = in.readUnsignedByte();
      int[] links = new int[gates * 3];
      for (int i = 0; i < links.length; i++) {
         links[i] = in.readShort();
      }
      // These gates are stored under the map's own id, in place of the links MSG_STATIC_DATA gave
      // it.
      Settings2.setLinks(mapId, links);
      int monsters = in.readUnsignedByte();
      for (int i = 0; i < monsters; i++) {
         readMonster(in);
      }
      int items = in.readShort();
      for (int i = 0; i < items; i++) {
         // The arguments are read from left to right as id, type, x, y, the same order as the
         // payload.
         AbilityTable.motions.addElement(new Motion(in.readShort(), in.readShort(), in.readShort(), in.readShort()));
      }
      int players = in.readUnsignedByte();
      for (int i = 0; i < players; i++) {
         // A player carrying the local player's id is read but not listed, because readPlayer
         // returns early for it.
         readPlayer(in);
      }
      int npcs = in.readUnsignedByte();
      for (int i = 0; i < npcs; i++) {
         Player npc = new Player();
         npc.kind = in.readByte();
         npc.name = in.readUTF();
         npc.posX = in.readShort();
         npc.posY = in.readShort();
         // The NPC's template id is set to its kind, so all NPCs of one kind share a template id.
         npc.template = new Player.Template();
         npc.template.templateId = npc.kind;
         AbilityTable.npcs.addElement(npc);
      }
      // SpawnTask gets the map id on its own thread. The workers are woken once it has started,
      // not once it finishes.
      new Thread(new SpawnTask(mapId)).start();
      GameController.wakeWorkers();
   }

   // Adds another player or updates the one with the same id.
   private static void readPlayer(DataInputStream in) throws Exception {
      int id = in.readInt();
      // A known player is updated in place, so references held elsewhere, such as a party Peer,
      // see the new values.
      Player player = AbilityTable.findPlayer(id);
      boolean known = player != null;
      if (!known) {
         player = new Player();
         player.playerId = id;
         player.jobInfo = new Player.Job();
      }
      player.name = in.readUTF();
      player.posX = in.readShort();
      player.posY = in.readShort();
      player.hp = in.readInt();
      player.maxHp = in.readInt();
      player.level = in.readShort();
      player.team = in.readByte();
      player.partyId = in.readInt();
      Player me = Player.getLocal();
      // The local player's entry is read in full so the stream stays aligned, then dropped. It is
      // never added to AbilityTable.players or linked to a Peer.
      if (me != null && me.playerId == id) {
         return;
      }
      if (!known) {
         AbilityTable.players.addElement(player);
      }
      // Every Peer with this id is pointed at this Player, so a party member who arrives after
      // MSG_PARTY still gets linked.
      for (int i = 0; i < AbilityTable.partyMembers.size(); i++) {
         Peer peer = (Peer) AbilityTable.partyMembers.elementAt(i);
         if (peer.playerId == id) {
            peer.player = player;
         }
      }
   }

   // Adds a monster or updates (respawns) the one with the same id.
   private static void readMonster(DataInputStream in) throws Exception {
      // Monster ids are one unsigned byte, from 0 to 255.
      int id = in.readUnsignedByte();
      Combatant monster = Combatant.find(id);
      boolean known = monster != null;
      if (!known) {
         monster = new Combatant();
         monster.id = id;
      }
      monster.typeId = in.readShort();
      monster.pixelX = in.readShort();
      monster.pixelY = in.readShort();
      monster.health = in.readInt();
      monster.power = in.readInt();
      monster.state = in.readByte();
      monster.rank = in.readByte();
      monster.locked = in.readBoolean();
      // Name and level are taken from getTemplate after typeId is set, so a respawn under another
      // type also refreshes them.
      Combatant template = monster.getTemplate();
      monster.name = template.name;
      monster.level = template.level;
      if (!known) {
         AbilityTable.combatants.addElement(monster);
      }
      // Every monster, new or respawned, goes to addPendingBlock. readMap clears that pending list
      // before its monsters are read.
      AutoPlayer.addPendingBlock(monster);
   }

   private static void readMonsterHp(DataInputStream in) throws Exception {
      Combatant monster = Combatant.find(in.readUnsignedByte());
      // The HP is read whether or not the monster is known, so the drops that follow are still
      // read in order.
      int hp = in.readInt();
      if (monster != null) {
         setMonsterHealth(monster, hp);
      }
      // Drops follow for any HP of 0 or below, even for an unknown monster. For example, hp -3
      // leads to reading a drop count and then four shorts per drop.
      if (hp <= 0) {
         int drops = in.readUnsignedByte();
         for (int i = 0; i < drops; i++) {
            short id = in.readShort();
            short type = in.readShort();
            int toX = in.readShort();
            int toY = in.readShort();
            // A known monster's drop starts at the monster's pixel position and moves to the
            // target. For an unknown monster, the item is placed at the target directly.
            AbilityTable.motions.addElement(monster != null
                  ? new Motion(id, type, monster.pixelX, monster.pixelY, toX, toY)
                  : new Motion(id, type, toX, toY));
         }
      }
   }

   private static void setMonsterHealth(Combatant monster, int hp) {
      // Health is clamped at 0, so hp -20 stores 0. Any hp at or below 0 also sets state 0,
      // removes the monster from AutoPlayer's pending list and clears the local player's
      // pickTarget if it pointed at this monster.
      monster.health = hp > 0 ? hp : 0;
      if (hp <= 0) {
         monster.state = 0;
         AutoPlayer.removePending(monster);
         Player me = Player.getLocal();
         if (me != null && me.pickTarget == monster) {
            me.pickTarget = null;
         }
      }
   }

   private static void readStats(DataInputStream in) throws Exception {
      Player me = Player.getLocal();
      // All seven values are read first so the whole payload is consumed. They are stored only
      // when a local player exists.
      int hp = in.readInt();
      int maxHp = in.readInt();
      int mp = in.readInt();
      int maxMp = in.readInt();
      int level = in.readShort();
      long exp = in.readLong();
      int gold = in.readInt();
      if (me != null) {
         me.hp = hp;
         me.maxHp = maxHp;
         me.mp = mp;
         me.maxMp = maxMp;
         me.level = level;
         me.exp = exp;
         me.gold = gold;
      }
   }

   // One inventory slot changed; an item that arrived there is the answer the bot waits for.
   private static void readSlot(DataInputStream in) throws Exception {
      // The slot index is unsigned, from 0 to 255.
      int slot = in.readUnsignedByte();
      short type = in.readShort();
      Unit unit = null;
      if (type >= 0) {
         unit = newUnit(type, slot, in.readInt(), in.readByte());
      }
      Player me = Player.getLocal();
      // A slot outside the inventory, or a missing inventory, is ignored, but the waits below are
      // still released.
      if (me != null && me.inventory != null && slot < me.inventory.length) {
         me.inventory[slot] = unit;
         if (unit != null) {
            // Only a filled slot records its index in pendingIndex. Emptying a slot leaves
            // pendingIndex as it was.
            AutoBot.pendingIndex = slot;
         }
      }
      TimedWaitGate.releaseAllWaits();
   }

   private static void readEquip(DataInputStream in) throws Exception {
      int slot = in.readUnsignedByte();
      short type = in.readShort();
      Unit unit = null;
      if (type >= 0) {
         unit = newUnit(type, slot, 1, in.readByte());
      }
      Player me = Player.getLocal();
      // equipment and equipped get the same Unit at the same index, so the two stay in step. An
      // index of 5 or more is dropped.
      if (me != null && me.equipment != null && slot < me.equipment.length) {
         me.equipment[slot] = unit;
         me.equipped[slot] = unit;
      }
      TimedWaitGate.releaseAllWaits();
   }

   private static void readStanding(DataInputStream in) throws Exception {
      // The fields are read in payload order: rank, stamina, tier, points. Stamina is static and
      // set even without a local player; the other three are set only when one exists.
      int rank = in.readShort();
      Player.stamina = in.readShort();
      int maxTier = in.readUnsignedByte();
      int points = in.readShort();
      Player me = Player.getLocal();
      if (me != null) {
         me.rank = rank;
         me.maxTier = maxTier;
         me.bulkLimit = points;
      }
   }

   private static void readUpgradeRules(DataInputStream in) throws Exception {
      int grades = in.readUnsignedByte();
      // The tables are indexed by item kind and then grade, as points[k][g]. Each grade takes 19
      // bytes on the wire: three shorts, three ints and one byte. For example, 10 grades read 190
      // bytes.
      int[][] points = new int[3][grades];
      int[][] gold = new int[3][grades];
      int[] percent = new int[grades];
      for (int g = 0; g < grades; g++) {
         for (int k = 0; k < 3; k++) {
            points[k][g] = in.readShort();
         }
         for (int k = 0; k < 3; k++) {
            gold[k][g] = in.readInt();
         }
         percent[g] = in.readUnsignedByte();
      }
      AbilityTable.offsetXTableA = points[0];
      AbilityTable.offsetXTableB = points[1];
      AbilityTable.offsetXTableC = points[2];
      AbilityTable.offsetYTableA = gold[0];
      AbilityTable.offsetYTableB = gold[1];
      AbilityTable.offsetYTableC = gold[2];
      AbilityTable.frameIndexTable = percent;
      int materials = in.readUnsignedByte();
      int[] values = new int[materials];
      int[] costs = new int[materials];
      for (int i = 0; i < materials; i++) {
         values[i] = in.readShort();
         costs[i] = in.readInt();
      }
      AbilityTable.itemValues = values;
      AbilityTable.upgradeCosts = costs;
      // There is one entry per merge type, and that count also sets slotCount and itemTypeCount.
      // For example, 6 merge types make both 6.
      int[] tiers = new int[in.readUnsignedByte()];
      for (int i = 0; i < tiers.length; i++) {
         tiers[i] = in.readUnsignedByte();
      }
      AbilityTable.tierLimits = tiers;
      Player.slotCount = tiers.length;
      Player.itemTypeCount = tiers.length;
   }

   // My new level of a skill replaces the old one of the same skill, also as the selected skill.
   private static void readSkillLevel(Cooldown level) {
      Player me = Player.getLocal();
      // With an unknown level id or no local player, nothing changes.
      if (me == null || level == null) {
         return;
      }
      for (int i = 0; i < me.skills.size(); i++) {
         Cooldown old = (Cooldown) me.skills.elementAt(i);
         // The match is by skill (stage), not by id. The new level replaces whatever level of that
         // skill is held, and a skill not held yet is not added.
         if (old.stage == level.stage) {
            me.skills.setElementAt(level, i);
            // Both selections that pointed at the old level move to the new one, so neither keeps
            // a replaced level.
            if (me.activeCooldown == old) {
               me.activeCooldown = level;
            }
            if (AutoPlayer.activeSkill == old) {
               AutoPlayer.activeSkill = level;
            }
         }
      }
   }

   private static void readParty(DataInputStream in) throws Exception {
      // The list is rebuilt from scratch on each message, so a count of zero leaves it empty.
      AbilityTable.partyMembers.removeAllElements();
      int count = in.readUnsignedByte();
      Player me = Player.getLocal();
      for (int i = 0; i < count; i++) {
         Peer peer = new Peer();
         peer.playerId = in.readInt();
         peer.name = in.readUTF();
         // The local player is matched by id first, because it is never in AbilityTable.players. A
         // member not yet seen gets null and is linked later by readPlayer.
         peer.player = me != null && me.playerId == peer.playerId ? me : AbilityTable.findPlayer(peer.playerId);
         AbilityTable.partyMembers.addElement(peer);
      }
      if (me != null) {
         // partyId becomes the first member's id, or -1 when there are no members. For example,
         // members 42 and 7 give partyId 42.
         me.partyId = count > 0 ? ((Peer) AbilityTable.partyMembers.elementAt(0)).playerId : -1;
      }
   }

   private static void readEntries(DataInputStream in) throws Exception {
      // A fresh list replaces Player.entries whole, so any entry missing from the message is
      // dropped.
      SyncVector entries = new SyncVector();
      for (int n = in.readUnsignedByte(); n > 0; n--) {
         byte kind = in.readByte();
         int map = in.readShort();
         int kills = in.readShort();
         int needed = in.readShort();
         // The last readShort inside the constructor call runs after kind, map, kills and needed
         // have been read, so it takes the fifth field, the monster type.
         entries.addElement(new EntryData(kind, kills, needed, "", "", in.readShort(), map));
      }
      Player.entries = entries;
      WaitGate.releaseMediumWait();
   }

   private static void readQuest(DataInputStream in) throws Exception {
      // The giver's map and NPC kind are stored even when no quest is taken.
      int stage = in.readByte();
      AbilityTable.questMapId = in.readByte();
      AbilityTable.questNpcId = in.readByte();
      Player.Quest quest = null;
      int step = in.readByte();
      // The step amounts are always read to consume the payload. With step -1 they are discarded
      // and task becomes null.
      int[] steps = new int[in.readUnsignedByte()];
      for (int i = 0; i < steps.length; i++) {
         steps[i] = in.readShort();
      }
      if (step >= 0) {
         quest = new Player.Quest();
         quest.step = step;
         quest.steps = steps;
      }
      Player me = Player.getLocal();
      if (me != null) {
         me.taskStage = stage;
         me.task = quest;
      }
      WaitGate.releaseLongWait();
   }

   private static void readNpcMenus(DataInputStream in) throws Exception {
      Chunk[] menus = new Chunk[in.readUnsignedByte()];
      for (int i = 0; i < menus.length; i++) {
         menus[i] = new Chunk();
         // Each menu row is an array of texts, and a row that sends zero texts becomes an empty
         // array.
         menus[i].options = new String[in.readUnsignedByte()][];
         for (int row = 0; row < menus[i].options.length; row++) {
            String[] texts = new String[in.readUnsignedByte()];
            for (int k = 0; k < texts.length; k++) {
               texts[k] = in.readUTF();
            }
            menus[i].options[row] = texts;
         }
      }
      // The whole table is published in one assignment, after every row has been read.
      Command2.menus = menus;
   }

   private static void openPrompt(int action, int form, String text) {
      GameScreen.paused = false;
      // Form 0 opens a yes/no dialog whose yes runs the action and whose other choice is 8882.
      // Forms 1 and 2 open one- or two-field screens whose submit runs the action. Any other form,
      // including negative values, runs the action at once without input.
      if (form == 0) {
         GameScreen.showChoiceDialog(text, action, null, 8882, null);
      } else if (form == 1) {
         GameScreen.inputScreen.setup(text, new MenuItem2(StringTable.submitText, GameScreen.instance, action, null), 1);
      } else if (form == 2) {
         // The two-field screen's labels are cleared before setup, and its back item uses 8882,
         // like the second choice of the dialog.
         GameScreen.passwordScreen.setLabels("", "");
         GameScreen.passwordScreen.setup(text, new MenuItem2(StringTable.backLabel, GameScreen.instance, 8882, null),
               new MenuItem2(StringTable.submitText, GameScreen.instance, action, null), 1, 1);
      } else {
         GameScreen.instance.onAction(action, null);
      }
   }

   // An attack someone made (the bot's AutoPlayer reads the attacker id from the same packet).
   private static void readAttack(byte type, DataInputStream in) throws Exception {
      int attackerId = in.readInt();
      int count = in.readUnsignedByte();
      Player me = Player.getLocal();
      // my own attack costs the selected skill's mana (slot); while a bot task runs, its
      // AutoPlayer.handlePacket takes it from the same packet
      if (me != null && attackerId == me.playerId && AutoBot.currentScreen == null
            && me.activeCooldown != null && me.mp > me.activeCooldown.slot) {
         // The mana must be greater than the cost. With mp 30 and a cost of 10, mp becomes 20;
         // with mp 10 and a cost of 10, nothing is taken.
         me.mp -= me.activeCooldown.slot;
      }
      // Each entry is read in full for its type even when the target is unknown, so later entries
      // stay aligned.
      for (int i = 0; i < count; i++) {
         if (type == MSG_ATTACK_MONSTERS) {
            Combatant monster = Combatant.find(in.readUnsignedByte());
            int hp = in.readInt();
            if (monster != null) {
               setMonsterHealth(monster, hp);
            }
         } else {
            int id = in.readInt();
            int hp = in.readInt();
            // A hit on the local player updates it directly, since it is not in
            // AbilityTable.players. The HP is clamped at 0.
            Player target = me != null && me.playerId == id ? me : AbilityTable.findPlayer(id);
            if (target != null) {
               target.hp = hp > 0 ? hp : 0;
            }
         }
      }
   }

   private static Motion findGroundItem(short id) {
      // A linear search by id that skips null entries; the first match wins.
      for (int i = 0; i < AbilityTable.motions.size(); i++) {
         Motion item = (Motion) AbilityTable.motions.elementAt(i);
         if (item != null && item.id == id) {
            return item;
         }
      }
      return null;
   }

   // An item of the inventory or the equipment; its place is its upgradeLevel, as the senders use it.
   private static Unit newUnit(short type, int slot, int count, byte grade) {
      Unit unit = new Unit();
      // The type object comes from UnitTypes, which MSG_STATIC_DATA fills, so slots read before
      // the static data arrives look up types that have not been registered yet.
      unit.type = UnitTypes.findType(type);
      unit.upgradeLevel = slot;
      unit.count = count;
      unit.grade = grade;
      return unit;
   }

   private static byte[] readBytes(DataInputStream in) throws Exception {
      // The length is a signed int, and readFully needs exactly that many bytes. If the payload
      // ends first it throws, and the catch in f drops the rest of the message.
      int length = in.readInt();
      byte[] data = new byte[length];
      in.readFully(data);
      return data;
   }

   /** An image from PNG bytes (the caches keep them in RMS); null when there is none. */
   public static Image decode(byte[] data) {
      // Null or empty data gives null without calling createImage. Bytes the platform cannot
      // decode also give null, because the exception is caught.
      if (data == null || data.length == 0) {
         return null;
      }
      try {
         return Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Same as decode: it returns null for missing or undecodable data.
    */
   public static Image createImage(byte[] data) {
      return decode(data);
   }

   /** A player name as the bot's lists keep it: without surrounding blanks. */
   public static String normalize(String name) {
      // Null becomes the empty string, so callers can compare the result without a null check.
      return name == null ? "" : name.trim();
   }

   public static String normalizeName(String name) {
      return normalize(name);
   }
}
