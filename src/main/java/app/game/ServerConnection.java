/*
 * Holds the state of one socket connection to the game server: the socket, its data streams, the
 * worker threads, and an optional XOR cipher for outgoing bytes. connect creates a ConnectTask
 * thread when no connection is up or in progress. enqueue puts packets on the pending queue
 * reached through the outbox, and writePacket frames each packet as a type byte, a two-byte size
 * and its payload. Static helpers let other classes in the package set the output stream and the
 * queue, encrypt bytes and write packets. disconnect stops the game loop, and reset clears the
 * key, flags and queue, closes the streams and interrupts the threads.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.SocketConnection;

public final class ServerConnection {

  private static String packetLogPrefix;
  public static boolean debugEnabled;
  public Thread connectThread;
  public boolean connected;
  public boolean connecting;
  public DataInputStream input;
  private final QueueWorker outbox;
  private DataOutputStream output;
  public Thread pingThread;
  public Thread receiveThread;
  public Thread sendThread;
  public SocketConnection socket;

  public int ticks;

  public String statusText;

  private boolean closed = false;
  public AppSettings listener;
  /**
   * Null until setPending assigns it; enqueue and reset both use it.
   */
  private SyncVector pending;

  /**
   * Current position in {@link #encryptionKey} used by {@link #encryptFor}.
   */
  private byte writeIndex;

  /**
   * Current position in {@link #encryptionKey} used by {@link #encryptByte}.
   */
  private byte readIndex;

  /**
   * Key bytes XORed with packet contents while {@link #encrypted} is set. The position in the key advances with every
   * byte and wraps around at its end.
   */
  public byte[] encryptionKey;


  /**
   * When set, writePacket passes the type, most size bytes and the payload through encryptByte.
   */
  boolean encrypted;

  /**
   * Grows by 5 plus the payload length for each packet written.
   */
  public int bytesWritten;

  long bytesSentTotal;

  protected static ServerConnection instance;

  public static ServerConnection getInstance() {
    return instance;
  }

  static {
    // Strings are decoded before the shared instance is created.
    initStrings();
    instance = new ServerConnection();
  }

  public ServerConnection() {
    // The outbox is given this connection. The key stays null until it is assigned from outside,
    // so encryption must not be switched on before then.
    outbox = new QueueWorker(this);
    encryptionKey = null;
    statusText = "";
  }

  static void setOutput(ServerConnection connection, DataOutputStream output) {
    connection.output = output;
  }

  private static void initStrings() {
    packetLogPrefix = decodeString(new byte[0]);
  }

  public final void disconnect() {
    // The game loop is stopped before the connection state is torn down.
    GameLoop.instance.stop();
    reset();
  }

  static SyncVector getPending(ServerConnection connection) {
    return connection.pending;
  }

  static void setPending(ServerConnection connection, SyncVector pending) {
    connection.pending = pending;
  }

  static void resetConnection(ServerConnection connection) {
    connection.reset();
  }

  private byte encryptByte(byte rawByte) {
    // XOR is its own inverse, so the same step also undoes it; the index advances once per byte.
    byte seed = encryptionKey[readIndex++];
    byte result = (byte) ((rawByte & 0xFF) ^ (seed & 0xFF));

    // Wraps to the start: with a 4-byte key, index 4 becomes 0. Because the index is a byte, it
    // stays a valid position only for keys of at most 128 bytes.
    if (readIndex >= encryptionKey.length) {
      readIndex %= encryptionKey.length;
    }

    return result;
  }

  public final void setListener(AppSettings listener) {
    this.listener = listener;
  }

  static byte encryptFor(ServerConnection connection, byte b) {
    // Uses the same cipher as encryptByte but walks the key with its own writeIndex, so the two
    // byte streams keep separate positions.
    byte seed = connection.encryptionKey[connection.writeIndex++];
    byte result = (byte) ((b & 0xFF) ^ (seed & 0xFF));

    if (connection.writeIndex >= connection.encryptionKey.length) {
      connection.writeIndex %= connection.encryptionKey.length;
    }

    return result;
  }

  /**
   * Decodes an obfuscated string. Returns an empty string when the trailing checksum does not match.
   */
  private static String decodeString(byte[] encoded) {
    // placeholder key
    byte[] table = new byte[0x10];

    // Uses the same scheme as the menu's decoder: the last two bytes are a big-endian checksum
    // over the decoded bytes, and a mismatch or bad UTF-8 leaves the result empty.
    int length = encoded.length - 2;
    byte[] result = new byte[length];

    for (int i = 0; i < length; i++) {
      byte key = (byte) (0 & 0xFF ^ (i * 13 & 0xFF));
      byte cipher = encoded[i];
      int indexKey = (byte) (table[(i * 7 + 3) & 15] & 0xFF);
      byte indexKey2 = (byte) (table[i & 15] & 0xFF);
      byte decoded = (byte) ((((cipher & 0xFF) ^ (key & 0xFF) ^ (indexKey & 0xFF)) - (indexKey2 & 0xFF)) & 0xFF);
      result[i] = decoded;
    }

    int checksum = 0;

    for (int i = 0; i < length; i++) {
      // Each step multiplies by 31, adds the byte and keeps the low 16 bits.
      checksum = 0xFFFF & ((checksum * 0x1f) + (result[i] & 0xFF));
    }

    int checksumIndex = length;
    int checksumValue = ((encoded[checksumIndex] & 0xFF) << 8) | (encoded[checksumIndex + 1] & 0xFF);
    String resultString = "";

    if (checksumValue == checksum) {
      try {
        resultString = new String(result, 0, length, "UTF-8");
      } catch (Exception e) {
      }
    }
    return resultString;
  }

  /**
   * Writes a packet directly to the socket's output stream.
   *
   * @param packet The packet to write.
   */
  private synchronized void writePacket(PacketStream packet) {
    // The method is synchronized, so two threads cannot interleave frames or move readIndex out of
    // step.
    byte[] data = packet.getBytes();

    try {
      // Write the packet's type, and encrypt it if necessary.
      if (encrypted) {
        output.writeByte((encryptByte(packet.type)));
      } else {
        output.writeByte((packet.type));
      }

      new StringBuffer(packetLogPrefix).append(packet.type);

      if (data == null) {
        // A null payload sends a size of 0 unencrypted, even when encryption is on.
        output.writeShort(0);
        bytesWritten = bytesWritten + 1 + 4;
      } else {
        // Write the packet's size as a short (2 bytes), and encrypt it if necessary.
        // Packets of type -31 always send their size unencrypted.
        int size = data.length;

        // Encrypting the size bytes moves the key index by two, which the -31 case skips, so the
        // receiver must follow the same rule to stay in step.
        if ((packet.type != -31) && encrypted) {
          output.writeByte(encryptByte((byte) (size >> 8)));
          output.writeByte(encryptByte((byte) size));
        } else {
          output.writeShort(size);
        }

        // Encrypt and write the actual packet payload.
        if (encrypted) {
          for (int i = 0; i < data.length; i++) {
            // The array returned by getBytes is encrypted in place before it is written.
            data[i] = encryptByte(data[i]);
          }
        }

        output.write(data);
        bytesWritten = bytesWritten + 1 + 4 + data.length;
      }
      // Flush pushes the whole frame out; an IOException drops the packet without notice.
      output.flush();
    } catch (IOException e) {
    }
  }

  static QueueWorker getQueue(ServerConnection connection) {
    return connection.outbox;
  }

  static void sendPacket(ServerConnection connection, PacketStream packet) {
    connection.writePacket(packet);
  }

  public final boolean isConnected() {
    return connected;
  }

  public final void connect(String serverAddress) {
    // Ignored while connected or connecting, so repeated calls do not open a second socket.
    if (!connected && !connecting) {
      encrypted = false;
      socket = null;
      // The thread is created but not started here; TaskLauncher.startWorker is called next.
      connectThread = new Thread(new ConnectTask(this, serverAddress));
      TaskLauncher.startWorker();
    }
  }

  public final void enqueue(PacketStream packet) {
    // Reaches the queue through the outbox's connection field; the packet is only queued here, not
    // written.
    outbox.connection.pending.addElement(packet);
  }

  private void reset() {
    // The key and both indexes are cleared, so a new key starts from position 0.
    encryptionKey = null;
    writeIndex = 0;
    readIndex = 0;
    encrypted = false;
    connected = false;
    connecting = false;
    // Queued packets are discarded.
    pending.removeAllElements();

    // All closes and interrupts share one try, so an exception in one step skips the rest,
    // including System.gc.
    try {
      if (socket != null) {
        socket.close();
        socket = null;
      }

      if (output != null) {
        output.close();
        output = null;
      }

      if (input != null) {
        input.close();
        input = null;
      }

      if (receiveThread != null) {
        // Live threads are interrupted, and each thread reference is dropped so connect can start
        // over.
        if (receiveThread.isAlive()) {
          receiveThread.interrupt();
        }
        receiveThread = null;
      }

      if (pingThread != null) {
        if (pingThread.isAlive()) {
          pingThread.interrupt();
        }
        pingThread = null;
      }

      if (connectThread != null) {
        if (connectThread.isAlive()) {
          connectThread.interrupt();
        }
        connectThread = null;
      }

      if (sendThread != null) {
        if (sendThread.isAlive()) {
          sendThread.interrupt();
        }
        sendThread = null;
      }

      System.gc();
    } catch (Exception e) {
    }
  }
}
