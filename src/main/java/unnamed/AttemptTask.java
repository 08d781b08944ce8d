package unnamed;

public final class AttemptTask extends AutoBot {
   public static boolean halted;
   private static String[] markers;
   private static String labelPrefix;
   private static int attempts;
   private static String markerEnd;
   private SpriteInfo target;
   private boolean pendingReset;
   private static String suffix;
   private int startState = 27;
   private static String markerReset;
   private static String markerIndex;
   private static String startMsg;
   private static String failMsg;
   private static String giveUpMsg;
   private static String lowFoodMsg;
   private static String retryMsg;
   private static String noFoodMsg;

   private void prepareTarget() {
      if (this.target != null) {
         this.preferredMode = this.target.cost;
         this.selectedId = -2;
         this.blocked = MapInfo.isReachable(this.target.cost);
      }

   }

   public final void requestReset() {
      this.pendingReset = true;
      this.resetFields();
   }

   @Override
   public final void onStart() {
      this.target = Avatar.findSprite(0);
      if (!MapInfo.isIdle(MapInfo.stateCode) && !MapInfo.isBusy(MapInfo.stateCode)) {
         if (this.target != null && this.target.posX < this.target.posY) {
            this.prepareTarget();
            return;
         }
      }

      this.pendingReset = true;
      this.resetFields();
   }

   static {
      initStrings();
      initMarkers();
   }

   @Override
   public final void tick() {
      if (attempts > 20) {
         Logger2.showMessage(giveUpMsg);
         Logger2.popScreen();
      } else if (!isDead(Avatar.getLocal())) {
         this.target = Avatar.findSprite(0);
         int count;
         if (!this.waitForReset()) {
            if (this.target != null && this.target.posX >= this.target.posY && !MapInfo.isBusy(MapInfo.stateCode)) {
               this.pendingReset = true;
            } else if (MapInfo.isBusy(MapInfo.stateCode)) {
               if (this.target == null) {
                  Logger2.showMessage(startMsg + (attempts + 1) + suffix);
                  EffectTypes.playEffect(25, 1, 0);
                  ThreadGate.waitB();
                  this.target = Avatar.findSprite(0);
               } else if (this.target.posX >= this.target.posY) {
                  count = Logger2.countEmptySlots2();
                  if (count <= 0) {
                     Logger2.showMessage(noFoodMsg);
                     return;
                  }

                  Logger2.showMessage(failMsg + attempts + suffix);
                  EffectTypes.playEffect(25, 1, 2);
                  BotController.sleepQuietly(1000L);
                  count = Logger2.countEmptySlots2();
                  if (count < 6) {
                     Logger2.showMessage(lowFoodMsg);
                     Logger2.popScreen();
                     return;
                  }

                  this.target = null;
                  this.pendingReset = true;
                  this.resetFields();
               } else {
                  Logger2.showMessage(retryMsg + attempts + suffix);
                  EffectTypes.playEffect(25, 1, 3);
                  this.prepareTarget();
                  MapInfo.resetMap();

                  // wait up to about four seconds for the map to reach the target state
                  for(count = 0; this.target != null && count < 40 && MapInfo.stateCode != this.target.cost; ++count) {
                     BotController.sleepQuietly(100L);
                  }

                  if (this.target != null && MapInfo.stateCode != this.target.cost) {
                     this.handleClick(this.target.cost, -2, -1, -1);
                  }
               }
            } else if (this.target != null && MapInfo.stateCode == this.target.cost) {
               if (this.target.posX >= this.target.posY) {
                  this.pendingReset = true;
                  this.resetFields();
               } else {
                  this.selectNextTarget();
                  this.runAttackLoop(this.target.level, 3);
               }
            } else if (this.target != null) {
               this.prepareTarget();
               this.handleClick(this.target.cost, -2, -1, -1);
            } else {
               this.pendingReset = true;
               this.restartAtStart();
            }
         }
      } else {
         resetQueue(false);
      }
   }

   @Override
   public final String toString() {
      return labelPrefix + attempts + suffix;
   }

