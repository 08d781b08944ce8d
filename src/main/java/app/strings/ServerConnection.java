/*
 * Manages a single client connection to a server: socket streams, worker threads, a queue of
 * pending packets and an optional repeating-key XOR applied to outgoing bytes. connect creates a
 * connector thread around ConnectTask when neither connected nor connecting, and calls
 * ThreadStarter.startScheduler. Packets are queued with enqueue and written by sendPacket as a
 * type byte, a 16-bit length and the payload. Package-level static helpers give other classes in
 * the package access to private fields and methods. disconnect and reset clear the key, cipher
 * positions, flags, queue, streams and threads.
 */
package app.strings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.SocketConnection;

public final class ServerConnection {
   boolean encrypted;
   public boolean connecting;
   private static String logPrefix;
   private final QueueWorker packetQueue = new QueueWorker(this);
   private DataOutputStream rawOutput = null;
   /**
    * When encrypted is true, sendPacket needs this key to be non-null; reset sets it back to null.
    */
   public byte[] cipherKey = null;
   private byte encryptIndex = 0;
   private byte decryptIndex = 0;
   /**
    * Null until setPending assigns it; enqueue and reset both dereference it.
    */
   private SyncVector pendingPackets;
   public static boolean debugEnabled = false;
   public boolean connected = false;
   public PlayerController controller;
   public SocketConnection connection;
   public int bytesSent = 0;
   public Thread receiverThread;
   public Thread senderThread;
   public Thread timeoutThread;
   public Thread connectorThread;
   private boolean running = false;
   public DataInputStream rawInput;
   public int connectionRetries = 0;
   long connectStartTime;
   protected static ServerConnection instance;
   public String serverAddress = "";

   static void setOutput(ServerConnection connection, DataOutputStream output) {
      connection.rawOutput = output;
   }

   static SyncVector getPending(ServerConnection connection) {
      return connection.pendingPackets;
   }

   public static ServerConnection getInstance() {
      return instance;
   }

   static void setPending(ServerConnection connection, SyncVector pending) {
      connection.pendingPackets = pending;
   }

   static void resetState(ServerConnection connection) {
      connection.reset();
   }

   /**
    * Returns the byte XORed with the key byte at decryptIndex and advances that position, wrapping
    * to 0 at the key's end: with a 4-byte key, index 3 is used, the index becomes 4 and then 4 % 4
    * = 0.
    */
   private byte xorNext(byte value) {
      byte keyByte = this.cipherKey[this.decryptIndex++];
      byte result = (byte)(keyByte ^ value);
      if (this.decryptIndex >= this.cipherKey.length) {
         this.decryptIndex %= this.cipherKey.length;
      }

      return result;
   }

   /**
    * Same XOR step as xorNext but advances encryptIndex, so the two key positions move
    * independently of each other.
    */
   static byte navigate(ServerConnection connection, byte value) {
      byte keyByte = connection.cipherKey[connection.encryptIndex++];
      byte result = (byte)(keyByte ^ value);
      if (connection.encryptIndex >= connection.cipherKey.length) {
         connection.encryptIndex %= connection.cipherKey.length;
      }

      return result;
   }

   // Decodes an obfuscated string; yields "" when the trailing checksum does not match.
   private static String decodeString(byte[] data) {
      byte keySize = 16;
      int length = data.length - 2;
      byte[] decoded = new byte[length];
      byte[] keyBytes = new byte[16];
      keyBytes[0] = -11;
      keyBytes[1] = -83;
      keyBytes[2] = 46;
      keyBytes[3] = -65;
      keyBytes[4] = 109;
      keyBytes[5] = -30;
      keyBytes[6] = -127;
      keyBytes[7] = 32;
      keyBytes[8] = -83;
      keyBytes[9] = -62;
      keyBytes[10] = 15;
      keyBytes[12] = 22;
      keyBytes[13] = 36;
      keyBytes[14] = -48;
      keyBytes[15] = 31;
      byte[] key = keyBytes;

      for(int i = 0; i < length; ++i) {
         int value = data[i] & 255;
         int positionMask = i * 13 & 255;
         int mixByte = key[i * 7 + 3 & keySize - 1] & 255;
         int offsetByte = key[i & keySize - 1] & 255;
         decoded[i] = (byte)(value ^ positionMask ^ mixByte);
         decoded[i] = (byte)(decoded[i] - offsetByte);
         decoded[i] = (byte)(decoded[i] & 255);
      }

      int checksum = 0;

      for(int i = 0; i < length; ++i) {
         checksum = checksum * 31 + (decoded[i] & 255);
         checksum &= '\uffff';
      }

      // The two trailing bytes form the expected value high byte first, to match the 16-bit
      // checksum computed above.
      int expected = (data[length] & 255) << 8 | data[length + 1] & 255;
      if (checksum != expected) {
         return "";
      } else {
         try {
            String text = new String(decoded, 0, length, "UTF-8");
            return text;
         } catch (Exception e) {
            return "";
         }
      }
   }

