/*
 * Manages a single socket session: connect starts a connect thread, writePacket frames and writes
 * packets to the output stream, and closeAll closes the socket and streams and stops the connect,
 * listen, ping and sender threads. Each packet is framed as a type byte, a two-byte length and the
 * payload. Once encrypted is set, these bytes are XORed with key at a rolling position that
 * carries over from packet to packet until closeAll resets it. Static accessors let other classes
 * in the package set the output stream and queue, reach the dispatcher, decode incoming bytes
 * through decodeByte and send packets.
 */
package app.strings2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.SocketConnection;

public final class ConnectionManager {
    /**
     * When true, writePacket passes outgoing bytes through encodeByte; connect and closeAll clear
     * it.
     */
    boolean encrypted;
    public Thread connectThread;
    /**
     * Rolling XOR key shared by encodeByte and decodeByte; it must be non-null and non-empty
     * whenever either is called, and closeAll sets it back to null.
     */
    public byte[] key = null;
    /**
     * Position in key that encodeByte reads and advances for the outgoing stream; closeAll resets
     * it to zero.
     */
    private byte decodePos;
    public Thread listenThread;
    public DataInputStream input;
    public String statusText = "";
    public boolean connecting;
    private DataOutputStream output;
    /**
     * Position in key that decodeByte reads and advances for incoming bytes, kept apart from the
     * outgoing position so each direction holds its own place.
     */
    private byte encodePos;
    /**
     * Created with this manager as its argument; enqueue adds packets to the queue reached through
     * it.
     */
    private final QueueWorker dispatcher = new QueueWorker(this);
    private boolean pending = false;
    private ObjectList queue;
    public Thread senderThread;
    long timestamp;
    public int bytesSent;
    private static String logPrefix;
    public SocketConnection socket;
    public static boolean debugEnabled;
    public ImageDecoder listener;
    public int pendingCount;
    public boolean connected;
    protected static ConnectionManager instance;
    public Thread pingThread;

    static void setOutput(ConnectionManager manager, DataOutputStream output) {
        manager.output = output;
    }

    public final void disconnect() {
        // Stops the shared Logger2 before the connection is torn down.
        Logger2.instance.stop();
        closeAll();
    }

    static ObjectList getQueue(ConnectionManager manager) {
        return manager.queue;
    }

    static void setQueue(ConnectionManager manager, ObjectList queue) {
        manager.queue = queue;
    }

    static void resetConnection(ConnectionManager manager) {
        manager.closeAll();
    }

