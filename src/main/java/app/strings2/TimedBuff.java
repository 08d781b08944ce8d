/*
 * Represents a status effect shown as a name, an icon or a countdown. Mode 0 keeps the given time
 * as a plain value and never expires through update; mode 1 turns it into an end moment that many
 * seconds from now, draws the time left and is marked expired once that moment passes. Kind -1
 * draws text only; other kinds draw an icon found in TileCache.imageCache or the record store, or
 * else requested from the server.
 */
package app.strings2;

public final class TimedBuff {
   private static String separator;
   public boolean expired;
   public String name;
   public short iconId;
   public short kind;
   private byte mode;
   /**
    * Milliseconds since the epoch in mode 1; the raw constructor value in mode 0.
    */
   long endTime;

   public TimedBuff(short iconId, short kind, long time, String name, byte mode) {
      // Example: time 90 in mode 1 ends 90,000 ms after construction.
      this.endTime = System.currentTimeMillis() + time * 1000L;
      this.name = name;
      this.iconId = iconId;
      this.kind = kind;
      this.mode = mode;
      if (this.mode == 0) {
         this.endTime = time;
      }

   }

   /**
    * Minutes and seconds are not zero-padded, and seconds are dropped once an hour is reached:
    * 3725 gives "1:2", 125 gives "2:5", 45 gives "45", and -5 gives "0:-5".
    */
   private static String formatTime(int totalSeconds) {
      int seconds = totalSeconds % 60;
      int totalMinutes = totalSeconds / 60;
      int minutes = totalMinutes % 60;
      int hours = totalMinutes / 60;
      if (hours > 0) {
         return hours + ":" + minutes;
      } else if (minutes > 0) {
         return minutes + ":" + seconds;
      } else {
         return seconds < 0 ? "0:" + seconds : String.valueOf(seconds);
      }
   }

   public final void draw(ScaledGraphics g, int x, int y) {
      ImageCacheEntry entry;
      int remaining;
      int textWidth;
      if (this.kind == -1) {
         if (this.mode != 1) {
            // The Medium pass one pixel down and right, then the Light pass, give the text a
            // shadow.
            BitmapFont.Medium.drawText(g, this.name, x + 1, y + 1, 1);
            BitmapFont.Light.drawText(g, this.name, x, y, 1);
         } else {
            remaining = (int)((this.endTime - System.currentTimeMillis()) / 1000L);
            // A finished countdown draws nothing.
            if (remaining > 0) {
               BitmapFont.Medium.drawText(g, this.name + separator + formatTime(remaining), x - 5, y + 1, 1);
               BitmapFont.Light.drawText(g, this.name + separator + formatTime(remaining), x - 4, y, 1);
            }
         }
         return;
      } else {
         entry = (ImageCacheEntry)TileCache.imageCache.get(String.valueOf(this.iconId));
         // The entry is cached before decoding, so a missing image leaves an empty entry that the
         // retry branch below handles instead of reading the record store again.
         if (entry == null) {
            entry = new ImageCacheEntry();
            TileCache.imageCache.put(String.valueOf(this.iconId), entry);
            entry.image = Assets.decodeImage(RMS.readRecord(String.valueOf(this.iconId)));
            if (entry.image == null) {
               // loadTime marks when the icon was last requested.
               entry.loadTime = System.currentTimeMillis();
               PacketSender.getInstance().sendIntA(this.iconId);
            }
         } else if (entry.image == null && System.currentTimeMillis() - entry.loadTime > 60000L) {
            // retry the icon request at most once a minute
            entry.loadTime = System.currentTimeMillis();
            PacketSender.getInstance().sendIntA(this.iconId);
         }
      }

      if (entry != null && entry.image != null) {
         if (this.mode == 0) {
            textWidth = BitmapFont.Medium.measureWidth(this.name + separator);
            // The icon starts left of x by the text width plus twice the unscaled image width;
            // text follows one scaled icon width to its right, a quarter icon height down, with
            // the same shadow offset.
            g.drawImage(entry.image, x - textWidth - (entry.image.getWidth() << 1), y + ScaledGraphics.getScaledHeight(entry.image) / 4, 0);
            BitmapFont.Medium.drawText(g, this.name, x - textWidth - (entry.image.getWidth() << 1) + 1 + ScaledGraphics.getScaledWidth(entry.image), y + 1 + ScaledGraphics.getScaledHeight(entry.image) / 4, 0);
            BitmapFont.Light.drawText(g, this.name, x - textWidth - (entry.image.getWidth() << 1) + ScaledGraphics.getScaledWidth(entry.image), y + ScaledGraphics.getScaledHeight(entry.image) / 4, 0);
         } else if (this.mode == 1) {
            remaining = (int)((this.endTime - System.currentTimeMillis()) / 1000L);
            // The width measures the time text plus a colon, while the separator is what gets
            // drawn before the time.
            textWidth = BitmapFont.Medium.measureWidth(formatTime(remaining) + ":");
            g.drawImage(entry.image, x - textWidth - (entry.image.getWidth() << 1), y + ScaledGraphics.getScaledHeight(entry.image) / 4, 0);
            BitmapFont.Medium.drawText(g, separator + formatTime(remaining), x - textWidth - (entry.image.getWidth() << 1) + 1 + ScaledGraphics.getScaledWidth(entry.image), y + 1 + ScaledGraphics.getScaledHeight(entry.image) / 4, 0);
            BitmapFont.Light.drawText(g, separator + formatTime(remaining), x - textWidth - (entry.image.getWidth() << 1) + ScaledGraphics.getScaledWidth(entry.image), y + ScaledGraphics.getScaledHeight(entry.image) / 4, 0);
         }
      }

   }

   public final void update() {
      // Only mode 1 can expire; the test holds from the exact end millisecond on.
      if (this.mode == 1 && System.currentTimeMillis() - this.endTime >= 0L) {
         this.expired = true;
      }

   }

   static {
      // Runs at class load so separator is set before any draw.
      initStrings();
   }

   private static void initStrings() {
      separator = decodeString(new byte[]{});
   }

   // Decodes an obfuscated string; the last two bytes hold a checksum, "" is returned when it does not match.
   private static String decodeString(byte[] encoded) {
      int length = encoded.length - 2;
      byte[] decoded = new byte[length];
      byte[] key = new byte[]{};

      int index;
      for(index = 0; index < length; ++index) {
         decoded[index] = (byte)((encoded[index] & 255) ^ (index * 13 & 255) ^ key[index * 7 + 3 & 15] & 255);
         decoded[index] = (byte)(decoded[index] - (key[index & 15] & 255) & 255);
      }

      int checksum = 0;

      // The checksum is a 16-bit rolling hash by 31 over the decoded bytes, matched against the
      // last two input bytes read high byte first.
      for(int i = 0; i < length; ++i) {
         checksum = checksum * 31 + (decoded[i] & 255) & '\uffff';
      }

      if (checksum != ((encoded[length] & 255) << 8 | encoded[length + 1] & 255)) {
         return "";
      } else {
         try {
            return new String(decoded, 0, length, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }
}
