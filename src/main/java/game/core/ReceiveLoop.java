/*
 * Reads framed packets from the session input until the session disconnects. Each frame is a type
 * byte, a length, then that many body bytes, all passed through the session XOR stream once
 * encryption is on. A key packet installs the key and turns encryption on; every other packet goes
 * to the session listener. If the loop ends while the session still counts as connected, it
 * resumes play or reports the loss, then resets the socket.
 */
package game.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class ReceiveLoop implements Runnable {
   private SocketSession owner;

   ReceiveLoop(SocketSession owner) {
      this.owner = owner;
   }

   private void handlePacket(StreamPacket streamPacket) {
      try {
         // The key body is a signed length byte followed by that many key bytes. A negative length
         // aborts without turning encryption on.
         byte keyLength = streamPacket.getInput().readByte();
         if(keyLength < 0) {
            throw new IOException();
         }

         this.owner.key = new byte[keyLength];

         for(int i = 0; i < keyLength; ++i) {
            this.owner.key[i] = streamPacket.getInput().readByte();
         }

         // Chains the key so each byte is XORed with the already-chained byte before it: raw 1, 2,
         // 3 becomes 1, 3, 0.
         for(int i = 0; i < this.owner.key.length - 1; ++i) {
            this.owner.key[i + 1] = (byte)(this.owner.key[i + 1] ^ this.owner.key[i]);
         }

         // Set only after the whole key is in place, so later reads decode with it.
         this.owner.encrypting = true;
      } catch (IOException e) {
         ;
      }

   }

   public final void run() {
      try {
         while(this.owner.isConnected()) {
            ReceiveLoop loop = this;
            byte type = this.owner.input.readByte();
            if(this.owner.encrypting) {
               type = SocketSession.xorRead(this.owner, type);
            }

            int length;
            // Type -32 marks a long frame: the real type byte follows, then a four-byte big-endian
            // length.
            if(type == -32) {
               type = this.owner.input.readByte();
               if(this.owner.encrypting) {
                  type = SocketSession.xorRead(this.owner, type);
               }

               length = (SocketSession.xorRead(this.owner, this.owner.input.readByte()) & 255) << 24 | (SocketSession.xorRead(this.owner, this.owner.input.readByte()) & 255) << 16 | (SocketSession.xorRead(this.owner, this.owner.input.readByte()) & 255) << 8 | SocketSession.xorRead(this.owner, this.owner.input.readByte()) & 255;
            } else if(this.owner.encrypting) {
               byte high = this.owner.input.readByte();
               byte low = this.owner.input.readByte();
               length = (SocketSession.xorRead(this.owner, high) & 255) << 8 | SocketSession.xorRead(this.owner, low) & 255;
            } else {
               length = this.owner.input.readUnsignedShort();
            }

            // Only the four-byte length can come out negative; that case ends the loop.
            if(length < 0) {
               throw new IOException();
            }

            // Reads in chunks of at most 4096 bytes, so a large declared length is not allocated
            // up front.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 4096));
            byte[] chunk = new byte[Math.min(length, 4096)];
            int read = 0;
            int offset = 0;

            // Stops at the declared length or at end of stream; an early end leaves a shorter
            // body.
            while(read != -1 && offset < length) {
               if((read = loop.owner.input.read(chunk, 0, Math.min(chunk.length, length - offset))) > 0) {
                  buffer.write(chunk, 0, read);
                  offset += read;
                  // Per chunk, timeout grows by the running offset plus 5. hostName shows the
                  // timeout plus bytesSent total in a KB-style form: a total of 2150 gives
                  // 2150/1024 = 2 and 102/102 = 1, so "2.1".
                  loop.owner.timeout += offset + 5;
                  int total = SocketSession.getInstance().timeout + SocketSession.getInstance().bytesSent;
                  loop.owner.hostName = total / 1024 + "." + total % 1024 / 102 + "";
               }
            }

            byte[] data = buffer.toByteArray();

            if(loop.owner.encrypting) {
               for(int i = 0; i < data.length; ++i) {
                  data[i] = SocketSession.xorRead(loop.owner, data[i]);
               }
            }

            StreamPacket packet = new StreamPacket(type, data);

            try {
               // An exception while handling one packet is swallowed, so the loop keeps reading.
               if(packet.type == ImageDecoder.MSG_KEY) {
                  this.handlePacket(packet);
               } else {
                  this.owner.listener.f(packet);
               }
            } catch (Exception e) {
               ;
            }
         }
      } catch (Exception e) {
         ;
      }

      if(this.owner.connected) {
         if(this.owner.listener != null) {
            // More than 500 ms after lastActivity, play is resumed or restarted; an earlier drop
            // is reported as a lost connection.
            if(System.currentTimeMillis() - this.owner.lastActivity > 500L) {
               GameController.resumeOrStart();
            } else {
               this.owner.listener.onConnectionLost();
            }
         }

         if(this.owner.socket != null) {
            SocketSession.reset(this.owner);
         }
      }

   }
}
