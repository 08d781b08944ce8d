/*
 * Wraps a typed packet either for writing, through an in-memory DataOutputStream whose bytes
 * getBytes returns, or for reading, through a DataInputStream over given bytes. The reading
 * constructor also hands the type and bytes to GameLoop.sendPacket as soon as it is built.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketStream {
   public byte type;
   private ByteArrayOutputStream outBuffer;
   private ByteArrayInputStream inBuffer;
   private DataOutputStream output;
   private DataInputStream input;

   public PacketStream() {
      this.outBuffer = null;
      this.output = null;
      this.inBuffer = null;
      this.input = null;
   }

   public PacketStream(byte type) {
      this.outBuffer = null;
      this.output = null;
      this.inBuffer = null;
      this.input = null;
      this.type = type;
      this.outBuffer = new ByteArrayOutputStream();
      this.output = new DataOutputStream(this.outBuffer);
   }

   public PacketStream(byte type, byte[] data) {
      this.outBuffer = null;
      this.output = null;
      this.inBuffer = null;
      this.input = null;
      this.type = type;
      this.inBuffer = new ByteArrayInputStream(data);
      this.input = new DataInputStream(this.inBuffer);
      GameLoop.sendPacket(type, data);
   }

   public final DataOutputStream getOutput() {
      return this.output;
   }

   /**
    * Closes whichever streams exist; an IOException is swallowed, so callers see no error.
    */
   public final void close() {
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
    * Needs the single-argument constructor, the only one that creates outBuffer.
    */
   public final byte[] getBytes() {
      return this.outBuffer.toByteArray();
   }
}
