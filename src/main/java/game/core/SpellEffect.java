/*
 * Plays a server-supplied animation for an effect id as an actor in allActors. Each update looks
 * up the id's frame data in pageCache and its image in imageSets. Whichever is missing is
 * requested from the server with a timed retry, and frames advance only once both are present.
 * cacheSlot and storeImageSet take in the replies, and the purge methods drop cache entries by
 * age.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class SpellEffect extends Actor {
	private boolean infinite;
   /**
    * The entry of {@link #pageCache} for this effect's {@link #id}.
    */
   private CacheEntry slot;
   private short id;
   private int frameIndex;
   private long expireAt;
   private int direction;
   /**
    * Frame data keyed by the id as a decimal string; an entry without tileIndices is a placeholder
    * awaiting the server's reply.
    */
   private static Hashtable pageCache;
   
   private static Hashtable imageSets;
   private static String slotPrefix;
   
   private ImageEntry imageSet;
   private int baseX;
   private int baseY;
   private byte loops = 0;

   static {
      initStrings();
	   imageSets = new Hashtable();
      pageCache = new Hashtable();
   }

   public SpellEffect() {
      this.expireAt = 0L;
   }

   private static String decodeString(byte[] encoded) {
		if (encoded.length < 2) return "";
		int len = encoded.length - 2;
		byte[] out = new byte[len];
		byte[] key = new byte[]{};
		if (key.length == 0) return "";

		for (int k = 0; k < len; k++) {
			out[k] = (byte) (((encoded[k] & 0xFF)
					^ ((k * 13) & 0xFF) ^ key[(k * 7 + 3) & 0x0F] & 0xFF) - (key[k & 0x0F] & 0xFF));
		}
		final int size = out.length;
		int hash = 0;

		for (int i = 0; i < size; i++) {
			hash = (hash * 31 + (out[i] & 0xFF)) & 0xFFFF;
		}
		final long storedHash = ((encoded[len] & 0xFF) << 8)
				| (encoded[len + 1] & 0xFF);
		// the last two bytes hold a checksum of the decoded text
		if (hash != storedHash)
			return "";
		try {
			return new String(out, 0, len, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

   public static void purgeStaleSlots() {
      try {
         Enumeration keys = pageCache.keys();

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            CacheEntry entry = (CacheEntry)pageCache.get(key);
            // Entries are dropped 600000 ms (ten minutes) after loadedAt, whether or not they are
            // in use. An effect still playing then recreates a placeholder and requests the data
            // again on its next update.
            if (System.currentTimeMillis() - entry.loadedAt > 600000L) {
               pageCache.remove(key);
            }
         }
      } catch (Exception e) {
      }

   }

   private static void initStrings() {
      byte[] encoded = new byte[]{};

      slotPrefix = decodeString(encoded);
   }

   /**
    * Loops below zero play forever. A positive seconds value sets a lifetime that overrides loops:
    * seconds 5 gives expireAt as now plus 5000 ms. A value of 0 or less stores -1, meaning no
    * lifetime.
    */
   public static void spawn(short id, int x, int y, byte loops, short seconds, int direction) {
      SpellEffect effect;
      (effect = new SpellEffect()).id = id;
      effect.baseX = x;
      effect.baseY = y;
      effect.loops = loops;
      if (effect.loops < 0) {
         effect.infinite = true;
      } else {
         effect.infinite = false;
      }

      if (seconds > 0) {
         effect.expireAt = System.currentTimeMillis() + (long)(seconds * 1000);
      } else {
         effect.expireAt = -1L;
      }

      effect.direction = direction;
      allActors.addElement(effect);
   }

   private CacheEntry currentSlot() {
      return this.slot;
   }

   public static void cacheSlot(short id, byte[] data) {
      CacheEntry entry;
      // Only a missing entry or a placeholder without tileIndices is replaced. A parse failure
      // leaves the placeholder in place, so update keeps re-requesting.
      if ((entry = (CacheEntry)pageCache.get(String.valueOf(id))) == null || entry.tileIndices == null) {
         entry = new CacheEntry();
         CacheEntry parsed = parseSlot(id, data);
         if (parsed != null) {
            pageCache.put(String.valueOf(id), parsed);
         }
      }

   }

   public final void draw(Graphics2 painter) {
      if (this.imageSet != null && this.imageSet.image != null && this.currentSlot().tileIndices != null) {
         // tileIndices maps the frame number to a layer. Each part of that layer gives an offset
         // and a cell index, and the cell's four values are the source rectangle in the order they
         // were read.
         SpriteData sprite = this.currentSlot().layers[this.currentSlot().tileIndices[this.frameIndex]];

         for(int i = 0; i < sprite.xCoords.length; ++i) {
            Bounds cell = this.currentSlot().cells[sprite.data[i]];
            // A positive direction draws parts at baseX plus their offset. Otherwise the offsets
            // are subtracted and transform 2 with anchor 24 is used, laying the parts out to the
            // left of baseX.
            if (this.direction > 0) {
               painter.drawRegion(this.imageSet.image, cell.height, cell.x, cell.y, cell.width, 0, this.baseX + sprite.xCoords[i], this.baseY + sprite.yCoords[i] - 1, 20);
            } else {
               painter.drawRegion(this.imageSet.image, cell.height, cell.x, cell.y, cell.width, 2, this.baseX - sprite.xCoords[i], this.baseY + sprite.yCoords[i] - 1, 24);
            }
         }

      }
   }

   public final void update() {
      try {
         // The slot is fetched on every update, so a reply stored by cacheSlot reaches every
         // effect with this id on its next update.
         this.slot = (CacheEntry)pageCache.get(String.valueOf(this.id));
         if (this.slot == null) {
            this.slot = new CacheEntry();
            pageCache.put(String.valueOf(this.id), this.slot);
            this.currentSlot().lastUsed = System.currentTimeMillis();
            ServerPacketSender.getInstance().sendByteShortC((byte)1, this.id);
         } else if (this.currentSlot().tileIndices == null && System.currentTimeMillis() - this.currentSlot().lastUsed > 3000L) {
            this.currentSlot().lastUsed = System.currentTimeMillis();
            ServerPacketSender.getInstance().sendByteShortC((byte)1, this.id);
         }

         if (this.currentSlot().tileIndices != null) {
            this.imageSet = (ImageEntry)imageSets.get(String.valueOf(this.id));
            if (this.imageSet == null) {
               this.imageSet = new ImageEntry();
               imageSets.put(String.valueOf(this.id), this.imageSet);
               // The image is first looked for in RMS under slotPrefix plus the id. Only if that
               // fails to decode is a type 0 request sent, and it is repeated at most every 6000
               // ms.
               byte[] imageData = RMS.readBytes(slotPrefix + this.id);
               this.imageSet.image = ImageDecoder.decode(imageData);
               if (this.imageSet.image == null) {
                  this.imageSet.lastUsed = System.currentTimeMillis();
                  ServerPacketSender.getInstance().sendByteShortC((byte)0, this.id);
               }
            } else if (this.imageSet.image == null && System.currentTimeMillis() - this.imageSet.lastUsed > 6000L) {
               this.imageSet.lastUsed = System.currentTimeMillis();
               ServerPacketSender.getInstance().sendByteShortC((byte)0, this.id);
            }
         }

         if (this.imageSet == null || this.imageSet.image == null || this.currentSlot().tileIndices == null) {
            return;
         }

         // The counter moves before the end check, so reaching tileIndices.length ends a pass.
         // With no lifetime and loops 2, the first pass leaves 1 and restarts, and the second
         // leaves 0 and removes the effect; loops 0 plays once.
         ++this.frameIndex;
         if (this.frameIndex >= this.currentSlot().tileIndices.length) {
            if (this.expireAt != -1L) {
               if (this.expireAt - System.currentTimeMillis() <= 0L) {
                  allActors.removeElement(this);
               } else {
                  this.frameIndex = 0;
               }
            } else if (!this.infinite) {
               --this.loops;
               if (this.loops <= 0) {
                  allActors.removeElement(this);
               } else {
                  this.frameIndex = 0;
               }
            } else {
               this.frameIndex = 0;
            }
         }
         // Refreshing createdAt on each played frame stops purgeStaleImageSets, which drops images
         // idle for 60000 ms, from removing an image in use.
         this.imageSet.createdAt = System.currentTimeMillis();
      } catch (Exception e) {
         return;
      }
   }

   public static void purgeStaleImageSets() {
      try {
         Enumeration keys = imageSets.keys();

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            ImageEntry entry = (ImageEntry)imageSets.get(key);
            if (System.currentTimeMillis() - entry.createdAt > 60000L) {
               imageSets.remove(key);
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * The layout is: a byte cell count, then per cell one skipped byte and four unsigned bytes.
    * Next comes a short layer count, then per layer a byte part count and, per part, a short x, a
    * short y and a byte cell index. It ends with a short frame count and that many short layer
    * indices. Truncated data or a negative count throws and gives null.
    */
   private static CacheEntry parseSlot(short id, byte[] data) {
      try {
         CacheEntry entry = new CacheEntry();
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(byteStream);
         entry.cells = new Bounds[input.readByte()];

         int i;
         for(i = 0; i < entry.cells.length; ++i) {
            entry.cells[i] = new Bounds();
            // unused byte per cell
            input.readByte();
            entry.cells[i].height = input.readUnsignedByte();
            entry.cells[i].x = input.readUnsignedByte();
            entry.cells[i].y = input.readUnsignedByte();
            entry.cells[i].width = input.readUnsignedByte();
         }

         entry.layers = new SpriteData[input.readShort()];

         for(i = 0; i < entry.layers.length; ++i) {
            entry.layers[i] = new SpriteData();
            byte count = input.readByte();
            entry.layers[i].xCoords = new short[count];
            entry.layers[i].yCoords = new short[count];
            entry.layers[i].data = new byte[count];

            for(int j = 0; j < count; ++j) {
               entry.layers[i].xCoords[j] = input.readShort();
               entry.layers[i].yCoords[j] = input.readShort();
               entry.layers[i].data[j] = input.readByte();
            }
         }

         short frameCount = input.readShort();
         entry.tileIndices = new short[frameCount];
         i = 0;

         while(true) {
            if (i < frameCount) {
               entry.tileIndices[i] = input.readShort();
               ++i;
               continue;
            }

            return entry;
         }
      } catch (Exception e) {
         return null;
      }
   }

   public static void storeImageSet(short id, byte[] data) {
      ImageEntry entry;
      if ((entry = (ImageEntry)imageSets.get(String.valueOf(id))) == null) {
         entry = new ImageEntry();
         imageSets.put(String.valueOf(id), entry);
      }

      entry.image = ImageDecoder.decode(data);
      // When GameMidlet.version is 1, the image is kept only in memory. Otherwise the raw bytes
      // are also saved to RMS, where update looks first.
      if (GameMidlet.version != 1) {
         RMS.writeBytes(slotPrefix.concat(String.valueOf(id)), data);
      }
   }
}
