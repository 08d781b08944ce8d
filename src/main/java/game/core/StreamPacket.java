/*
 * Pairs a packet type byte with either a writable or a readable data stream, depending on the
 * constructor used. The one-argument constructor builds a buffer to write into, and toByteArray
 * returns what was written. The two-argument constructor reads from given bytes and also hands
 * them to AutoBot.sendPacket. Only one stream pair is set, so the other getter returns null.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StreamPacket
{ // Serialized byte-stream wrapper
    public byte type; // command/categoryType code
    private ByteArrayOutputStream outBuffer = null;
	private DataOutputStream output = null;
	private ByteArrayInputStream inBuffer = null;
	private DataInputStream input = null;
	// Empty constructor
	public StreamPacket()
	{
	}
	// Constructor for writing
	public StreamPacket(byte type)
	{
		this.type = type;
		outBuffer = new ByteArrayOutputStream();
		output = new DataOutputStream(outBuffer);
	}
	// Constructor for reading
	public StreamPacket(byte type, byte[] data)
	{
		this.type = type;
		inBuffer = new ByteArrayInputStream(data);
		input = new DataInputStream(inBuffer);
		// Every packet built for reading is passed to AutoBot.sendPacket at construction time.
		AutoBot.sendPacket(type, data);
	}
	// Getters
	public final DataOutputStream getOutput()
	{
		return output;
	}
	// Manual close
	public final void closeStreams()
	{
		// Closes whichever streams exist and ignores an IOException.
		try
		{
			if (input != null) input.close();
			if (output != null) output.close();
		}
		catch (IOException ignored)
		{
		}
	}
	public final DataInputStream getInput()
	{
		return input;
	}
	// Convert to byte array
	public final byte[] toByteArray()
	{
		// Only valid on a write-constructed packet; outBuffer is null for the other constructors.
		return outBuffer.toByteArray();
	}
}
