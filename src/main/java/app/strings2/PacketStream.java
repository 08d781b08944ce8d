/*
 * Pairs a packet type byte with either a writer or a reader. The one-byte constructor wraps a
 * DataOutputStream around an in-memory buffer, whose contents getBytes returns. The two-argument
 * constructor reads over the given data and also passes the type and data to GameLoop.sendTask.
 * The no-argument constructor leaves both streams null.
 */
package app.strings2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketStream
{

	public byte type;
	
	public PacketStream()
	{
		outBuffer = null;
		output = null;
		inBuffer = null;
		input = null;
	}
	
	public PacketStream(final byte packetType)
	{
		outBuffer = null;
		output = null;
		inBuffer = null;
		input = null;
		type = packetType;
		outBuffer = new ByteArrayOutputStream();
		output = new DataOutputStream(outBuffer);
	}
	
	public PacketStream(final byte packetType, final byte[] data)
	{
		outBuffer = null;
		output = null;
		inBuffer = null;
		input = null;
		type = packetType;
		inBuffer = new ByteArrayInputStream(data);
		input = new DataInputStream(inBuffer);
		GameLoop.sendTask(packetType, data);
	}
	

	public final DataOutputStream getOutput()
	{
		return output;
	}
	
	
	public final void close() {
		try
		{
			if (input != null) input.close();
			if (output == null)	return;
			output.close();
		}
		catch (IOException e) { }
	}
	

	public final DataInputStream getInput()
	{
		return input;
	}
	
	/**
	 * Valid only after the one-byte constructor; otherwise outBuffer is null and this throws
	 * NullPointerException.
	 */
	public final byte[] getBytes()
	{
		return outBuffer.toByteArray();
	}
	

	
	private ByteArrayInputStream inBuffer;
	private ByteArrayOutputStream outBuffer;
	private DataInputStream input;
	private DataOutputStream output;
}