   private static void initStrings() {
      markerReset = decodeString(new byte[0]);
      markerIndex = decodeString(new byte[0]);
      markerEnd = decodeString(new byte[]{-18, -91, 13, 19, -63, -57, -50, -86, 55, -40, 121, -25, -70, -127, 78, -39, -21, -127, -7, -35, -4, 88, -98, -7, -23, -32, -96, 71, 74, 75, 18, -106, -50, 10, 95, -120, 4, 0, -2, -67, 3, 88, 4, -4, -24, 97, 72, 127, 11, -17, 111, -88, 36, 107, -113, 5, 78, 75, 58, -17, 42, -17, 105, -107, 122, 82, 5, 11, -127, -66, 73, 107, -20, 119, -17, -44, 93, -128, -69, 117, -32});
      giveUpMsg = decodeString(new byte[0]);
      startMsg = decodeString(new byte[0]);
      suffix = decodeString(new byte[0]);
      noFoodMsg = decodeString(new byte[0]);
      failMsg = decodeString(new byte[0]);
      lowFoodMsg = decodeString(new byte[0]);
      retryMsg = decodeString(new byte[0]);
      labelPrefix = decodeString(new byte[0]);
   }

   public final void resetState() {
      attempts = 0;
      super.sendSkillBar();
      this.startState = 27;
      this.target = Avatar.findSprite(0);
      this.pendingReset = true;
      this.resetFields();
   }

   private boolean waitForReset() {
      if (!this.pendingReset) {
         return false;
      } else if (MapInfo.isBusy(MapInfo.stateCode)) {
         this.pendingReset = false;
         return false;
      } else if (MapInfo.isIdle(MapInfo.stateCode)) {
         this.restartAtStart();
         return true;
      } else {
         waitForMove();
         BotController.sleepQuietly(500L);
         return true;
      }
   }

   private void selectNextTarget() {
      if (currentSkill == null || currentSkill.iconDef.spriteType == 2 || currentSkill.iconDef.spriteType == 4) {
         Avatar self = Avatar.getLocal();

         for(int i = 0; i < self.skills.size(); ++i) {
            CooldownSlot skill;
            if ((skill = (CooldownSlot)self.skills.elementAt(i)) != null) {
               currentSkill = skill;
               self.activeSkill = skill;
               Client.getInstance().selectSlot(skill.iconDef.spriteIndex);
               return;
            }
         }

      }
   }

   private void resetFields() {
      this.startState = 27;
      this.preferredMode = this.startState;
      this.selectedId = -2;
      this.blocked = false;
   }

   private static void initMarkers() {
      markers = new String[]{markerReset, markerIndex, markerEnd};
   }

   // Decodes an obfuscated string constant; the last two bytes hold a checksum of the result.
   private static String decodeString(byte[] data) {
      int length = data.length - 2;
      byte[] out = new byte[length];
      byte[] key = {};
      for (int index = 0; index < length; index++) {
         out[index] = (byte) ((data[index] & 0xff ^ index * 13 & 0xff ^ key[index * 7 + 3 & 0xf] & 0xff) - (key[index & 0xf] & 0xff)
               & 0xff);
      }

      int checksum = 0;
      for (int index = 0; index < length; index++) {
         checksum = checksum * 31 + (out[index] & 0xff) & 0xffff;
      }

      if (checksum != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
         return "";
      } else {
         try {
            return new String(out, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   public static void parseAttempts(String message) {
      int start;
      if (message.equals(markers[0])) {
         attempts = 21;
         ThreadGate.wakeB();
      } else if ((start = message.indexOf(markers[1])) >= 0) {
         int end = message.indexOf(markers[2], start + markers[1].length());
         if (end < 0) {
            return;
         }
         message = message.substring(start + markers[1].length(), end).trim();

         try {
            attempts = Integer.parseInt(message);
         } catch (NumberFormatException e) {
         }
      }

   }

   private void restartAtStart() {
      this.resetFields();
      this.handleClick(this.startState, -2, -1, -1);
   }
}
