package game3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketBuffer {
    public byte type;
    private ByteArrayOutputStream byteOut;
    private ByteArrayInputStream byteIn;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;

    public PacketBuffer() {
        this.byteOut = null;
        this.outputStream = null;
        this.byteIn = null;
        this.inputStream = null;
    }

    public PacketBuffer(byte packetType) {
        this.byteOut = null;
        this.outputStream = null;
        this.byteIn = null;
        this.inputStream = null;
        this.type = packetType;
        this.byteOut = new ByteArrayOutputStream();
        this.outputStream = new DataOutputStream(this.byteOut);
    }

    public PacketBuffer(byte packetType, byte[] data) {
        this.byteOut = null;
        this.outputStream = null;
        this.byteIn = null;
        this.inputStream = null;
        this.type = packetType;
        this.byteIn = new ByteArrayInputStream(data);
        this.inputStream = new DataInputStream(this.byteIn);
        AutoBot.sendPacket(packetType, data);
    }

    public final DataOutputStream getOutput() {
        return this.outputStream;
    }

    public final void close() {
        try {
            if(this.inputStream != null) {
                this.inputStream.close();
            }

            if(this.outputStream != null) {
                this.outputStream.close();
            }
        }
        catch(IOException e) {
        }
    }

    public final DataInputStream getInput() {
        return this.inputStream;
    }

    public final byte[] toByteArray() {
        return this.byteOut.toByteArray();
    }
}
