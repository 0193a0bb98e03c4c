/*
 * Rebuilds PNG images from the compact images.bin resource and keeps them for lookup by id. The
 * constructor reads the entry count and puts one image, unpacked from a packed long array, in the
 * last slot. It then walks the entries: copy commands share an already loaded result, ids below 3
 * are kept as PNG bytes, and other ids are decoded into Image objects. readImageBytes turns each
 * compact entry into a full PNG byte stream and computes the CRC of each chunk it builds while
 * copying the bytes.
 */
package app.records;

import app.events.Reactor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/*
 *	images.bin structure:
 *	byte count
 *	count times: byte id, then either (byte dest, byte src) when id is 255
 *	or an encoded image (ushort length, chunk commands)
 *
 *	Chunk commands:
 *	0	IHDR header, followed by the default palette chunk
 *	1	PLTE
 *	2	IDAT
 *	3	tRNS
 */

public class ImageLoader
{

	/**
	 * Indexed by image id, with the built-in image at the index equal to the entry count; ids
	 * never loaded stay null.
	 */
	public Image[] images;
	/**
	 * Ids below 3 are stored here as rebuilt PNG bytes instead of Image objects; a copy command
	 * can make two ids share one array.
	 */
	public byte rawData[][];
	/**
	 * Bytes of the built-in PNG packed eight per long, lowest byte first; the constructor drops
	 * the reference once createBuiltIn has used it.
	 */
	private long[] encodedImage = {
		727905341920923785L, 5927942488114331648L, 360287970307080192L,
		1050556976355869704L, 6433515251655770309L, 792633611911168115L, 277621817606418L, 8017379684120791296L,
		-8574853190445077139L, 5273715163651280170L, -9112403153787797180L, -1603179204034166775L,
		4396817202161377437L, 330255705690873998L, -7497651356403323238L, 2019729493505000636L, 6434547960588605L,
		-5889496353209319424L, -8232894L
	};
	/**
	 * Written verbatim after the header chunk's CRC in every rebuilt image; no length, type or CRC
	 * is added around it, so the array must hold a complete chunk.
	 */
	private static final byte[] defaultPalette =
	{
		0x00, 0x00, 0x00, (byte) 0xC0, 0x50, 0x4C, 0x54, 0x45, 0x00, (byte) 0xFF, 0x00, (byte) 0xED, 0x1C, 0x24, (byte) 0xEC, 0x00,
		(byte) 0x8C, 0x40, 0x00, 0x40, (byte) 0x80, 0x00, (byte) 0x80, (byte) 0xFF, 0x00, (byte) 0xFF, 0x0D, 0x00, 0x4C, 0x00, 0x00, (byte) 0xA0, (byte) 0x80, (byte) 0x00,
		(byte) 0xFF, 0x00, 0x00, (byte) 0xA0, (byte) 0x80, (byte) 0x80, (byte) 0xFF, 0x00, 0x00, (byte) 0xFF, (byte) 0x80, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFF, (byte) 0xFF, 0x1C, (byte) 0xBB, (byte) 0xB4,
		0x6C, (byte) 0xD9, (byte) 0xD9, 0x00, 0x74, 0x6B, 0x00, 0x59, 0x52, 0x00, (byte) 0x80, 0x40, 0x00, 0x58, 0x26, 0x00, 0x5E, 0x20, (byte) 0x80, (byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xFF, 0x40,
		0x59, (byte) 0x85, 0x27, (byte) 0xFF, (byte) 0xFF, (byte) 0x80, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0x82, 0x7B, 0x00, 0x00, (byte) 0x80, (byte) 0xFF, (byte) 0xFC, (byte) 0xA4, 0x43, (byte) 0xA3,
		0x62, 0x09, (byte) 0xF7, (byte) 0x94, 0x1D, (byte) 0xC7, (byte) 0xB2, (byte) 0x99, (byte) 0xFD, (byte) 0xC6, (byte) 0x89, (byte) 0xC6, (byte) 0x9C, 0x6D, (byte) 0x80, 0x40,
		0x00, 0x75, 0x4C, 0x24, (byte) 0x8C, 0x62, 0x39, (byte) 0xA6, 0x7C, 0x52, (byte) 0x99, (byte) 0x86, 0x75, 0x73, 0x63, 0x57, (byte) 0xA0, 0x41, 0x0D, (byte) 0xF9, (byte) 0xAD, (byte) 0x81, (byte) 0xF6, (byte) 0x8E,
		0x56, 0x53, 0x47, 0x41, (byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xF6, (byte) 0x96, 0x79, 0x36, 0x2F, 0x2D, (byte) 0xFF, (byte) 0x80, 0x40, (byte) 0xFF, 0x00,
		0x00, (byte) 0x9E, 0x0B, 0x0E, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xDA, (byte) 0xDA, (byte) 0xDA, (byte) 0xA7, (byte) 0xA7, (byte) 0xA7, (byte) 0x81, (byte) 0x81, (byte) 0x81, 0x73, 0x73,
		0x73, 0x66, 0x66, 0x66, 0x3D, 0x3D, 0x3D, 0x13, 0x13, 0x13, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xCC, 0x3A, 0x5D, (byte) 0x92
	};

	/**
	 * One bit-at-a-time step of the standard reflected CRC-32 (polynomial 0xEDB88320). There is no
	 * inversion here, so readImageBytes inverts the final value once when it writes it. The 0xff
	 * mask removes the sign extension of negative bytes.
	 */
	private int crcUpdate(int crc, byte b)
	{
		int c = (crc ^ b) & 0xff;
		for (int i = 0; i < 8; ++i)
			if ((c & 1) == 0)
				c >>>= 1;
			else
			{
				c >>>= 1;
				c ^= 0xedb88320;
			}
		return c ^ (crc >>> 8);
	}

	/**
	 * Feeds the int in big-endian order, the same order writeInt uses, so the CRC covers exactly
	 * the bytes written.
	 */
	private int crcUpdateInt(int crc, int data)
	{
		crc = crcUpdate(crc, (byte) (data >>> 24));
		crc = crcUpdate(crc, (byte) (data >>> 16));
		crc = crcUpdate(crc, (byte) (data >>> 8));
		return crcUpdate(crc, (byte) data);
	}

	/**
	 * With onlyImage set, the stored bytes come back as they are. Otherwise the ushort is the size
	 * of the finished PNG without the default palette. Commands are read until the output reaches
	 * that size less the 12 trailer bytes written after the loop, so the stored length must match
	 * the encoded commands exactly.
	 */
	public byte[] readImageBytes(DataInputStream ds, boolean onlyImage) throws IOException
	{
		int length = ds.readUnsignedShort();
		if (onlyImage)
		{
			byte[] data = new byte[length];
			ds.readFully(data);
			return data;
		}
		int lengthBeforeEnd = length - 12;
		ByteArrayOutputStream os = new ByteArrayOutputStream(length + defaultPalette.length);
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeLong(0x89504E470D0A1A0AL); // Write PNG signature
		// The target grows by defaultPalette.length because those bytes are inserted after the
		// header chunk but are not counted in the stored length.
		while (os.size() < lengthBeforeEnd + defaultPalette.length)
		{
			int crc = 0;
			int cmdId = ds.readUnsignedByte();
			switch (cmdId)
			{
				case 0:
					int w = ds.readUnsignedByte();
					int h = ds.readUnsignedByte();
					int b1 = ds.readUnsignedByte();
					// One byte packs the header fields: the high nibble is the bit depth, bit 3 is
					// interlace and the low three bits are the color type. For example, 0x83 gives
					// bit depth 8, color type 3 and no interlace.
					byte bitDepth = (byte) (b1 >> 4);
					byte colorType = (byte) (b1 & 7);
					// The running CRC starts from a fixed seed, and the chunk type bytes are never
					// passed through crcUpdate. Width and height are read from single bytes but
					// written and hashed as four-byte ints.
					crc = 0x575E51F5; // ihdrCRC
					crc = crcUpdateInt(crc, w);
					crc = crcUpdateInt(crc, h);
					crc = crcUpdate(crc, bitDepth);
					crc = crcUpdate(crc, colorType);
					dos.writeLong(0x0D49484452L); // length 13, IHDR
					dos.writeInt(w);
					dos.writeInt(h);
					dos.writeByte(bitDepth); // bitDepth
					dos.writeByte(colorType);
					dos.writeShort(0); // Compression, filter
					crc = crcUpdate(crc, (byte) 0); // compression
					crc = crcUpdate(crc, (byte) 0); // filter
					if ((b1 & 8) == 0)
					{
						dos.writeByte(0); // nointerlace
						crc = crcUpdate(crc, (byte) 0);
					}
					else
					{
						dos.writeByte(1); // interlace
						crc = crcUpdate(crc, (byte) 1);
					}
					break;
				case 1:
					// A length below 128 takes one byte; otherwise it takes two with the top bit
					// cleared. For example, 0x81 0x2C gives (1 << 8) | 0x2C = 300, so the largest
					// length is 32767.
					int l = ds.readUnsignedByte();
					if (l >= 128)
						l = ((l & 127) << 8) | ds.readUnsignedByte();
					crc = writePaletteChunk(ds, dos, l);
					break;
				case 2:
					l = ds.readUnsignedByte();
					if (l >= 128)
						l = ((l & 127) << 8) | ds.readUnsignedByte();
					crc = writeDataChunk(ds, dos, l);
					break;
				case 3:
					l = ds.readUnsignedByte();
					if (l >= 128)
						l = ((l & 127) << 8) | ds.readUnsignedByte();
					crc = writeTransparencyChunk(ds, dos, l);
					break;
			}
			// PNG stores the complement of the running CRC, so the value is inverted here for
			// whichever chunk was just written.
			dos.writeInt(~crc);
			if (cmdId == 0)
				dos.write(defaultPalette); // default palette chunk
		}
		dos.writeLong(0x49454E44L); // Trailer
		dos.writeInt(0xAE426082); // Trailer
		dos.flush();
		dos = null;
		byte[] result = os.toByteArray();
		os = null;
		return result;
	}

	/**
	 * The three chunk writers differ only in the type written and the CRC seed. Each writes the
	 * length and type, copies l input bytes while updating the CRC, and leaves the inversion to
	 * readImageBytes.
	 */
	private int writeTransparencyChunk(DataInputStream ds, DataOutputStream dos, int l) throws IOException {
		int chainCRC;
		byte b1;
		dos.writeInt(l);
		dos.writeInt(0x74524E53); // tRNS transparency
		chainCRC = 0xC9468F33;
		for (int i = 0; i < l; i++)
		{
			b1 = (byte) ds.read();
			dos.writeByte(b1);
			chainCRC = crcUpdate(chainCRC, b1);
		}
		return chainCRC;
	}

	private int writeDataChunk(DataInputStream ds, DataOutputStream dos, int l) throws IOException {
		int chainCRC;
		byte b1;
		dos.writeInt(l);
		dos.writeInt(0x49444154); // IDAT data
		chainCRC = 0xCA50F9E1;
		for (int i = 0; i < l; i++)
		{
			b1 = (byte) ds.read();
			dos.writeByte(b1);
			chainCRC = crcUpdate(chainCRC, b1);
		}
		return chainCRC;
	}

	private int writePaletteChunk(DataInputStream ds, DataOutputStream dos, int l) throws IOException {
		int chainCRC;
		byte b1;
		dos.writeInt(l);
		dos.writeInt(0x504C5445); // PLTE palette
		chainCRC = 0xB45776AA;
		for (int i = 0; i < l; i++)
		{
			b1 = (byte) ds.read();
			dos.writeByte(b1);
			chainCRC = crcUpdate(chainCRC, b1);
		}
		return chainCRC;
	}

	private Image createBuiltIn()
	{
		try
		{
			// The low 16 bits give the byte count (147) and the high bits give the first long, so
			// 147 bytes use 19 longs. Byte i comes from long i / 8, shifted right by (i % 8) * 8
			// bits, so i = 9 takes the second-lowest byte of the second long. Any failure,
			// including a call after the array is nulled, returns null.
			int dataSizeMask = 147;
			byte[] data = new byte[dataSizeMask & 0x0000FFFF];
			int dataLongOffset = (dataSizeMask >>> 16);
			long fetched = 0;
			for (int i = 0; i < data.length; i++)
			{
				if ((i & 7) == 0)
					fetched = encodedImage[dataLongOffset + (i >> 3)];
				data[i] = (byte) fetched;
				fetched = fetched >>> 8;
			}
			Image result = Image.createImage(data, 0, data.length);
			data = null;
			System.gc();
			return result;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Entries load in file order, and callback.react(1) is called once for each entry. An
	 * IOException ends loading, but the finally block still closes the stream.
	 */
	public ImageLoader(Reactor callback) throws IOException
	{
		Runtime.getRuntime().gc();
		InputStream is = getClass().getResourceAsStream("/res/images.bin");
		DataInputStream ds = new DataInputStream(is);
		int imgCount = ds.readUnsignedByte();
		images = new Image[imgCount + 1]; // 1 more place for builtin
		rawData = new byte[imgCount][];
		images[imgCount] = createBuiltIn(); // add builtin image
		encodedImage = null; // dispose
		try
		{
			for (int i = 0; i < imgCount; i++)
			{
				int imgId = ds.readUnsignedByte();
				try
				{
					System.gc();
					// Dest shares src's result: the raw byte array if src has one, otherwise the
					// Image reference, so src must appear earlier in the file.
					if (imgId == 255) // copy command
					{
						int dest = ds.readUnsignedByte();
						int src = ds.readUnsignedByte();
						if (rawData[src] != null)
							rawData[dest] = rawData[src];
						else
							images[dest] = images[src];
					}
					else
					{
						// Ids 0 to 2 are rebuilt into PNG bytes but not decoded. For other ids, a
						// decode failure is rethrown as an IOException that names the entry's
						// position.
						boolean isRawData = imgId < 3;
						byte[] imageData = readImageBytes(ds, false);
						if (imageData == null)
							throw new IOException("I can't create image, indx[" + i + "]");
						if (isRawData)
							rawData[imgId] = imageData;
						else
						{
							try
							{
								System.gc();
								images[imgId] = Image.createImage(imageData, 0, imageData.length);
							}
							catch (Exception ex)
							{
								throw new IOException("I can't create image, indx[" + i + "]");
							}
						}
						imageData = null;
					}
				}
				catch (OutOfMemoryError e)
				{
					// Running out of memory on one entry only prints the trace; that id stays null
					// and the loop moves to the next entry.
					e.printStackTrace();
				}
				if (callback != null)
					callback.react(1);
				System.gc();
			}
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ignored)
				{}
				is = null;
			}
			ds = null;
			System.gc();
		}
	}
}
