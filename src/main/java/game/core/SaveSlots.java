/*
 * Keeps two parts of the server list apart: the licence servers that refreshSlots copies out of
 * GameMidlet.record*, and the saved servers in slotList, loaded from and written back to one RMS
 * record. rebuildSlots joins them into fresh GameMidlet.record* arrays, base first. addSlot and
 * removeSlot change only slotList and the record, so the GameMidlet lists show a change only after
 * rebuildSlots runs.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The servers the user added by hand (SaveSlotScreen). They are kept in RMS under
 * SaveSlotScreen.slotStoreName in the layout GameMidlet.saveRecords writes to "NJlink":
 * byte n, n x (utf name, utf host, short port, byte mode, int index), and are shown after the
 * servers of the licence token in the GameMidlet.record* lists.
 */
public final class SaveSlots {
   /** One String[] {name, host, port} per saved server. */
   public static Vector slotList = new Vector();

   // The list built from the licence token (GameLauncher.startGame), before the saved servers.
   private static String[] baseNames = new String[0];
   /**
    * Parallel arrays of the same length as baseNames, indexed alike.
    */
   private static String[] baseValues = new String[0];
   private static short[] baseScores = new short[0];
   private static byte[] baseLevels = new byte[0];
   private static byte[] baseFlags = new byte[0];

   private SaveSlots() {
   }

   /** Reads the saved servers from RMS into slotList. */
   public static void loadSlots() {
      Vector slots = new Vector();
      try {
         byte[] record = RMS.readBytes(SaveSlotScreen.slotStoreName);
         if (record != null && record.length > 0) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            // The count is read unsigned, so it ranges from 0 to 255.
            int count = input.readByte() & 0xFF;
            for (int i = 0; i < count; i++) {
               String name = input.readUTF();
               String host = input.readUTF();
               short port = input.readShort();
               // The mode byte and index int are read only to skip them; slotList keeps the name,
               // host and port.
               input.readByte();
               input.readInt();
               // The port is shown unsigned: a stored short of -1 becomes "65535".
               slots.addElement(new String[] { name, host, String.valueOf(port & 0xFFFF) });
            }
            input.close();
         }
      } catch (Exception e) {
      }
      // Reached after a read error as well, so a truncated record still yields the entries read
      // before it, and a missing record yields an empty list.
      slotList = slots;
   }

   /** Reloads slotList before the list is shown. */
   public static void refresh() {
      loadSlots();
   }

   /**
    * Adds a server and saves the list. The port is kept as a short, as the lists hold it
    * (GameMidlet.recordScores, GameLauncher's Short.parseShort): a port that is not a number
    * from 1 to 32767 adds nothing.
    */
   public static void addSlot(String name, String host, String port) {
      short number;
      try {
         // A null port, a non-number or a value above 32767 such as "40000" throws and adds
         // nothing.
         number = Short.parseShort(port.trim());
      } catch (Exception e) {
         return;
      }
      if (number <= 0) {
         return;
      }
      // The parsed number is stored, so " 080" is kept as "80".
      slotList.addElement(new String[] { name, host, String.valueOf(number) });
      saveSlots();
   }

   public static void removeSlot(int index) {
      if (index < 0 || index >= slotList.size()) {
         return;
      }
      slotList.removeElementAt(index);
      saveSlots();
   }

   /**
    * Takes the lists just built from the licence token as the base and appends the saved servers
    * to the GameMidlet.record* lists.
    */
   public static void refreshSlots() {
      // When the GameMidlet lists are null the previous base is kept; otherwise all five arrays
      // must be at least recordNames.length long for the copies to succeed.
      if (GameMidlet.recordNames != null) {
         int n = GameMidlet.recordNames.length;
         baseNames = new String[n];
         baseValues = new String[n];
         baseScores = new short[n];
         baseLevels = new byte[n];
         baseFlags = new byte[n];
         System.arraycopy(GameMidlet.recordNames, 0, baseNames, 0, n);
         System.arraycopy(GameMidlet.recordValues, 0, baseValues, 0, n);
         System.arraycopy(GameMidlet.recordScores, 0, baseScores, 0, n);
         System.arraycopy(GameMidlet.recordLevels, 0, baseLevels, 0, n);
         System.arraycopy(GameMidlet.recordFlags, 0, baseFlags, 0, n);
      }
      rebuildSlots();
   }

   /** Rebuilds the GameMidlet.record* lists: the licence servers, then the saved ones. */
   public static void rebuildSlots() {
      int base = baseNames.length;
      int total = base + slotList.size();
      GameMidlet.recordNames = new String[total];
      GameMidlet.recordValues = new String[total];
      GameMidlet.recordScores = new short[total];
      GameMidlet.recordLevels = new byte[total];
      // recordCounts is not carried over; every entry gets its own position, so 3 base and 2 saved
      // servers give 0 to 4.
      GameMidlet.recordCounts = new int[total];
      GameMidlet.recordFlags = new byte[total];
      System.arraycopy(baseNames, 0, GameMidlet.recordNames, 0, base);
      System.arraycopy(baseValues, 0, GameMidlet.recordValues, 0, base);
      System.arraycopy(baseScores, 0, GameMidlet.recordScores, 0, base);
      System.arraycopy(baseLevels, 0, GameMidlet.recordLevels, 0, base);
      System.arraycopy(baseFlags, 0, GameMidlet.recordFlags, 0, base);
      for (int i = 0; i < slotList.size(); i++) {
         String[] slot = (String[]) slotList.elementAt(i);
         GameMidlet.recordNames[base + i] = slot[0];
         GameMidlet.recordValues[base + i] = slot[1];
         GameMidlet.recordScores[base + i] = (short) Integer.parseInt(slot[2]);
         // Saved servers carry no level or flag of their own, so both are 0.
         GameMidlet.recordLevels[base + i] = 0;
         GameMidlet.recordFlags[base + i] = 0;
      }
      for (int i = 0; i < total; i++) {
         GameMidlet.recordCounts[i] = i;
      }
   }

   // Writes slotList to RMS; the index field is the entry's place in the server list.
   private static void saveSlots() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         // One byte holds the count, matching the unsigned byte that loadSlots reads.
         output.writeByte(slotList.size());
         for (int i = 0; i < slotList.size(); i++) {
            String[] slot = (String[]) slotList.elementAt(i);
            output.writeUTF(slot[0]);
            output.writeUTF(slot[1]);
            output.writeShort(Integer.parseInt(slot[2]));
            output.writeByte(0);
            // With 3 licence servers, the saved ones are written with index 3, 4 and so on.
            output.writeInt(baseNames.length + i);
         }
         output.flush();
         // The whole list replaces the previous record in one write.
         RMS.writeBytes(SaveSlotScreen.slotStoreName, bytes.toByteArray());
         output.close();
      } catch (Exception e) {
      }
   }
}
