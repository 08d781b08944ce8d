package game3;

public class FarmingTask extends Screen {
   private final int targetX;
   private final int targetY;
   private int step = 0;
   private int cycles = 0;
   public volatile boolean busy = false;
   private static String cycleMessage;
   private static String label;

   static {
      initStrings();
   }

   public FarmingTask(int targetX, int targetY) {
      super.resetState();
      this.targetX = targetX;
      this.targetY = targetY;
      super.preferredTarget = targetX;
      super.currentTarget = targetY;
   }

   private static boolean containsValue(int value, int[] values) {
      for (int i = 0; i < values.length; ++i) {
         if (values[i] == value) {
            return true;
         }
      }

      return false;
   }

   @Override
   protected void runTick() {
      if (super.isDead(Player.getLocalPlayer())) {
         super.refreshTargets(false);
      } else {
         switch (this.step) {
            case 0:
               this.travel();
               return;
            case 1:
               this.collectCycle();
               return;
            case 2:
               this.collectItems();
            default:
         }
      }
   }

   @Override
   public String toString() {
      return label;
   }

   private static String decryptString(byte[] data) {
      int n = data.length - 2;
      byte[] out = new byte[n];
      // Placeholder key.
      byte[] key = new byte[16];
      int i;
      for (i = 0; i < n; ++i) {
         out[i] = (byte) ((data[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
      }

      // Checksum over decrypted bytes.
      int cs = 0;
      for (int j = 0; j < n; ++j) {
         cs = (cs * 31 + (out[j] & 255)) & 65535;
      }
      int expected = ((data[n] & 255) << 8) | (data[n + 1] & 255);
      if (cs != expected) {
         return "";
      }
      try {
         return new String(out, 0, n, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   private static void initStrings() {
      cycleMessage = decryptString(new byte[]{});
      label = decryptString(new byte[]{});
   }

   private void travel() {
      if (GameConstants.mapId == this.targetX && GameConstants.zoneId == this.targetY) {
         this.step = 1;
      } else {
         this.handleCommand(this.targetX, this.targetY, -1, -1);
      }

   }

   private void collectCycle() {
      if (GameConstants.mapId == this.targetX && GameConstants.zoneId == this.targetY) {
         if (!GameState.dialogOpen) {
            return;
         }

         GameState.instance().resultCode = 0;
         GameState.offerItems = new Card[12];
         PacketSender.getInstance().sendIntAndItems(0, GameState.offerItems);
         GameState.instance().requestStep = 1;

         long start = System.currentTimeMillis();
         while (GameState.instance().responseStep != 1) {
            GameUtil.sleepMillis(100L);
            if (!GameState.dialogOpen) {
               return;
            }

            if (System.currentTimeMillis() - start > 10000L) {
               return;
            }
         }

         start = System.currentTimeMillis();
         while (System.currentTimeMillis() - start < 2000L) {
            GameUtil.sleepMillis(100L);
            if (!GameState.dialogOpen) {
               return;
            }
         }

         PacketSender.getInstance().sendEmptyAction20();
         GameState.instance().requestStep = 2;
         start = System.currentTimeMillis();

         while (GameState.dialogOpen) {
            GameUtil.sleepMillis(100L);
            if (System.currentTimeMillis() - start > 10000L) {
               break;
            }
         }

         if (GameState.dialogOpen) {
            return;
         }

         ++this.cycles;
         AutoBot.showMessage(new StringBuilder(cycleMessage).append(this.cycles).append(")").toString());
         if (Settings.musicOn) {
            this.busy = true;
            this.step = 2;
         }
      } else {
         this.step = 0;
      }

   }

   private void collectItems() {
      if (GameConstants.mapId == this.targetX && GameConstants.zoneId == this.targetY) {
         if (!GameConstants.isDungeonMap(GameConstants.mapId) && !GameConstants.isEventMap(GameConstants.mapId)) {
            this.busy = false;
            this.step = 1;
         } else {
            if (GameState.getNpc(5) != null && (Math.abs(GameState.getNpc(5).x - Player.getLocalPlayer().x) > 22
                  || Math.abs(GameState.getNpc(5).y - Player.getLocalPlayer().y) > 22)) {
               Player.moveTo(GameState.getNpc(5).x, GameState.getNpc(5).y);
               return;
            }
            GameState.instance().openTab(4);
            int[] ids = Settings.getUnlockedIds();
            if (AutoBot.countEmptySlots() > 0) {
               Card[] inventory = Player.getLocalPlayer().inventory;

               for (int i = 0; i < inventory.length; ++i) {
                  Card card;
                  if ((card = inventory[i]) != null
                        && (ids.length == 0 || containsValue(card.def.templateId, ids))) {
                     PacketSender.getInstance().sendByteValue(card.cost);
                     GameUtil.sleepMillis(10L);
                  }
               }
            }

            GameUtil.sleepMillis(1000L);
            this.busy = false;
            this.step = 1;
         }
      } else {
         this.busy = false;
         this.step = 0;
      }

   }
}
