/*
 * Wraps a typed message body as either a writer or a reader. The one-argument constructor prepares
 * a DataOutputStream whose bytes toBytes returns. The two-argument constructor reads from a given
 * array and also passes type and data to Logger2.sendPacket. At most one stream pair is set per
 * instance, so getOutput or getInput returns null for the other kind.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DataPacket 
{

    private ByteArrayOutputStream outBuffer;
    private DataOutputStream output;
    private ByteArrayInputStream inBuffer;
    private DataInputStream input;
    public byte type;

    public DataPacket()
    {
        outBuffer = null;
        output = null;
        inBuffer = null;
        input = null;
    }

    public DataPacket(byte type)
    {
        outBuffer = null;
        output = null;
        inBuffer = null;
        input = null;
        this.type = type;
        outBuffer = new ByteArrayOutputStream();
        output = new DataOutputStream(outBuffer);
    }

    public DataPacket(byte type, byte[] data)
    {
        outBuffer = null;
        output = null;
        inBuffer = null;
        input = null;
        this.type = type;
        inBuffer = new ByteArrayInputStream(data);
        input = new DataInputStream(inBuffer);
        Logger2.sendPacket(type, data);
    }

    public final DataOutputStream getOutput()
    {
        return output;
    }

    /**
     * Closes whichever streams exist and ignores any IOException, so it can be called on any kind
     * of packet.
     */
    public final void close()
    {
        try
        {
            if(input != null)
                input.close();
            if(output != null)
                output.close();
            return;
        }
        catch(IOException e)
        {
            return;
        }
    }

    public final DataInputStream getInput()
    {
        return input;
    }

    /**
     * Returns a copy of everything written through getOutput so far; it needs the type-only
     * constructor, because the other constructors leave outBuffer null.
     */
    public final byte[] toBytes()
    {
        return outBuffer.toByteArray();
    }
}
