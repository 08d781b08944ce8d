package unnamed;

public final class ReconnectTask extends AutoBot {
   private static String label;
   private long firstPhaseStart;
   private long lastMoveMillis;
   private long lastRetryMillis = 0L;
   private long secondPhaseStart;
   private long lastSendMillis;
   private static boolean started = false;
   private static boolean finishing = false;

   @Override
   public final String toString() {
      return label;
   }

   static {
      initLabel();
   }

   @Override
   protected final void tick() {
      if (this.isCurrentBlocked()) {
         if (MapInfo.stateCode != 111) {
            resetQueue(true);
            return;
         }
      } else {
         if (!started && !finishing) {
            if (MapInfo.stateCode == 110) {
               started = true;
               finishing = false;
               this.firstPhaseStart = System.currentTimeMillis();
               return;
            }

            if (MapInfo.stateCode == SettingsForm3.lineWidth && MapInfo.stateExtra == SettingsForm3.lineHeight) {
               Avatar leader;
               if ((leader = EffectTypes.findPlayer(0)) != null && Avatar.getLocal().tileX == leader.tileX && Avatar.getLocal().tileY == leader.tileY) {
                  for(int i = 0; i < EffectTypes.playerList.size(); ++i) {
                     Avatar player;
                     if (SettingsForm3.text.equals((player = (Avatar)EffectTypes.playerList.elementAt(i)).name) && System.currentTimeMillis() - this.lastSendMillis >= 5000L) {
                        Client.getInstance().sendCommand((short)2, SettingsForm3.text);
                        MainCanvas.clearKeyState();
                        this.lastSendMillis = System.currentTimeMillis();
                        break;
                     }
                  }

                  return;
               }

               if (leader != null) {
                  Avatar.teleportTo(leader.tileX, leader.tileY);
               }

               BotController.sleepQuietly(1000L);
               return;
            }

            if (MapInfo.stateCode == 111 || MapInfo.stateCode == 129 || MapInfo.stateCode == 149) {
               BotController.sleepQuietly(1000L);
               waitForMove();
               return;
            }

            this.handleClick(SettingsForm3.lineWidth, SettingsForm3.lineHeight, -1, -1);
            return;
         }

         if (started && !finishing) {
            if (MapInfo.stateCode == 111) {
               started = true;
               finishing = true;
               this.secondPhaseStart = System.currentTimeMillis();
               return;
            }

            if (MapInfo.stateCode == 110) {
               Avatar leader;
               if ((leader = EffectTypes.findPlayer(0)) != null && Avatar.getLocal().tileX == leader.tileX && Avatar.getLocal().tileY == leader.tileY) {
                  if (System.currentTimeMillis() - this.lastRetryMillis >= 3000L) {
                     Client.getInstance().sendCommand((short)3, String.valueOf(SettingsForm3.intervalValue));
                     MainCanvas.clearKeyState();
                     BotController.sleepQuietly(3000L);
                     this.lastRetryMillis = System.currentTimeMillis();
                  }

                  return;
               }

               if (leader != null) {
                  Avatar.teleportTo(leader.tileX, leader.tileY);
               }

               BotController.sleepQuietly(1000L);
               this.lastRetryMillis = System.currentTimeMillis();
               return;
            }

            // give up the first phase after 30 seconds
            if (System.currentTimeMillis() - this.firstPhaseStart > 30000L) {
               started = false;
               finishing = false;
               return;
            }
         } else {
            if (!started || !finishing) {
               return;
            }

            if (MapInfo.stateCode != 111) {
               finishing = started = false;
               this.secondPhaseStart = System.currentTimeMillis();
               BotController.sleepQuietly(2000L);
               return;
            }

            if (System.currentTimeMillis() - this.secondPhaseStart >= 59000L) {
               Avatar target = null;

               int index;
               Avatar player;
               for(index = 0; index < EffectTypes.playerList.size(); ++index) {
                  if ((player = (Avatar)EffectTypes.playerList.elementAt(index)).name.equals(SettingsForm3.text)) {
                     target = player;
                     break;
                  }
               }

               if (target == null) {
                  if (System.currentTimeMillis() - this.secondPhaseStart > 300000L) {
                     finishing = started = false;
                     this.secondPhaseStart = System.currentTimeMillis();
                     BotController.sleepQuietly(2000L);
                  }

                  return;
               }

               if (currentSkill != null && target.health > 0) {
                  CooldownSlot skill = currentSkill;
                  Avatar self = Avatar.getLocal();
                  if (skill.iconDef.spriteType == 2) {
                     Client.getInstance().selectSlot(skill.iconDef.spriteIndex);
                     Client.getInstance().commit();
                  } else {
                     if ((skill.iconDef.spriteType == 1 || skill.iconDef.spriteType == 3)
                           && (MathUtil.abs(self.tileX - target.tileX) > skill.baseLimitH + 30 || MathUtil.abs(self.tileY - target.tileY) > skill.baseLimitV + 30)
                           && System.currentTimeMillis() - this.lastMoveMillis > 1500L) {
                        moveToward(target, 50L);
                        this.lastMoveMillis = System.currentTimeMillis();
                     }

                     selectedObjects.removeAllElements();
                     selectedPlayers.removeAllElements();
                     selectedPlayers.addElement(target);
                     Client.getInstance().selectSlot(skill.iconDef.spriteIndex);
                     Client.getInstance().sendSelection(selectedObjects, selectedPlayers, 2);
                  }

                  if (System.currentTimeMillis() - skill.startTime >= skill.durationMs + 50L) {
                     skill.startTime = System.currentTimeMillis();
                     skill.flashing = true;
                     if (!Logger2.debugMode) {
                        self.applyEffect(EffectTypes.effectIcons[skill.iconDef.spriteIndex], 0);
                     }
                  }

                  lastActionTime = System.currentTimeMillis();
               }

               return;
            }
         }
      }

   }

   @Override
   public final void sendSkillBar() {
      super.sendSkillBar();
      finishing = started = false;
   }

   private static void initLabel() {
      label = decodeString(new byte[0]);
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
}
