/*
 * Holds one shared connection state: socket, streams, worker threads, status flags, an outgoing
 * packet queue and an optional XOR key applied through two rolling indices. connect builds a
 * thread around a ConnectTask and calls ThreadLauncher.startWorker, but only while the connection
 * is neither connected nor closing. Companion classes use the static accessors to install the
 * output stream and queue, reach the MessageQueueWorker and send packets. writePacket frames each
 * packet as a type byte, a two-byte length and the payload, XOR-ing them when encrypted is set.
 * closeConnection clears the key, indices, flags and queue, then closes the socket and streams and
 * interrupts the threads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.SocketConnection;

public final class ServerConnection {
    private final MessageQueueWorker context;
    public Thread sendThread;
    public Thread receiveThread;
    public Thread keepAliveThread;
    public Thread connectThread;
    public SocketConnection socket;
    public DataInputStream inputStream;
    private DataOutputStream outputStream;
    public boolean connected;
    public boolean closing;
    public String host;
    public int maxRetries;
    public static boolean enabled;
    public ImageDecoder listener;
    public int bytesWritten;
    long lastActivity;
    protected static ServerConnection instance;
    public byte[] cipherKey;
    private byte readIndex;
    private byte writeIndex;
    boolean encrypted;
    private SyncVector queue;
    private boolean started;
    private static String logPrefix;

    static {
        initStrings();
        instance = new ServerConnection();
    }

    public ServerConnection() {
        started = false;
        context = new MessageQueueWorker(this);
        cipherKey = null;
        host = "";
    }

    static void setOutputStream(ServerConnection connection, DataOutputStream stream) {
        connection.outputStream = stream;
    }

    private static void initStrings() {
        logPrefix = decodeString(new byte[]{});
    }

    public final void resetConnection() {
        // Logger2.instance is stopped before the connection is closed.
        Logger2.instance.stop();
        closeConnection();
    }

    static SyncVector getQueue(ServerConnection connection) {
        return connection.queue;
    }

    public static ServerConnection getInstance() {
        return instance;
    }

    static void setQueue(ServerConnection connection, SyncVector queue) {
        connection.queue = queue;
    }

    static void closeConnectionOf(ServerConnection connection) {
        connection.closeConnection();
    }

    // XORs one byte with the next byte of the rolling cipher key
    private byte encryptByte(byte value) {
        byte[] temp = cipherKey;
        // readIndex is advanced after each use and wrapped by modulo once it reaches the key
        // length: with a 4-byte key, index 3 uses key[3], and the index then returns to 0.
        byte index = readIndex++;
        value = (byte) ((value & 0xFF) ^ (temp[index] & 0xFF));
        if (readIndex >= cipherKey.length) {
            readIndex %= cipherKey.length;
        }
        return value;
    }

    public final void setListener(ImageDecoder decoder) {
        listener = decoder;
    }

    static byte encryptByteFor(ServerConnection connection, byte value) {
        byte[] temp = connection.cipherKey;
        // This uses writeIndex, a separate position from the one used by encryptByte, so the two
        // streams advance independently through the same key.
        byte index = connection.writeIndex++;
        value = (byte) ((value & 0xFF) ^ (temp[index] & 0xFF));
        if (connection.writeIndex >= connection.cipherKey.length) {
            connection.writeIndex %= connection.cipherKey.length;
        }
        return value;
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, empty string on mismatch.
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] result = new byte[len];
        byte[] mask = new byte[]{-11, -83, 46, -65, 109, -30, -127, 32, -83, -62, 15, 0, 22, 36, -48, 31};
        int k = 0;
        while (k < len) {
            result[k] = (byte) ((((data[k] & 0xFF) ^ ((k * 13) & 0xFF) ^ (mask[(k * 7 + 3) & 0x0F] & 0xFF)) - (mask[k & 0x0F] & 0xFF)) & 0xFF);
            k++;
        }
        k = 0;
        int sum = 0;
        while (k < len) {
            sum = (sum * 31 + (result[k] & 0xFF)) & 0xFFFF;
            k++;
        }
        if (sum != (((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF))) return "";
        try {
            return new String(result, 0, result.length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The method is synchronized so that frames from concurrent callers cannot interleave and the
     * key position stays in step with the bytes actually written. IOExceptions are ignored, so
     * callers get no failure signal.
     */
    private synchronized void writePacket(final DataPacket packet) {
        byte[] data = packet.toBytes();

        try {
            if (encrypted) {
                byte type = encryptByte(packet.type);
                outputStream.writeByte(type);
            } else {
                outputStream.writeByte(packet.type);
            }

            StringBuffer sb = new StringBuffer(logPrefix);
            sb.append(packet.type);

            if (data == null) {
                outputStream.writeShort(0);
                // A packet without a payload still counts 5 toward bytesWritten, and a packet with
                // a payload counts 5 plus its payload length.
                bytesWritten += 5;
            } else {
                int length = data.length;

                // the length of packet type -31 is always sent in clear
                if (packet.type != -31) {
                    if (encrypted) {
                        byte highByte = encryptByte((byte) (length >> 8));
                        outputStream.writeByte(highByte);
                        byte lowByte = encryptByte((byte) length);
                        outputStream.writeByte(lowByte);
                    } else {
                        outputStream.writeShort(length);
                    }
                } else {
                    // Because this length goes out in clear, encryptByte is not called for it and
                    // the key position moves only for the type byte and the payload.
                    outputStream.writeShort(length);
                }

                if (encrypted) {
                    for (int i = 0; i < data.length; i++) {
                        // The array returned by toBytes is overwritten in place with its encrypted
                        // bytes before being written.
                        data[i] = encryptByte(data[i]);
                    }
                }

                outputStream.write(data);
                bytesWritten += 5 + data.length;
            }

            outputStream.flush();
        } catch (IOException ignored) {
        }
    }

    static MessageQueueWorker getContext(ServerConnection connection) {
        return connection.context;
    }

    static void sendPacket(ServerConnection connection, DataPacket packet) {
        connection.writePacket(packet);
    }

    public final boolean isConnected() {
        return connected;
    }

    public final void connect(String host) {
        if (!connected && !closing) {
            encrypted = false;
            socket = null;
            connectThread = new Thread(new ConnectTask(this, host));
            ThreadLauncher.startWorker();
        }
    }

    public final void enqueue(DataPacket packet) {
        // Packets reach the queue through the worker's connection reference, not this object's own
        // field.
        context.connection.queue.addElement(packet);
    }

    private void closeConnection() {
        cipherKey = null;
        // Both key positions return to 0 so that a new key starts from its first byte in each
        // direction.
        readIndex = writeIndex = 0;
        encrypted = connected = closing = false;
        queue.removeAllElements();

        // One try block covers every close, so an exception from an earlier close skips the
        // streams and threads that follow.
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }

            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }

            if (receiveThread != null) {
                if (receiveThread.isAlive()) {
                    receiveThread.interrupt();
                }

                receiveThread = null;
            }

            if (sendThread != null) {
                if (sendThread.isAlive()) {
                    sendThread.interrupt();
                }

                sendThread = null;
            }

            if (connectThread != null) {
                if (connectThread.isAlive()) {
                    connectThread.interrupt();
                }

                connectThread = null;
            }

            if (keepAliveThread != null) {
                if (keepAliveThread.isAlive()) {
                    keepAliveThread.interrupt();
                }

                keepAliveThread = null;
            }

            System.gc();
        } catch (Exception ignored) {
        }
    }
}
