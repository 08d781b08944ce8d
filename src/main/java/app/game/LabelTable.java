package app.game;

/**
 * Table of three obfuscated labels; callers receive a copy.
 */
public final class LabelTable {

   private static final String[] labels;

   private static String labelText;

   static {
      initLabelText();
      labels = new String[]{labelText, labelText, labelText};
   }

   private static String decodeText(byte[] data) {
      int len = data.length - 2;
      byte[] result = new byte[len];
      byte[] key = new byte[]{-30, -17, -48, 87, 61, -50, -60, -66, -47, 51, -35, -17, 6, 114, 36, 0};
      for(int i = 0; i < len; ++i) {
         int b = data[i] & 255;
         b ^= i * 13 & 255;
         b ^= key[i * 7 + 3 & 15] & 255;
         b -= key[i & 15] & 255;
         result[i] = (byte)b;
      }
      int checksum = 0;
      for(int i = 0; i < len; ++i) {
         checksum = checksum * 31 + (result[i] & 255) & '\uffff';
      }
      int expected = (data[len] & 255) << 8 | data[len + 1] & 255;
      if(checksum != expected) {
         return "";
      } else {
         try {
            return new String(result, 0, len, "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   private static void initLabelText() {
      labelText = decodeText(new byte[]{});
   }

   public static String[] copyLabels() {
      String[] copy = new String[labels.length];
      System.arraycopy(labels, 0, copy, 0, labels.length);
      return copy;
   }
}
