/*
 * Reads packed resource files made of section offsets, a key-coded data block and a key, and hands
 * out sections as images, a string table or a byte stream. Only one file is held at a time, in
 * static fields: load releases the previous file, openSection opens a stream over one section, and
 * the read methods consume that stream. The constructor must run before load, which finds the
 * resource through the instance's class.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{

	// Decodes the data in place with the key and checks the trailing CRC
	public static final boolean verifyChecksum(byte bytes[], int i)
	{
		// Builds the table most significant bit first, with the key as the polynomial.
		int table[] = new int[256];
		for(int j = 255; j >= 0; j--)
		{
			int k = j << 24;
			for(int bit = 8; bit > 0; bit--)
				if((k & 0x80000000) != 0)
					k = k << 1 ^ i;
				else
					k <<= 1;

			table[j] = k;
		}

		int l = 0;
		for(int j1 = 0; j1 < bytes.length; j1++)
		{
			bytes[j1] ^= i;
			l = table[(l >> 24 ^ bytes[j1]) & 0xff] ^ l << 8;
		}

		if(l == 0)
			return true;
		else
			return false;
	}

	public static final String getString(int i)
	{
		// The offsets are stored as shorts and masked so they read as unsigned, which allows ends
		// up to 65535.
		return strings.substring(stringOffsets[i] & 0xffff, stringOffsets[i + 1] & 0xffff);
	}

	public static final boolean load(String s)
	{
		release();
		try
		{
			DataInputStream datainputstream = new DataInputStream(instance.getClass().getResourceAsStream(s));
			// offsets[0] stays 0, so section i spans offsets[i] up to offsets[i+1].
			offsets = new int[datainputstream.readInt() + 1];
			for(int i = 1; i < offsets.length; i++)
				offsets[i] = datainputstream.readInt();

			data = readBytes(datainputstream, datainputstream.readInt());
			int j = datainputstream.readInt();
			datainputstream.close();
			// Data is decoded in place even when the check fails. Any failure releases everything
			// and returns false.
			if(verifyChecksum(data, j))
			{
				return true;

			}
		}
		catch(Exception exception)
		{
		}
		release();
		return false;
	}

	public static final Image getImage(int i)
	{
		return Image.createImage(data, offsets[i], offsets[i + 1] - offsets[i]);
	}

	public static final void release()
	{
		closeStream();
		offsets = null;
		data = null;
	}

	public static final void readStringTable(int i)
	{
		openSection(i);
		try
		{
			stringOffsets = new short[stream.readInt() + 1];
			stringOffsets[0] = 0;
			for(int j = 1; j < stringOffsets.length; j++)
				stringOffsets[j] = stream.readShort();

			strings = new String(stream.readUTF());
		}
		catch(Exception exception)
		{
		}
		closeStream();
	}

	public static final void openSection(int i)
	{
		closeStream();
		stream = new DataInputStream(new ByteArrayInputStream(data, offsets[i], offsets[i + 1] - offsets[i]));
	}

	public static final void closeStream()
	{
		try
		{
			stream.close();
		}
		catch(Exception exception)
		{
		}
		stream = null;
	}

	public static final byte[] readBytes(DataInputStream datainputstream, int i)
	{
		try
		{
			int j = 0;
			byte buffer[] = new byte[i];
			int k;
			// Loops because read may return fewer bytes than asked. At end of stream the buffer
			// comes back only partly filled, and on an exception the method returns null.
			while((k = datainputstream.read(buffer, j, i - j)) != -1)
				if((j += k) >= i)
					break;

			return buffer;
		}
		catch(Exception exception)
		{
		}
		return null;
	}

	public static final byte[] readBlock(int i)
	{
		return readBytes(stream, i);
	}

	public static final int readUnsignedByte()
	{
		try
		{
			return stream.readUnsignedByte();
		}
		catch(Exception exception)
		{
		}
		return -1;
	}

	public ResourceLoader()
	{
		instance = this;
	}

	public static byte data[];
	public static int offsets[];
	public static short stringOffsets[];
	public static String strings;
	public static DataInputStream stream;
	public static ResourceLoader instance;
}
