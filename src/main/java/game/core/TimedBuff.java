/*
 * An on-screen status entry with an icon id, a label and an end time. draw paints an icon followed
 * by the label or a countdown, or plain text when kind is -1. update marks a countdown entry
 * finished once its time has passed. Icons come from the shared ImageCache2 map, are loaded from
 * RMS, and when absent are requested from the server through ServerPacketSender, with a repeat
 * request at most once a minute. update finishes only mode 1 entries.
 */
package game.core;

public final class TimedBuff {
   private static String timeSeparator;
   public boolean finished = false;
   private byte mode;
   /**
    * For mode 1 this is a deadline in milliseconds: time 30 at instant T gives T+30000.
    */
   long endTime;
   public short iconId;
   public String label;
   public short kind;

   public TimedBuff(short iconId, short kind, long time, String label, byte mode) {
      this.endTime = System.currentTimeMillis() + time * 1000L;
      this.label = label;
      this.iconId = iconId;
      this.kind = kind;
      this.mode = mode;
      // mode 0 takes the given time as it is
      if(this.mode == 0) {
         this.endTime = time;
      }

   }

   /**
    * Example: 3725 gives secs 5, minutes 62%60 = 2 and hours 1, so "1:2"; 125 gives "2:5"; 45
    * gives "45". There is no zero padding, and seconds are dropped once there are hours.
    */
   private static String formatTime(int seconds) {
      int secs = seconds % 60;
      int minutes = (seconds /= 60) % 60;
      int hours = seconds / 60;
      if(hours > 0) {
         return hours + ":" + minutes;
      } else if(minutes > 0) {
         return minutes + ":" + secs;
      } else {
         return secs < 0?"0:" + secs:String.valueOf(secs);
      }
   }

   public final void draw(Graphics2 painter, int x, int y) {
      if(this.kind != -1) {
         // The cache key is the decimal text of iconId, and the same key is used for the RMS
         // record.
         ImageEntry entry = (ImageEntry)ImageCache2.entries.get(String.valueOf(this.iconId));
         if(entry == null) {
            entry = new ImageEntry();
            // The entry is stored before the load, so a failed load leaves an entry without an
            // image, which the branch below retries. Stamping lastUsed on failure starts the
            // one-minute wait.
            ImageCache2.entries.put(String.valueOf(this.iconId), entry);
            entry.image = ImageDecoder.createImage(RMS.readBytes(String.valueOf(this.iconId)));
            if(entry.image == null) {
               entry.lastUsed = System.currentTimeMillis();
               ServerPacketSender.getInstance().sendIntA(this.iconId);
            }
         } else if(entry.image == null && System.currentTimeMillis() - entry.lastUsed > 60000L) {
            // ask for the icon again at most once a minute
            entry.lastUsed = System.currentTimeMillis();
            ServerPacketSender.getInstance().sendIntA(this.iconId);
         }

         // While no image is present, this entry draws nothing.
         if(entry != null && entry.image != null) {
            int textWidth;
            if(this.mode == 0) {
               textWidth = BitmapFont.fontG2.measureWidth(this.label + timeSeparator);
               // The icon's left edge sits at x minus the text width minus twice the raw image
               // width, and the text starts right after the scaled icon. The text is drawn in
               // fontG2 one pixel down and right, then in fontI at the base position over it.
               painter.drawImage(entry.image, x - textWidth - (entry.image.getWidth() << 1), y + Graphics2.getScaledHeight(entry.image) / 4, 0);
               BitmapFont.fontG2.drawString(painter, this.label, x - textWidth - (entry.image.getWidth() << 1) + 1 + Graphics2.getScaledWidth(entry.image), y + 1 + Graphics2.getScaledHeight(entry.image) / 4, 0);
               BitmapFont.fontI.drawString(painter, this.label, x - textWidth - (entry.image.getWidth() << 1) + Graphics2.getScaledWidth(entry.image), y + Graphics2.getScaledHeight(entry.image) / 4, 0);
            } else if(this.mode == 1) {
               // Remaining whole seconds; integer division truncates toward zero.
               int remaining = (int)((this.endTime - System.currentTimeMillis()) / 1000L);
               textWidth = BitmapFont.fontG2.measureWidth(formatTime(remaining) + ":");
               painter.drawImage(entry.image, x - textWidth - (entry.image.getWidth() << 1), y + Graphics2.getScaledHeight(entry.image) / 4, 0);
               BitmapFont.fontG2.drawString(painter, timeSeparator + formatTime(remaining), x - textWidth - (entry.image.getWidth() << 1) + 1 + Graphics2.getScaledWidth(entry.image), y + 1 + Graphics2.getScaledHeight(entry.image) / 4, 0);
               BitmapFont.fontI.drawString(painter, timeSeparator + formatTime(remaining), x - textWidth - (entry.image.getWidth() << 1) + Graphics2.getScaledWidth(entry.image), y + Graphics2.getScaledHeight(entry.image) / 4, 0);
            }

            return;
         }
      } else {
         String time;
         if(this.mode == 1) {
            int remaining;
            // Without an icon, a countdown is drawn only while at least one second remains; after
            // that the entry draws nothing.
            if((remaining = (int)((this.endTime - System.currentTimeMillis()) / 1000L)) > 0) {
               time = formatTime(remaining);
               BitmapFont.fontG2.drawString(painter, this.label + timeSeparator + time, x - 5, y + 1, 1);
               BitmapFont.fontI.drawString(painter, this.label + timeSeparator + time, x - 4, y, 1);
               return;
            }
         } else {
            BitmapFont.fontG2.drawString(painter, this.label, x + 1, y + 1, 1);
            BitmapFont.fontI.drawString(painter, this.label, x, y, 1);
         }
      }

   }

   public final void update() {
      // Once the end time has been reached, finished is set and nothing here clears it.
      if(this.mode == 1 && System.currentTimeMillis() - this.endTime >= 0L) {
         this.finished = true;
      }

   }

   private static void initStrings() {
      timeSeparator = decodeString(new byte[]{});
   }

   // the last two bytes hold a checksum of the decoded text
   private static String decodeString(byte[] data) {
      // Same decoding and checksum rule as GameLauncher.decodeString: input shorter than two bytes
      // yields "", and so does a checksum mismatch.
      if (data.length < 2) return "";
      int length = data.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = {};
      if (key.length == 0) return "";
      for(int index = 0; index < length; ++index) {
         decoded[index] = (byte)((data[index] & 255 ^ index * 13 & 255 ^ key[index * 7 + 3 & 15] & 255) - (key[index & 15] & 255) & 255);
      }

      int checksum = 0;
      for(int index = 0; index < length; ++index) {
         checksum = checksum * 31 + (decoded[index] & 255) & '\uffff';
      }

      if(checksum != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
         return "";
      }

      try {
         return new String(decoded, 0, length, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   static {
      initStrings();
   }
}