    private static void initStrings() {
        byte[] prefixData = new byte[] {};
        logPrefix = decodeString(prefixData);
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    // XORs a byte with the rolling key for the outgoing stream.
    private byte encodeByte(byte b) {
        // The current position is read, then advanced, then used for the XOR; e.g. with a
        // four-byte key at position 3 the byte is XORed with key[3] and the position becomes 4,
        // which the check below wraps to 0.
        byte[] keyData = key;
        byte pos = decodePos;
        decodePos = (byte) (pos + 1);
        byte result = (byte) ((keyData[pos] & 0xFF) ^ (b & 0xFF));
        if (decodePos >= key.length) {
            decodePos = (byte) (decodePos % key.length);
        }
        return result;
    }

    public final void setListener(ImageDecoder listener) {
        this.listener = listener;
    }

    // XORs a byte with the rolling key, using the second key position.
    static byte decodeByte(ConnectionManager manager, byte b) {
        byte[] keyData = manager.key;
        byte pos = manager.encodePos;
        manager.encodePos = (byte) (pos + 1);
        byte result = (byte) ((keyData[pos] & 0xFF) ^ (b & 0xFF));
        if (manager.encodePos >= manager.key.length) {
            manager.encodePos = (byte) (manager.encodePos % manager.key.length);
        }
        return result;
    }

    static QueueWorker getDispatcher(ConnectionManager manager) {
        return manager.dispatcher;
    }

    static void sendPacket(ConnectionManager manager, Packet packet) {
        manager.writePacket(packet);
    }

    public final boolean isConnected() {
        return connected;
    }

    public final void connect(String host) {
        // Ignored while a session is up or still being set up, so a second call can't replace a
        // running connect thread.
        if (!connected && !connecting) {
            // A new session starts unencrypted, so its first packets go out in plain form.
            encrypted = false;
            socket = null;
            // The thread object is kept in connectThread, where closeAll can interrupt it if it is
            // still alive.
            connectThread = new Thread(new ConnectTask(this, host));
            ThreadStarter.startWorker();
        }
    }

    public final void enqueue(Packet p) {
        dispatcher.owner.queue.addElement(p);
    }

    private void closeAll() {
        // Dropping the key and zeroing both positions means the next session starts at key[0] in
        // both directions.
        key = null;
        encodePos = 0;
        decodePos = 0;
        encrypted = false;
        connected = false;
        connecting = false;
        // Pending packets are discarded; this step runs outside the try, so queue must already
        // have been set through setQueue.
        queue.removeAllElements();
        // Any exception in the steps below ends the cleanup at that point without being reported.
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
            if (listenThread != null) {
                // Each thread is interrupted only while still running, and its reference is then
                // cleared so a later session can hold new ones.
                if (listenThread.isAlive()) {
                    listenThread.interrupt();
                }
                listenThread = null;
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
            if (senderThread != null) {
                if (senderThread.isAlive()) {
                    senderThread.interrupt();
                }
                senderThread = null;
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Synchronized so frames from different threads don't interleave and the outgoing key position
     * advances in the same order the bytes are written.
     */
    private synchronized void writePacket(Packet packet) {
        byte[] payload = packet.getBytes();
        try {
            if (encrypted) {
                // The type byte is encoded first, so it takes the first key position of each
                // frame.
                byte encType = encodeByte(packet.type);
                output.writeByte(encType);
            }
            else {
                output.writeByte(packet.type);
            }
            StringBuffer logBuf = new StringBuffer(logPrefix);
            logBuf.append(packet.type);
            // A packet without payload is sent as its type plus a zero length, and this length
            // goes out through plain writeShort even on an encrypted link.
            if (payload == null) {
                output.writeShort(0);
                bytesSent += 5;
            }
            else {
                int length = payload.length;
                // For type -31 the length is sent unencoded even when encrypted, while its type
                // and payload bytes are still encoded.
                if (packet.type != -31 && encrypted) {
                    // High byte then low byte, the same big-endian order that writeShort uses in
                    // the plain branch.
                    byte lenHi = encodeByte((byte) (length >> 8));
                    output.writeByte(lenHi);
                    byte lenLo = encodeByte((byte) length);
                    output.writeByte(lenLo);
                }
                else {
                    output.writeShort(length);
                }
                if (encrypted) {
                    // Each payload byte is overwritten in place in the array that getBytes
                    // returned, before the array is written out.
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] = encodeByte(payload[i]);
                    }
                }
                output.write(payload);
                // The counter grows by 5 plus the payload length per frame; e.g. a 10-byte payload
                // adds 15.
                bytesSent += 5 + payload.length;
            }
            // Flushing sends each frame at once; an IOException anywhere in the frame is caught
            // and dropped.
            output.flush();
        } catch (IOException ex) {
        }
    }

    // Decodes an encoded string constant; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] src) {
        // The last two bytes of src hold a 16-bit checksum, and only the bytes before them are
        // decoded.
        int len = src.length - 2;
        byte[] buf = new byte[len];
        byte[] key = new byte[16];
        key[0] = -11;
        key[1] = -83;
        key[2] = 46;
        key[3] = -65;
        key[4] = 109;
        key[5] = -30;
        key[6] = -127;
        key[7] = 32;
        key[8] = -83;
        key[9] = -62;
        key[10] = 15;
        key[11] = 0;
        key[12] = 22;
        key[13] = 36;
        key[14] = -48;
        key[15] = 31;
        for (int i = 0; i < len; i++) {
            // Each byte is XORed with i*13 and with key[(i*7+3) mod 16], then key[i mod 16] is
            // subtracted; e.g. for i=1 these use 13, key[10] and key[1].
            buf[i] = (byte) ((((src[i] & 0xFF) ^ ((i * 13) & 0xFF)) ^ (key[(i * 7 + 3) & 0x0F] & 0xFF)) - (key[i & 0x0F] & 0xFF));
        }
        int checksum = 0;
        for (int j = 0; j < len; j++) {
            // Hash over the decoded bytes, multiplied by 31 and cut to 16 bits at every step.
            checksum = ((checksum * 31) + (buf[j] & 0xFF)) & 0xFFFF;
        }
        // Compared with the two trailing bytes read big-endian, high byte first.
        if (checksum != (((src[len] & 0xFF) << 8) | (src[len + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(buf, 0, len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    static {
        // initStrings runs before instance is created, so logPrefix is set before any packet can
        // be written.
        initStrings();
        instance = new ConnectionManager();
    }
}
