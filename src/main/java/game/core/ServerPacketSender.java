/*
 * Builds messages for the game server and hands each one to a shared SocketSession queue. A public
 * method creates a StreamPacket with a type byte, writes its fields in a fixed order through
 * getOutput(), calls enqueue, and in most methods then closes the packet's streams. Three private
 * factories create packets of outer type 228, 227 or 226 whose first payload byte is a
 * sub-command, so many methods share an outer type and differ only by that byte and what follows.
 * The static strings are set once in the static initializer through decodeString, before any
 * method can run. Several senders read global state (AbilityTable, Player, GameScreen) at call
 * time rather than taking it as arguments, and some show the loading indicator before building.
 */
package game.core;

import java.io.IOException;

public final class ServerPacketSender {
   /**
    * Set once in the constructor; every send goes through its enqueue, so the order of calls on
    * this object is the order messages are queued.
    */
   private SocketSession connection;

   /**
    * Key for the system property sent in sendLoginInfo; when it is empty no property lookup is
    * made.
    */
   private static String systemPropertyKey;
   private static String commandPrefixA;
   /**
    * Error text that sendByteIntB shows when the current map is neither a town map nor a safe map.
    */
   private static String blockedMessage;
   private static String commandPrefixB;
   /**
    * Created on the first getInstance call and returned by every later one.
    */
   private static ServerPacketSender instance;
   /**
    * Together with lastSentY, the coordinates of the most recent sendPosition call that got past
    * the move-blocked check and wrote both shorts.
    */
   private int lastSentX;
   private int lastSentY;
   /**
    * Written in place of the system property in the login message when the lookup gives null.
    */
   private static String defaultPropertyValue;
   private static String commandPrefixC;
   /**
    * Record-store key whose saved string sendRegistration copies into its payload.
    */
   private static String storeKey;

   static {
      // Runs when the class loads, so all static strings are set before getInstance or any sender
      // can run.
      initStrings();
   }

   /**
    * Public, so callers can create extra senders besides the getInstance one; each binds to
    * whatever SocketSession.getInstance() returns at that moment.
    */
   public ServerPacketSender() {
      this.connection = SocketSession.getInstance();
   }

