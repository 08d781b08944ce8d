/*
 * Runnable that gathers units of type id 454 from the local player's inventory and needs at least
 * twenty of them, or it shows an error and changes nothing. It takes twenty out of the inventory,
 * records them with the leader in AbilityTable, sends them to the server, then sleeps two seconds.
 * Any exception shows the decoded error message.
 */
package game.core;

public final class GroupFormer implements Runnable {
   private final Unit leader;
   private static String errorMessage;

   static {
      initStrings();
   }

   GroupFormer(Unit leader) {
      this.leader = leader;
   }

   public void run() {
      try {
    	  SyncVector candidates = new SyncVector();
         Unit[] units = Player.getLocal().inventory;

         for(int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].type.typeId == 454) {
               candidates.addElement(units[i]);
            }
         }

         if (candidates.size() < 20) {
            GameScreen.showError(StringTable.notEnoughUnits);
            return;
         }

         // The array has 24 slots, but only the first 20 are filled, so the last four stay null.
         Unit[] group = new Unit[24];

         // Units are taken from the end of the candidate list, so with 25 candidates those at
         // candidate indices 24 down to 5 are moved and five remain.
         for(int i = 0; i < 20; ++i) {
            Unit unit = (Unit)candidates.elementAt(candidates.size() - 1);
            group[i] = unit;
            // The inventory slot that is cleared is the one indexed by the unit's upgradeLevel
            // value.
            units[unit.upgradeLevel] = null;
            candidates.removeElementAt(candidates.size() - 1);
         }

         AbilityTable.pendingUnit = this.leader;
         AbilityTable.batch = group;
         ServerPacketSender.getInstance().sendUnitTargets(this.leader, group);
         this.leader.grade = 0;
         if (Player.getLocal().mainUnit != null) {
            ServerPacketSender.getInstance().sendStringByte(Player.getLocal().mainUnit.name, 0);
         }

         Thread.sleep(2000L);
      } catch (Exception e) {
         GameScreen.showError(errorMessage);
      }
   }

   private static void initStrings() {
      byte[] encoded = new byte[]{};

      errorMessage = decodeString(encoded);
   }

   private static String decodeString(byte[] encoded) {
      if (encoded.length < 2) return "";
      int length = encoded.length - 2;
      byte[] out = new byte[length];
      byte[] key = new byte[]{};
      if (key.length == 0) return "";

      int hash;
      for(hash = 0; hash < length; ++hash) {
         out[hash] = (byte)((encoded[hash] & 255 ^ hash * 13 & 255 ^ key[hash * 7 + 3 & 15] & 255) - (key[hash & 15] & 255) & 255);
      }

      hash = 0;

      for(int i = 0; i < length; ++i) {
         hash = hash * 31 + (out[i] & 255) & '\uffff';
      }

      // the last two bytes hold a checksum of the decoded text
      long storedHash = (long)((encoded[length] & 255) << 8 | encoded[length + 1] & 255);
      if ((long)hash != storedHash) {
         return "";
      } else {
         try {
            return new String(out, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }
}