   /**
    * Synchronized so that frames from different callers cannot interleave and the shared key
    * position advances in write order: type byte, then length bytes, then payload bytes, one key
    * byte each.
    */
   private synchronized void sendPacket(DataPacket packet) {
      byte[] payload = packet.toByteArray();

      try {
         if (encrypted) {
            byte type = xorNext(packet.type);
            rawOutput.writeByte(type);
         } else {
            rawOutput.writeByte(packet.type);
         }

         new StringBuffer(logPrefix).append(packet.type);
         if (payload == null) {
            rawOutput.writeShort(0);
            this.bytesSent += 5;
         } else {
            int length = payload.length;
            // For type -31 the length is written plain even when encrypted, while its payload is
            // still XORed; otherwise length 300 is sent as high byte 0x01 then low byte 0x2C, each
            // XORed separately.
            if (packet.type != -31 && encrypted) {
               byte lengthByte = xorNext((byte)(length >> 8));
               rawOutput.writeByte(lengthByte);
               lengthByte = xorNext((byte)length);
               rawOutput.writeByte(lengthByte);
            } else {
               rawOutput.writeShort(length);
            }

            // The payload array is XORed in place before it is written.
            if (encrypted) {
               for(int i = 0; i < payload.length; ++i) {
                  payload[i] = xorNext(payload[i]);
               }
            }

            rawOutput.write(payload);
            this.bytesSent += 5 + payload.length;
         }

         // Write failures are dropped here and the method returns normally, leaving bytesSent as
         // updated so far.
         rawOutput.flush();
      } catch (IOException e) {
      }

   }

   static QueueWorker getQueue(ServerConnection connection) {
      return connection.packetQueue;
   }

   static void sendPacketFor(ServerConnection connection, DataPacket packet) {
      connection.sendPacket(packet);
   }

   public final boolean isConnected() {
      return this.connected;
   }

   /**
    * Does nothing while connected or connecting; otherwise it clears the encryption flag and the
    * old socket before a new attempt starts.
    */
   public final void connect(String address) {
      if (!this.connected && !this.connecting) {
         this.encrypted = false;
         this.connection = null;
         this.connectorThread = new Thread(new ConnectTask(this, address));
         ThreadStarter.startScheduler();
      }

   }

   public final void setController(PlayerController controller) {
      this.controller = controller;
   }

   public final void enqueue(DataPacket packet) {
      // Adds to the pending vector reached through the queue worker's owner; the vector must have
      // been set with setPending first.
      this.packetQueue.owner.pendingPackets.addElement(packet);
   }

   /**
    * Stops AutoPlayer before tearing down the connection state.
    */
   public final void disconnect() {
      AutoPlayer.instance.stop();
      this.reset();
   }

   /**
    * Cipher state and flags are cleared first so the next session starts at key position 0; the
    * socket, the streams and any live threads are then closed or interrupted and their references
    * dropped. An exception at any step skips the rest of the cleanup.
    */
   private void reset() {
      this.cipherKey = null;
      this.encryptIndex = 0;
      this.decryptIndex = 0;
      this.encrypted = false;
      this.connected = false;
      this.connecting = false;
      this.pendingPackets.removeAllElements();

      try {
         if (this.connection != null) {
            this.connection.close();
            this.connection = null;
         }

         if (this.rawOutput != null) {
            this.rawOutput.close();
            this.rawOutput = null;
         }

         if (this.rawInput != null) {
            this.rawInput.close();
            this.rawInput = null;
         }

         if (this.receiverThread != null) {
            if (this.receiverThread.isAlive()) {
               this.receiverThread.interrupt();
            }

            this.receiverThread = null;
         }

         if (this.senderThread != null) {
            if (this.senderThread.isAlive()) {
               this.senderThread.interrupt();
            }

            this.senderThread = null;
         }

         if (this.connectorThread != null) {
            if (this.connectorThread.isAlive()) {
               this.connectorThread.interrupt();
            }

            this.connectorThread = null;
         }

         if (this.timeoutThread != null) {
            if (this.timeoutThread.isAlive()) {
               this.timeoutThread.interrupt();
            }

            this.timeoutThread = null;
         }

         System.gc();
      } catch (Exception e) {
         return;
      }
   }

   private static void initStrings() {
      byte[] emptyBytes = new byte[0];
      logPrefix = decodeString(emptyBytes);
   }

   static {
      // logPrefix must be set before the shared instance is created and used.
      initStrings();
      instance = new ServerConnection();
   }
}