   /**
    * Sub-command 144 under outer type 228, with nothing after the sub-command byte.
    */
   public final void sendBareCommandA() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 144);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         // Runs after enqueue and also when a write throws; an exception before enqueue means the
         // message is silently dropped and the caller is not told.
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 157 under type 228: s then s1, so swapping the arguments swaps the fields the
    * server reads.
    */
   public final void sendTwoStrings(String s, String s1) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 157);
         streampacket.getOutput().writeUTF(s);
         streampacket.getOutput().writeUTF(s1);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 141 under type 228 followed by one four-byte int.
    */
   public final void sendIntA(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 141);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Bare type 57 with an empty payload; without a factory there is no sub-command byte, so the
    * type alone identifies the message.
    */
   public final void sendEmptyCommandB() {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 57);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Lazy creation: the first call constructs the sender, and with it the session lookup; later
    * calls return the same object.
    */
   public static ServerPacketSender getInstance() {
      if (instance == null) {
         instance = new ServerPacketSender();
      }

      return instance;
   }

   /**
    * Type 17 with the argument written as a single byte.
    */
   public final void sendByteA(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 17);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 154 under type 228 with one int.
    */
   public final void sendIntB(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 154);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 104 with one int.
    */
   public final void sendIntC(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 104);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 47 payload: i then j, each as one byte.
    */
   public final void sendTwoBytes(int i, int j, int k) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 47);
         streampacket.getOutput().writeByte(i);
         streampacket.getOutput().writeByte(j);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 152 under type 226 with one int; sendIntPair also uses 152 but under type 228, so
    * the outer type is what keeps the two apart.
    */
   public final void sendIntD(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 152);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 93: the string, then i as one byte.
    */
   public final void sendStringByte(String s, int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 93);
         streampacket.getOutput().writeUTF(s);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 131 under type 227 describing the client: version, scale, host flag, screen width
    * and height, input and pointer flags, a property string, fixed filler fields, and language.
    * The server reads these by position, so adding, removing or reordering a write shifts every
    * later field. Only IOException is caught, so a runtime exception raised while reading one of
    * the static values reaches the caller.
    */
   public final void sendLoginInfo() {
      try {
         StreamPacket streampacket = createPacketB((byte) 131);
         streampacket.getOutput().writeByte(GameMidlet.version);
         streampacket.getOutput().writeByte(Graphics2.scale);
         streampacket.getOutput().writeBoolean(GameScreen.hostFlag);
         streampacket.getOutput().writeInt(GameScreen.screenWidth);
         streampacket.getOutput().writeInt(GameScreen.screenHeight);
         streampacket.getOutput().writeBoolean(InputField.alphaUnlocked);
         streampacket.getOutput().writeBoolean(GameScreen.hasPointer);
         // The property is looked up only when the key is non-empty; with no key, or when the
         // property is absent, s is null and the next line substitutes defaultPropertyValue, so
         // writeUTF never receives null.
         String s = systemPropertyKey.length() > 0 ? System.getProperty(systemPropertyKey) : null;
         streampacket.getOutput().writeUTF(s != null ? s : defaultPropertyValue);
         // Constant filler: a zero byte and a zero int before the language byte, and a zero int
         // and the text "0" after it; their slots must stay even though the values never change.
         streampacket.getOutput().writeByte(0);
         streampacket.getOutput().writeInt(0);
         streampacket.getOutput().writeByte(StringTable.language);
         streampacket.getOutput().writeInt(0);
         streampacket.getOutput().writeUTF("0");
         connection.enqueue(streampacket);
         // The close sits inside the try, so an IOException from any write skips both enqueue and
         // close.
         streampacket.closeStreams();
      } catch (IOException e) {
      }
   }

   /**
    * Type 99 with one int.
    */
   public final void sendIntE(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 99);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 193 under type 226 with one int.
    */
   public final void sendIntF(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 193);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Bare type 56 with no payload.
    */
   public final void sendEmptyCommandC() {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 56);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 148 under type 226: a short then a byte; sendShortC uses 148 under type 228 with
    * only a short.
    */
   public final void sendShortByte(int i, int j) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 148);
         streampacket.getOutput().writeShort(i);
         streampacket.getOutput().writeByte(j);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * The cast turns 244 into the byte -12, whose bit pattern 0xF4 is what the type field carries.
    */
   public final void sendByteB(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 244);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 168 under type 228 with three bytes in argument order; under type 226 the same
    * number is the empty message of sendEmptyCommandS.
    */
   public final void sendThreeBytes(int i, int j, int k) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 168);
         streampacket.getOutput().writeByte(i);
         streampacket.getOutput().writeByte(j);
         streampacket.getOutput().writeByte(k);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 177 under type 228 with nothing after it; under type 226, 177 carries an int in
    * sendIntW.
    */
   public final void sendEmptyCommandD() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 177);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 172 under type 226, no payload.
    */
   public final void sendEmptyCommandE() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 172);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 191 under type 226 followed by one string.
    */
   public final void sendStringA(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 191);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 113 with one short.
    */
   public final void sendShortB(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 113);
         streampacket.getOutput().writeShort(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 143 under type 228, no payload.
    */
   public final void sendEmptyCommandF() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 143);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 236 (byte value -20) with one string.
    */
   public final void sendStringB(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 236);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 44 with one int.
    */
   public final void sendIntG(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 44);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 151 under type 226 with an int; sendIntS sends 151 under type 228 with the same
    * int layout.
    */
   public final void sendIntH(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 151);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Shows the loading indicator, then writes the mode byte and a mode-dependent list of
    * upgradeLevel bytes under type 124. Mode 0 writes unit, unit1, then each non-null entry of
    * units; mode 1 writes unit1 and the non-null entries; modes 2 and 3 write only unit1; any
    * other mode sends the mode byte alone. No count precedes the list and nulls leave no
    * placeholder. Example: mode 1 with units {a, null, b} writes 1, unit1's level, a's level, b's
    * level.
    */
   public final void sendUnitMove(byte mode, Unit unit, Unit unit1, Unit units[]) {
      GameScreen.showLoading();
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 124);
         streampacket.getOutput().writeByte(mode);
         if (mode == 0) {
            streampacket.getOutput().writeByte(unit.upgradeLevel);
            streampacket.getOutput().writeByte(unit1.upgradeLevel);

            for (byte index = 0; index < units.length; index++) {
               if (units[index] != null) {
                  streampacket.getOutput().writeByte(units[index].upgradeLevel);
               }
            }
         } else if (mode == 1) {
            streampacket.getOutput().writeByte(unit1.upgradeLevel);

            for (byte index = 0; index < units.length; index++) {
               if (units[index] != null) {
                  streampacket.getOutput().writeByte(units[index].upgradeLevel);
               }
            }
         } else if (mode == 2 || mode == 3) {
            streampacket.getOutput().writeByte(unit1.upgradeLevel);
         }

         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 186 under type 226 with one byte; 186 under type 228 carries a string in
    * sendStringE.
    */
   public final void sendByteC(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 186);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Shows the loading indicator, then type 13 with i and j as bytes and k as a short only when k
    * exceeds 1. Example: k = 5 adds two bytes 0 and 5 after j; k = 1 or 0 ends the payload after
    * j.
    */
   public final void sendByteShort(int i, int j, int k) {
      GameScreen.showLoading();
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 13);
         streampacket.getOutput().writeByte(i);
         streampacket.getOutput().writeByte(j);
         if (k > 1) {
            streampacket.getOutput().writeShort(k);
         }

         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 118 with three strings in argument order; sendShortString also uses type 118 but with a
    * string followed by a short.
    */
   public final void sendThreeStrings(String s, String s1, String s2) {
      try {
         StreamPacket streampacket = new StreamPacket((byte) 118);
         streampacket.getOutput().writeUTF(s);
         streampacket.getOutput().writeUTF(s1);
         streampacket.getOutput().writeUTF(s2);
         connection.enqueue(streampacket);
         // Closed inside the try, so a failed write skips both enqueue and close.
         streampacket.closeStreams();
      } catch (Exception e) {
      }
   }

   /**
    * Sub-command 196 under type 228 carrying AbilityTable.selectedId, read at call time, so that
    * static must already hold the intended choice.
    */
   public final void sendItemUse() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 196);
         streampacket.getOutput().writeByte(AbilityTable.selectedId);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 137 under type 228, no payload.
    */
   public final void sendEmptyCommandG() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 137);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 145 under type 228, no payload.
    */
   public final void sendEmptyCommandH() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 145);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * No try is needed because constructing, enqueuing and closing declare no checked exception;
    * any runtime exception from them reaches the caller instead of being swallowed.
    */
   public final void sendEmptyCommandI() {
      StreamPacket streampacket = new StreamPacket((byte) 239);
      connection.enqueue(streampacket);
      streampacket.closeStreams();
   }

   /**
    * Type 15 with one byte.
    */
   public final void sendByteD(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 15);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 43 with one int.
    */
   public final void sendIntI(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 43);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Bare type 36 with no payload.
    */
   public final void sendEmptyCommandJ() {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 36);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 180 under type 226 followed by one boolean.
    */
   public final void sendBoolean(boolean flag) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 180);
         streampacket.getOutput().writeBoolean(flag);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Fills every static string from an encoded array; an array shorter than two bytes, or one
    * whose checksum does not match, yields an empty string rather than an exception.
    */
   private static void initStrings() {
      commandPrefixA = decodeString(new byte[]{});
      commandPrefixB = decodeString(new byte[]{});
      commandPrefixC = decodeString(new byte[]{});
      systemPropertyKey = decodeString(new byte[]{});
      defaultPropertyValue = decodeString(new byte[]{58, 49, -113, 7, 5, 0, -110, -106});
      storeKey = decodeString(new byte[]{});
      blockedMessage = decodeString(new byte[]{-94, -38, 0, -101, -94, 26, -90, 15, 49, -118, 69, 72, -107, 39, -90, 111, -107, 63, -76, -4, 80, -104, -11, -50, 97, -69, 125, 71, -55, -15, -107, 47, 120, -109, 97, 98, -86, 55, -22, 10, 16, -77, 1, 105, 47, 21, 68, -18, 53, -97, -18, -15, 69});
   }

   /**
    * Sub-command 196 under type 226 with an int; under type 228 the same number is sendItemUse
    * with a byte.
    */
   public final void sendIntJ(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 196);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 74 carrying the local player's selectedSlot as one byte, read at call time; any
    * exception while reading it is caught and nothing is sent.
    */
   public final void sendSelectedItem() {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 74);
         streampacket.getOutput().writeByte(Player.getLocal().selectedSlot);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 195 under type 228: AbilityTable.selectedId as a byte, then the caller's string.
    */
   public final void sendStringC(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 195);
         streampacket.getOutput().writeByte(AbilityTable.selectedId);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 171 under type 226, no payload; 171 under type 228 is sendByteIntA.
    */
   public final void sendEmptyCommandK() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 171);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 163 under type 226 with one byte; sendStringR uses 163 under type 228 with a
    * string.
    */
   public final void sendByteE(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 163);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 173 under type 226 with one string.
    */
   public final void sendStringD(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 173);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 148 under type 228 with one short.
    */
   public final void sendShortC(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 148);
         streampacket.getOutput().writeShort(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 170 under type 226 with one byte.
    */
   public final void sendByteF(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 170);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 117: a constant zero byte followed by i as a byte.
    */
   public final void sendZeroByteAndValue(int i) {
      try {
         StreamPacket streampacket = new StreamPacket((byte) 117);
         streampacket.getOutput().writeByte(0);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      }
   }

   /**
    * Sub-command 186 under type 228 with one string.
    */
   public final void sendStringE(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 186);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Queues the client-description message first, through the shared instance, and then
    * sub-command 129 under type 227, so the server receives them in that order. Payload: three
    * caller strings, two empty strings, a stored string and GameMidlet.mode as a byte.
    */
   public final void sendRegistration(String s, String s1, String s2) {
      getInstance().sendLoginInfo();

      try {
         StreamPacket streampacket = createPacketB((byte) 129);
         streampacket.getOutput().writeUTF(s);
         streampacket.getOutput().writeUTF(s1);
         streampacket.getOutput().writeUTF(s2);
         streampacket.getOutput().writeUTF("");
         streampacket.getOutput().writeUTF("");
         // Nothing saved under the key gives null, which the next line sends as an empty string so
         // the field is always present.
         String stored = RMS.readString(storeKey);
         streampacket.getOutput().writeUTF(stored != null ? stored : "");
         streampacket.getOutput().writeByte(GameMidlet.mode);
         connection.enqueue(streampacket);
         streampacket.closeStreams();
      } catch (IOException e) {
      }
   }

   /**
    * Type 12 with two bytes in argument order.
    */
   public final void sendTwoBytesB(int i, int j) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 12);
         streampacket.getOutput().writeByte(i);
         streampacket.getOutput().writeByte(j);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 194 under type 228, no payload.
    */
   public final void sendEmptyCommandL() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 194);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Shows the loading indicator, then type 126 with one upgradeLevel byte per non-null unit; no
    * count is written and null slots are skipped.
    */
   public final void sendUnitList(Unit units[]) {
      GameScreen.showLoading();
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 126);

         for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
               streampacket.getOutput().writeByte(units[i].upgradeLevel);
            }
         }

         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 102: the unit's upgradeLevel byte, then i as an int.
    */
   public final void sendUnitValue(Unit unit, int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 102);
         streampacket.getOutput().writeByte(unit.upgradeLevel);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Shows the loading indicator, then type 22 with a single unit's upgradeLevel byte.
    */
   public final void sendUnitSingle(Unit unit) {
      GameScreen.showLoading();
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 22);
         streampacket.getOutput().writeByte(unit.upgradeLevel);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 167 under type 228 with one int.
    */
   public final void sendIntK(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 167);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 125 with selector byte 1 then the short; sendShortI uses the same type with selector 2.
    */
   public final void sendShortD(short value) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 125);
         streampacket.getOutput().writeByte(1);
         streampacket.getOutput().writeShort(value);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 171 under type 228: a byte then an int.
    */
   public final void sendByteIntA(int i, int j) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 171);
         streampacket.getOutput().writeByte(i);
         streampacket.getOutput().writeInt(j);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Writes sub-command 130 by hand into a type 228 packet, the same layout createPacketA would
    * produce, then the string. Enqueue sits after the try, so it runs whether or not the writes
    * succeeded.
    */
   public final void sendStringF(String s) {
      StreamPacket streampacket = new StreamPacket((byte) 228);

      try {
         streampacket.getOutput().writeByte(130);
         streampacket.getOutput().writeUTF(s);
      } catch (Exception e) {
      }

      connection.enqueue(streampacket);
   }

   /**
    * Sub-command 155 under type 228, no payload.
    */
   public final void sendEmptyCommandM() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 155);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 169 under type 228 with one string; 169 under type 226 carries a byte in
    * sendByteG.
    */
   public final void sendStringG(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 169);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 179 under type 226, no payload.
    */
   public final void sendEmptyCommandN() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 179);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 41; the explicit cast narrows i first, so 70000 is sent as 4464 (70000 - 65536).
    */
   public final void sendShortE(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 41);
         streampacket.getOutput().writeShort((short) i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 188 under type 228, no payload.
    */
   public final void sendEmptyCommandO() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 188);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 65 with one int.
    */
   public final void sendIntL(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 65);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 25: a count byte from vector.size(), then each element's playerId as an int. Every
    * element must be a Player; a ClassCastException or null element is caught and nothing is
    * queued.
    */
   public final void sendItemList(SyncVector vector) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 25);
         streampacket.getOutput().writeByte(vector.size());

         for (int i = 0; i < vector.size(); i++) {
            Player player = (Player) vector.elementAt(i);
            streampacket.getOutput().writeInt(player.playerId);
         }

         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 153 under type 228 with an int; 153 under type 226 carries a byte in sendByteN.
    */
   public final void sendIntM(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 153);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Shows the loading indicator, then type 21 with the flag first, the lead unit's upgradeLevel,
    * and one byte per non-null entry of units with no count.
    */
   public final void sendUnitGroup(Unit unit, Unit units[], boolean flag) {
      GameScreen.showLoading();
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 21);
         streampacket.getOutput().writeBoolean(flag);
         streampacket.getOutput().writeByte(unit.upgradeLevel);

         for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
               streampacket.getOutput().writeByte(units[i].upgradeLevel);
            }
         }

         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 80 with one int.
    */
   public final void sendIntN(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 80);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 235: s and s1 joined by one space into a single string, then the byte; "a" and "b" give
    * "a b", and Java string concatenation turns a null part into "null". sendStringP uses type 235
    * with only a string.
    */
   public final void sendNamedByte(String s, String s1, byte value) {
      StreamPacket streampacket = null;
      String s2 = s + " " + s1;

      try {
         streampacket = new StreamPacket((byte) 235);
         streampacket.getOutput().writeUTF(s2);
         streampacket.getOutput().writeByte(value);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 134 under type 227 with one string; only IOException is caught and the close is
    * skipped when a write fails.
    */
   public final void sendStringH(String s) {
      try {
         StreamPacket streampacket = createPacketB((byte) 134);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
         streampacket.closeStreams();
      } catch (IOException e) {
      }
   }

   /**
    * Sub-command 147 under type 226: a byte then a short; under type 228, 147 carries only a byte
    * in sendByteH.
    */
   public final void sendByteShortB(int i, int j) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 147);
         streampacket.getOutput().writeByte(i);
         streampacket.getOutput().writeShort(j);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 149 under type 226, no payload.
    */
   public final void sendEmptyCommandP() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 149);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 29 with four bytes: type, then i, j and k.
    */
   public final void sendFourBytes(byte type, int i, int j, int k) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 29);
         streampacket.getOutput().writeByte(type);
         streampacket.getOutput().writeByte(i);
         streampacket.getOutput().writeByte(j);
         streampacket.getOutput().writeByte(k);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 233 with one string.
    */
   public final void sendStringI(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 233);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 105 with one int.
    */
   public final void sendIntO(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 105);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 136 under type 228, no payload.
    */
   public final void sendEmptyCommandQ() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 136);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 79 with one string.
    */
   public final void sendStringJ(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 79);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Shows the loading indicator, then type 112 with the lead unit's level and each non-null unit
    * whose typeId is 454. The packet is always built and closed; only the enqueue depends on the
    * count. Example: 19 matches show StringTable.notEnoughItems, while 20 matches send the lead
    * byte plus 20 level bytes.
    */
   public final void sendUnitTargets(Unit unit, Unit units[]) {
      GameScreen.showLoading();
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 112);
         streampacket.getOutput().writeByte(unit.upgradeLevel);
         // Counts only the units written in the loop, not the lead unit.
         int i = 0;

         for (int j = 0; j < units.length; j++) {
            if (units[j] != null && units[j].type.typeId == 454) {
               streampacket.getOutput().writeByte(units[j].upgradeLevel);
               i++;
            }
         }

         // at least 20 matching units are required before the request is sent
         if (i < 20) {
            GameScreen.showError(StringTable.notEnoughItems);
         } else {
            connection.enqueue(streampacket);
         }
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Bare type 83 with no payload.
    */
   public final void sendEmptyCommandR() {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 83);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 168 under type 226, no payload.
    */
   public final void sendEmptyCommandS() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 168);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 152 under type 228 with two ints in argument order.
    */
   public final void sendIntPair(int i, int j) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 152);
         streampacket.getOutput().writeInt(i);
         streampacket.getOutput().writeInt(j);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 169 under type 226 with one byte.
    */
   public final void sendByteG(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 169);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Bare type 246 with no payload.
    */
   public final void sendEmptyCommandT() {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 246);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 106 with one int.
    */
   public final void sendIntP(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 106);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 242 (byte value -14) carrying one short.
    */
   public final void sendShortF(int i) {
      StreamPacket streampacket = null;

      for (int k = 0; k < AbilityTable.combatants.size(); k++) {
         AbilityTable.combatants.elementAt(k);
      }

      try {
         streampacket = new StreamPacket((byte) 242);
         streampacket.getOutput().writeShort(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Bare type 46 with no payload.
    */
   public final void sendEmptyCommandU() {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 46);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sends nothing while Player.isMoveBlocked() is true, leaving lastSentX and lastSentY as they
    * were. Otherwise type 1 carries x then y as shorts.
    */
   public final void sendPosition(int i, int j) {
      if (Player.isMoveBlocked()) {
         return;
      }

      try {
         StreamPacket streampacket = new StreamPacket((byte) 1);
         streampacket.getOutput().writeShort(i);
         streampacket.getOutput().writeShort(j);
         // Updated only after both shorts are written, so a write failure keeps the previous
         // coordinates.
         lastSentX = i;
         lastSentY = j;
         connection.enqueue(streampacket);
         streampacket.closeStreams();
      } catch (Exception e) {
      }
   }

   /**
    * Chooses the message from i and the two lists. With i = 0, or both lists empty, nothing is
    * sent. With both lists non-empty, i = 1 gives type 4 and i = 2 gives type 73, holding a count
    * byte, one id byte per combatant, and one int per entry of vector1 without a count. Only
    * combatants gives type 60, only players gives type 61, and each of these is written without a
    * count. With both lists non-empty and i neither 1 nor 2, the packet stays null, the first
    * write throws and the exception is caught.
    */
   public final void sendItemAssignment(SyncVector vector, SyncVector vector1, int i) {
      StreamPacket streampacket = null;

      try {
         if (i != 0) {
            if (vector.size() > 0 && vector1.size() > 0) {
               if (i == 1) {
                  streampacket = new StreamPacket((byte) 4);
               } else if (i == 2) {
                  streampacket = new StreamPacket((byte) 73);
               }

               streampacket.getOutput().writeByte(vector.size());

               for (int j = 0; j < vector.size(); j++) {
                  Combatant combatant = (Combatant) vector.elementAt(j);
                  streampacket.getOutput().writeByte(combatant.id);
               }

               for (int k = 0; k < vector1.size(); k++) {
                  Player player;
                  // A null entry is written as -1, so the int list keeps one slot per entry of
                  // vector1.
                  if ((player = (Player) vector1.elementAt(k)) != null) {
                     streampacket.getOutput().writeInt(player.playerId);
                  } else {
                     streampacket.getOutput().writeInt(-1);
                  }
               }
            } else if (vector.size() > 0) {
               streampacket = new StreamPacket((byte) 60);

               for (int l = 0; l < vector.size(); l++) {
                  Combatant combatant1 = (Combatant) vector.elementAt(l);
                  streampacket.getOutput().writeByte(combatant1.id);
               }
            } else if (vector1.size() > 0) {
               streampacket = new StreamPacket((byte) 61);

               for (int i1 = 0; i1 < vector1.size(); i1++) {
                  Player player1 = (Player) vector1.elementAt(i1);
                  streampacket.getOutput().writeInt(player1.playerId);
               }
            }

            // Null here only when both lists were empty, since every branch that matched created a
            // packet.
            if (streampacket != null) {
               connection.enqueue(streampacket);
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Type 123 with seven strings in argument order.
    */
   public final void sendSevenStrings(String s, String s1, String s2, String s3, String s4, String s5, String s6) {
      try {
         StreamPacket streampacket = new StreamPacket((byte) 123);
         streampacket.getOutput().writeUTF(s);
         streampacket.getOutput().writeUTF(s1);
         streampacket.getOutput().writeUTF(s2);
         streampacket.getOutput().writeUTF(s3);
         streampacket.getOutput().writeUTF(s4);
         streampacket.getOutput().writeUTF(s5);
         streampacket.getOutput().writeUTF(s6);
         connection.enqueue(streampacket);
         streampacket.closeStreams();
      } catch (Exception e) {
      }
   }

   /**
    * Type 40 with one short.
    */
   public final void sendShortG(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 40);
         streampacket.getOutput().writeShort(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 164 under type 228, no payload.
    */
   public final void sendEmptyCommandV() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 164);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 24 with one string.
    */
   public final void sendStringK(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 24);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 195 under type 226 with one int.
    */
   public final void sendIntQ(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 195);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 121: the type byte, then the string.
    */
   public final void sendByteString(byte type, String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 121);
         streampacket.getOutput().writeByte(type);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Allowed only on a town or safe map; elsewhere it shows blockedMessage and returns before the
    * loading indicator appears. Type 14 carries i as a byte and an int that is j when j exceeds 1
    * and otherwise 1. Example: j = 7 sends 7, while j = 0 or j = -5 both send 1.
    */
   public final void sendByteIntB(int i, int j) {
      if (!Settings2.isTownMap(Settings2.mapId) && !Settings2.isSafeMap(Settings2.mapId)) {
         GameScreen.showError(blockedMessage);
         return;
      }

      GameScreen.showLoading();
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 14);
         streampacket.getOutput().writeByte(i);
         if (j > 1) {
            streampacket.getOutput().writeInt(j);
         } else {
            streampacket.getOutput().writeInt(1);
         }

         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 189 under type 226: the name, the array length as an int, the raw bytes, then the
    * flag as one byte. The length prefix is what lets the receiver find where the data ends and
    * the flag begins.
    */
   public final void sendBytesWithName(String s, byte data[], byte flag) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 189);
         streampacket.getOutput().writeUTF(s);
         streampacket.getOutput().writeInt(data.length);
         streampacket.getOutput().write(data);
         streampacket.getOutput().write(flag);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 237 with one string.
    */
   public final void sendStringL(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 237);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 166 under type 228 with one int.
    */
   public final void sendIntR(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 166);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 147 under type 228 with one byte.
    */
   public final void sendByteH(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 147);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 161 under type 228 with one string.
    */
   public final void sendStringM(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 161);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 151 under type 228 with one int.
    */
   public final void sendIntS(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 151);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 92: a short, a string, then a byte; sendShortStringB uses type 92 with the same fields
    * but no final byte.
    */
   public final void sendShortStringByte(short value, String s, byte flag) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 92);
         streampacket.getOutput().writeShort(value);
         streampacket.getOutput().writeUTF(s);
         streampacket.getOutput().writeByte(flag);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 107 with one byte.
    */
   public final void sendByteI(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 107);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 45: the int, then a count of non-null units as a byte, then their levels. The first pass
    * counts so the count can precede the list. Example: {a, null, b} writes count 2, then a's and
    * b's levels.
    */
   public final void sendIntAndUnits(int i, Unit units[]) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 45);
         streampacket.getOutput().writeInt(i);
         int j = 0;

         for (int k = 0; k < units.length; k++) {
            if (units[k] != null) {
               j++;
            }
         }

         streampacket.getOutput().writeByte(j);

         for (int l = 0; l < units.length; l++) {
            if (units[l] != null) {
               streampacket.getOutput().writeByte(units[l].upgradeLevel);
            }
         }

         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 118 with the string first and the short after, the reverse of the parameter order;
    * sendThreeStrings shares type 118 with a different layout.
    */
   public final void sendShortString(short value, String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 118);
         streampacket.getOutput().writeUTF(s);
         streampacket.getOutput().writeShort(value);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 59 with one string.
    */
   public final void sendStringN(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 59);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 178 under type 228 with one string.
    */
   public final void sendStringO(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 178);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 108 with one byte.
    */
   public final void sendByteJ(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 108);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 94: an int then a byte.
    */
   public final void sendIntByte(int i, int j) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 94);
         streampacket.getOutput().writeInt(i);
         streampacket.getOutput().writeByte(j);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 119; the short goes through writeByte, so a single byte is sent for it.
    */
   public final void sendByteFromShort(short value) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 119);
         streampacket.getOutput().writeByte(value);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 68 with one int.
    */
   public final void sendIntT(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 68);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 34 with one short.
    */
   public final void sendShortH(short value) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 34);
         streampacket.getOutput().writeShort(value);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 110 with no count: at most one level byte from a unit of typeId 10 or 11, then a byte
    * for every non-null unit of typeId 455 or 456. When no 10 or 11 unit exists, the payload
    * starts directly with the 455/456 bytes.
    */
   public final void sendUnitCheck(Unit units[]) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 110);

         // only the first unit with template 10 or 11 is written
         for (int i = 0; i < units.length; i++) {
            if (units[i] != null && (units[i].type.typeId == 10 || units[i].type.typeId == 11)) {
               streampacket.getOutput().writeByte(units[i].upgradeLevel);
               break;
            }
         }

         for (int j = 0; j < units.length; j++) {
            if (units[j] != null && (units[j].type.typeId == 455 || units[j].type.typeId == 456)) {
               streampacket.getOutput().writeByte(units[j].upgradeLevel);
            }
         }

         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Bare type 247 with no payload.
    */
   public final void sendEmptyCommandW() {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 247);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Writes sub-command 131 by hand into a type 228 packet, then a string and two bytes; 131 is
    * also the login sub-command, but that one is under type 227. Enqueue runs after the try
    * whether or not the writes succeeded.
    */
   public final void sendStringBytes(String s, int i, int j) {
      StreamPacket streampacket = new StreamPacket((byte) 228);

      try {
         streampacket.getOutput().writeByte(131);
         streampacket.getOutput().writeUTF(s);
         streampacket.getOutput().writeByte(i);
         streampacket.getOutput().writeByte(j);
      } catch (Exception e) {
      }

      connection.enqueue(streampacket);
   }

   /**
    * Type 16 with one byte.
    */
   public final void sendByteK(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 16);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 235 with one string only.
    */
   public final void sendStringP(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 235);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   // Decodes an obfuscated string; the last two bytes hold a checksum, and "" is returned when it does not match.
   private static String decodeString(byte encoded[]) {
      // An array too short to hold the two trailing checksum bytes returns empty before anything
      // is allocated.
      if (encoded.length < 2) return "";
      // Payload length: every byte except the two trailing checksum bytes.
      int i = encoded.length - 2;
      byte decoded[] = new byte[i];
      // Sixteen entries; both lookups below mask with 0xf so every index stays within the table.
      byte key[] = new byte[]{41, 125, -122, 79, -19, -49, 102, -103, -74, -66, -38, -50, 28, 37, 25, 0};

      for (int j = 0; j < i; j++) {
         // Java binds & tighter than ^, so each byte is (input ^ (position*13 & 0xff) ^
         // key[(position*7+3) & 15]) minus key[position & 15], kept to 0–255. Example: position 1
         // XORs with key index 10 and subtracts key index 1.
         decoded[j] = (byte) ((encoded[j] & 0xff ^ j * 13 & 0xff ^ key[j * 7 + 3 & 0xf] & 0xff) - (key[j & 0xf]
               & 0xff) & 0xff);
      }

      int k = 0;

      for (int l = 0; l < i; l++) {
         // Rolling hash kept to 16 bits: k = (k*31 + byte) & 0xffff. Example: decoded bytes 1 and
         // 2 give 1, then 31 + 2 = 33.
         k = k * 31 + (decoded[l] & 0xff) & 0xffff;
      }

      // The stored checksum is the trailing two bytes read big-endian; for k = 33 they must be 0
      // and 33.
      if (k != ((encoded[i] & 0xff) << 8 | encoded[i + 1] & 0xff)) {
         return "";
      }

      try {
         // Decoded as UTF-8; an encoding error returns an empty string, just as a checksum
         // mismatch does.
         return new String(decoded, 0, i, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * Type 81 with one int.
    */
   public final void sendIntU(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 81);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 162 under type 228: a string then i as a byte.
    */
   public final void sendStringByteB(String s, int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 162);
         streampacket.getOutput().writeUTF(s);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 184 under type 228 carrying AbilityTable.selectedId as read at call time, the
    * same layout as sendItemUse.
    */
   public final void sendAcceptFlag() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 184);
         streampacket.getOutput().writeByte(AbilityTable.selectedId);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 42 with i and j each as one byte.
    */
   public final void sendByteIntC(int i, int j) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 42);
         streampacket.getOutput().writeByte(i);
         streampacket.getOutput().writeByte(j);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 150 under type 226, no payload.
    */
   public final void sendEmptyCommandX() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 150);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 125 with selector byte 2 then the short.
    */
   public final void sendShortI(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 125);
         streampacket.getOutput().writeByte(2);
         streampacket.getOutput().writeShort(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 122 under type 228: the type byte, then value written as one byte.
    */
   public final void sendByteShortC(byte type, short value) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 122);
         streampacket.getOutput().writeByte(type);
         streampacket.getOutput().writeByte(value);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 142 under type 228, no payload.
    */
   public final void sendEmptyCommandY() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 142);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 66 with one int.
    */
   public final void sendIntV(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 66);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 187 under type 228, no payload.
    */
   public final void sendEmptyCommandZ() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 187);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 177 under type 226 with one int.
    */
   public final void sendIntW(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 177);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 159 under type 228 with the int before the string, the reverse of the parameter
    * order.
    */
   public final void sendIntString(String s, int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 159);
         streampacket.getOutput().writeInt(i);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 174 under type 228, no payload.
    */
   public final void sendEmptyCommandAa() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 174);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   // Packet of type 228 whose first byte is the sub-command.
   private static StreamPacket createPacketA(byte command) {
      StreamPacket streampacket = new StreamPacket((byte) 228);
      commandPrefixB.concat(String.valueOf(command));

      try {
         // A failed write is swallowed here and the packet is still returned, so callers do not
         // need their own handler for this step.
         streampacket.getOutput().writeByte(command);
      } catch (IOException e) {
      }

      return streampacket;
   }

   /**
    * Shows the loading indicator, then type 20 with one level byte per non-null unit and no count,
    * the same shape as types 126 and 19.
    */
   public final void sendUnitListB(Unit units[]) {
      GameScreen.showLoading();
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 20);

         for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
               streampacket.getOutput().writeByte(units[i].upgradeLevel);
            }
         }

         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 23 with one string.
    */
   public final void sendStringQ(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 23);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 28 with i and j as single bytes; the packet is created before the try.
    */
   public final void sendByteIntD(int i, int j) {
      StreamPacket streampacket = new StreamPacket((byte) 28);

      try {
         streampacket.getOutput().writeByte(i);
         streampacket.getOutput().writeByte(j);
         connection.enqueue(streampacket);
         streampacket.closeStreams();
      } catch (Exception e) {
      }
   }

   /**
    * Sub-command 194 under type 226 with one int.
    */
   public final void sendIntX(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 194);
         streampacket.getOutput().writeInt(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 165 under type 228, no payload.
    */
   public final void sendEmptyCommandAb() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 165);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 135 under type 228, no payload.
    */
   public final void sendEmptyCommandAc() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 135);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Shows the loading indicator, then type 111 with the lead unit's level and a byte for each
    * unit of typeId 455, 456 or 457; unlike sendUnitTargets there is no minimum count.
    */
   public final void sendUnitTargetsB(Unit unit, Unit units[]) {
      GameScreen.showLoading();
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 111);
         streampacket.getOutput().writeByte(unit.upgradeLevel);

         for (int i = 0; i < units.length; i++) {
            if (units[i] != null
                  && (units[i].type.typeId == 455 || units[i].type.typeId == 456 || units[i].type.typeId == 457)) {
               streampacket.getOutput().writeByte(units[i].upgradeLevel);
            }
         }

         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 234 with two strings in argument order.
    */
   public final void sendTwoStringsB(String s, String s1) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 234);
         streampacket.getOutput().writeUTF(s);
         streampacket.getOutput().writeUTF(s1);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Shows the loading indicator, then type 19 with one level byte per non-null unit and no count.
    */
   public final void sendUnitListC(Unit units[]) {
      GameScreen.showLoading();
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 19);

         for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
               streampacket.getOutput().writeByte(units[i].upgradeLevel);
            }
         }

         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 122 under type 228 with a fixed first byte of 4, the same layout sendByteShortC
    * gives for type 4.
    */
   public final void sendByteL(byte value) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 122);
         streampacket.getOutput().writeByte(4);
         streampacket.getOutput().writeByte(value);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 100 with one byte.
    */
   public final void sendByteM(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 100);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 92: a short then a string.
    */
   public final void sendShortStringB(short value, String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 92);
         streampacket.getOutput().writeShort(value);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   // Packet of type 227 whose first byte is the sub-command.
   private static StreamPacket createPacketB(byte command) {
      StreamPacket streampacket = new StreamPacket((byte) 227);
      commandPrefixA.concat(String.valueOf(command));

      try {
         // As in the other factories, a write failure is swallowed and the packet is returned
         // anyway.
         streampacket.getOutput().writeByte(command);
      } catch (IOException e) {
      }

      return streampacket;
   }

   /**
    * Sub-command 163 under type 228 with one string.
    */
   public final void sendStringR(String s) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 163);
         streampacket.getOutput().writeUTF(s);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Sub-command 134 under type 228, no payload.
    */
   public final void sendEmptyCommandAd() {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketA((byte) 134);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   // Packet of type 226 whose first byte is the sub-command.
   private static StreamPacket createPacketC(byte command) {
      StreamPacket streampacket = new StreamPacket((byte) 226);
      commandPrefixC.concat(String.valueOf(command));

      try {
         // As in the other factories, a write failure is swallowed and the packet is returned
         // anyway.
         streampacket.getOutput().writeByte(command);
      } catch (IOException e) {
      }

      return streampacket;
   }

   /**
    * Sub-command 153 under type 226 with one byte.
    */
   public final void sendByteN(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = createPacketC((byte) 153);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }
   }

   /**
    * Type 11 carrying the slot index as one byte; after the send it may refresh local UI state.
    */
   public final void sendByteO(int i) {
      StreamPacket streampacket = null;

      try {
         streampacket = new StreamPacket((byte) 11);
         streampacket.getOutput().writeByte(i);
         connection.enqueue(streampacket);
      } catch (Exception e) {
      } finally {
         streampacket.closeStreams();
      }

      // Runs after the message is queued and outside the try, so an index outside the inventory
      // array throws to the caller. When the slot holds an item of category 24, the ability table
      // is refreshed and an empty popup is shown straight away, with no wait for a reply.
      if (Player.getLocal().inventory[i] != null && Player.getLocal().inventory[i].type.category == 24) {
         AbilityTable.getInstance().refresh();
         Popup.show("");
      }
   }
}
