/*
 * Builds a fixed three-entry label array once, when the class loads, and hands out copies of it.
 * The static initializer first runs initStrings, which decodes a byte payload into the shared
 * label field, and only then fills each slot of LABELS with that value, so the order of those two
 * steps matters.
 */
package game.core;

/**
 * Table of decoded labels.
 */
public final class LabelTable {
   private static final String[] LABELS;

   private static String label;

   static {
      initStrings();
      LABELS = new String[] { label, label, label };
   }

   /**
    * Reverses the byte encoding. The last two bytes hold a big-endian 16-bit checksum. Each
    * remaining byte is XORed with (i*13)&0xFF and key[(i*7+3)&15], then key[i&15] is subtracted
    * mod 256. A payload shorter than two bytes, a checksum mismatch or a decoding failure gives an
    * empty string.
    */
   private static String decodeLabel(byte[] data) {
      if (data.length < 2) return "";

      int dataLen = data.length - 2;
      byte[] decoded = new byte[dataLen];
      byte[] key = new byte[16];
      for (int i = 0; i < dataLen; i++) {
         decoded[i] = (byte) ((data[i] & 0xFF) ^ ((i * 13) & 0xFF) ^ (key[(i * 7 + 3) & 0xF] & 0xFF));
         decoded[i] = (byte) (((decoded[i] & 0xFF) - (key[i & 0xF] & 0xFF)) & 0xFF);
      }

      int checksum = 0;
      for (int i = 0; i < dataLen; i++) {
         // Rolling hash kept to 16 bits; for decoded bytes 1 then 2 it runs 0*31+1=1, then
         // 1*31+2=33.
         checksum = (checksum * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
      }

      int expected = ((data[dataLen] & 0xFF) << 8) | (data[dataLen + 1] & 0xFF);
      if (checksum != expected) {

         return "";
      }

      try {
         return new String(decoded, 0, dataLen, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   private static void initStrings() {
      label = decodeLabel(new byte[] { });
   }

   /**
    * Each call returns a new array, so a caller writing into it leaves LABELS untouched.
    */
   public static String[] copyLabels() {
      String[] labels = new String[LABELS.length];
      System.arraycopy(LABELS, 0, labels, 0, LABELS.length);
      return labels;
   }
}
