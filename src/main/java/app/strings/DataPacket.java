/*
 * Wraps a typed message either as an outgoing byte buffer or as incoming bytes read through a data
 * stream. The one-byte constructor sets up writing: callers write through getOutput, then take the
 * bytes with toByteArray. The two-argument constructor sets up reading through getInput and also
 * passes the type and bytes to AutoPlayer.sendRawPacket. closeStreams closes whichever of the two
 * streams exists.
 */
package app.strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DataPacket {
   private ByteArrayOutputStream outBuffer = null;
   private DataInputStream input;
   private DataOutputStream output = null;
   public byte type;
   private ByteArrayInputStream inBuffer = null;

   public DataPacket(byte type) {
      this.type = type;
      this.outBuffer = new ByteArrayOutputStream();
      this.output = new DataOutputStream(this.outBuffer);
   }

   /**
    * Leaves all streams null, so getInput and getOutput return null and toByteArray would throw.
    */
   public DataPacket() {
      this.input = null;
   }

   public DataPacket(byte type, byte[] data) {
      this.input = null;
      this.type = type;
      this.inBuffer = new ByteArrayInputStream(data);
      this.input = new DataInputStream(this.inBuffer);
      AutoPlayer.sendRawPacket(type, data);
   }

   public final DataOutputStream getOutput() {
      return this.output;
   }

   public final void closeStreams() {
      try {
         if (this.input != null) {
            this.input.close();
         }

         if (this.output == null) {
            return;
         }

         this.output.close();
      } catch (IOException e) {
      }

   }

   public final DataInputStream getInput() {
      return this.input;
   }

   /**
    * Needs a packet built with the one-byte constructor; on other packets outBuffer is null.
    */
   public final byte[] toByteArray() {
      return this.outBuffer.toByteArray();
   }
}
