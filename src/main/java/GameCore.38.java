/*
 * Reads packed game resources and text, and holds small drawing, byte, formatting and record-store
 * helpers. A resource id is mapped to a section stream by selectSection. selectSection seeks to
 * the resource and reads its header byte, and loadResource then parses a typed array tree with
 * readObject, either straight from the stream or from a decompressed buffer. The range-decoder
 * helpers share rangeLow, rangeCode, inputPos and probabilities. String blocks are read into
 * per-block tables and unpacked into String arrays. All state is static, and sectionOffset must
 * follow every byte taken from resourceStream, because seeking relies on it.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCore extends Canvas implements BuildFlags, MoveSink, Runnable
{
	private static int[][] tileMap;
	private static int lastEffect;
	private static int effectChannel;
	private static int effectSlot;
	private static int[] introTable;
	private static Sprite[] bullets;
	private static int fxChannel;
	private static int levelIndex;
	private static int loadTarget;
	private static int firstBootHintHandled;
	private static Animator[] enemyGroups;
	private static short[][] patternBank;
	private static Animator pauseLabel;
	private static Animator secondaryAnimator;
	private static short[][] effectPatterns;
	private static Sprite overlaySprite;
	private static Animator overlayAnimator;
	private static String pauseContinue;
	private static String localeLanguage;
	private static int[][] layoutTable;

	private static Image[] images;

	public static Renderer[] sprites;

	private static Renderer chipHost;

	/**
	 * drawImageRegion draws into this shared Graphics rather than one passed in, so it must be set
	 * before that method is used.
	 */
	public static Graphics graphics = null;
	static Display display;
	private static MIDlet midlet;
	static GameCore gameThread;

	private static Hashtable cachedResources;
	private static Random random;

	// resource loading things
	private static String resourceBaseName;
	private static InputStream resourceStream;

	/**
	 * skipBytes uses InputStream.skip only when this is 3; any other value makes it read and
	 * discard the bytes.
	 */
	private static int streamMode;
	private static int sectionOffset;      // position in the current stream
	/**
	 * Byte positions of the resources in the current section, indexed by id minus the section's
	 * first id; entry i+1 marks where entry i ends.
	 */
	private static int[] sectionOffsets;
	private static short offsetCount;      // number of entries in offsetTable2
	private static short[] offsetTable2;   // first resource id of each section
	/**
	 * Index into offsetTable2 of the open section; 0 opens the base name itself, any other index
	 * opens base name + "." + index.
	 */
	private static int currentSection;
	/**
	 * Set by selectSection from a resource's header byte, with 127 already removed when the
	 * resource is compressed.
	 */
	static int angleScale;
	private static boolean compressed;

	private static byte[] skipBuffer;      // temp buffer when skipping bytes
	/**
	 * Filled once by loadStringTable with one UTF-8 byte array per entry, which getResourceString
	 * then decodes.
	 */
	private static byte[][] stringTable;

	// range decoder state
	private static byte[] rangeInput;
	/**
	 * rangeLow is the current range width and rangeCode the code value inside it; decodeBit keeps
	 * both in step.
	 */
	private static long rangeLow;
	private static long rangeCode;
	private static int inputPos;
	/**
	 * Adaptive 11-bit probabilities of a 0 bit, where 2048 means certain; decodeBit updates each
	 * one after use.
	 */
	private static short[] probabilities;

	/**
	 * Counts bytes taken through readUnsignedByte and readFully; loadResource adds it to
	 * sectionOffset after parsing straight from resourceStream.
	 */
	private static int bytesRead;

	// string blocks
	private static String stringEncoding;
	/**
	 * Maps each of 32 slots to the block number loaded into it, or -1 when empty; the other block
	 * arrays are indexed by block number.
	 */
	private static int[] stringBlockIds;
	private static byte[][] stringBlockData;
	private static int[] stringBlockCounts;
	private static int[][] stringBlockOffsets;
	private static String[][] stringBlocks;

	private static String label0;
	private static String label1;
	private static String label2;
	private static String label3;
	private static String label4;
	private static String label5;
	private static String label6;
	private static String label7;
	private static String label8;
	private static String label9;
	private static String label10;
	private static String label11;
	private static String label12;
	private static String label13;
	private static String label14;

	private static RecordStore recordStore; // currently open record store

	/**
	 * Positions resourceStream at the payload of resource id and returns the payload length
	 * without the header byte. The section is the last offsetTable2 entry not above id: with {0,
	 * 40, 90} and id 57 the scan stops at index 1, so base + ".1" is read and the local entry is
	 * 57 - 40 = 17.
	 */
	static int selectSection(int id)
	{
		int tileId;
		int tileLength;

		// find section
		int sectionIndx = offsetCount - 1;

		while ((sectionIndx >= 0) && (offsetTable2[sectionIndx] > id))
		{
			sectionIndx--;
		}

		// new section
		if (sectionIndx != currentSection)
		{
			currentSection = sectionIndx;

			// close any old streams
			releaseStreams();

			if (currentSection == 0)
			{
				final String openRd = resourceBaseName;

				resourceBaseName = null;

				openLevel(openRd);
			}
			else
			{
				resourceStream = openStream(resourceBaseName + "." + currentSection);

				buildOffsetTable();
			}
		}
		// same section
		else
		{
			// The section is unchanged but its stream may have been closed elsewhere, so it is
			// reopened without touching the offset table.
			if (resourceStream == null)
			{
				if (currentSection == 0)
				{
					final String tmp = resourceBaseName;
					resourceBaseName = null;

					openLevel(tmp);
				}
				else
				{
					resourceStream = openStream(resourceBaseName + "." + currentSection);
				}
			}
		}

		// locate the resource inside the section
		final int from = id - offsetTable2[currentSection];
		tileId       = sectionOffsets[from];
		tileLength   = sectionOffsets[1 + from] - tileId;

		// seek
		if (sectionOffset != tileId)
		{
			int skip = tileId;

			if (sectionOffset > tileId)
			{
				closeStreamHandle();

				// reopen again
				if (currentSection == 0)
				{
					resourceStream = openStream(resourceBaseName);
				}
				else
				{
					resourceStream = openStream(resourceBaseName + "." + currentSection);
				}
			}
			else
			{
				skip -= sectionOffset;
			}

			skipBytes(skip);
		}

		// read (first byte)
		compressed = false;

		// The first byte of a non-empty resource is a header: 130 means compressed with angleScale
		// 3, while 20 means uncompressed with angleScale 20. The length returned leaves this byte
		// out.
		if (tileLength > 0)
		{
			angleScale = readByte() & 255;

			// compressed
			if (angleScale >= 127)
			{
				angleScale -= 127;
				compressed = true;
			}

			tileLength--;
		}

		return tileLength;
	}

	static final byte[] getBlockBytes(int id)
	{
		return loadCompressedResource(id);
	}

	/**
	 * Advances the stream and sectionOffset by n. Outside mode 3, bytes are read in 256-byte
	 * chunks into a shared scratch buffer, so n = 600 reads 256, 256, then 88, and readBytesInto
	 * does the offset update.
	 */
	private static void skipBytes(int n)
	{
		if (n == 0)
		{
			return;
		}

		if (streamMode != 3)
		{
			if (skipBuffer == null)
			{
				skipBuffer = new byte[256];
			}

			while (n > 256)
			{
				readBytesInto(skipBuffer, 0, 256);
				n -= 256;
			}

			if (n > 0)
			{
				readBytesInto(skipBuffer, 0, n);
			}
		}
		else
		{
			// In mode 3 the offset is bumped once up front, and skip is repeated because it may
			// consume fewer bytes than asked.
			sectionOffset += n;

			try
			{
				while (n > 0)
				{
					n -= resourceStream.skip((long)n);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Returns the next byte as 0-255, or -1 at end of stream, or 0 if the read throws.
	 * sectionOffset grows by one on every call, whatever the result.
	 */
	static int readByte()
	{
		int result = 0;

		try
		{
			result = resourceStream.read();
		}
		catch (Exception ioe)
		{
		}

		sectionOffset++;

		return result;
	}

	// LittleEndian
	static int readLittleShort()
	{
		// Java evaluates the operands left to right, so the first byte read becomes the low 8
		// bits: 0x34 then 0x12 gives 0x1234.
		return (readByte() & 0xff) | ((readByte() & 0xff) << 8);
	}

	// LittleEndian
	static int readLittleInt()
	{
		return (readByte() & 0xff) | ((readByte() & 0xff) << 8) | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 24);
	}

	// always fills the buffer from index 0
	private static int readBytesInto(byte[] buffer, int offset, int amount)
	{
		int pos = 0;
		int left = amount;

		try
		{
			// Loops because InputStream.read may return fewer bytes than asked; sectionOffset then
			// grows by the full amount requested.
			while (left > 0)
			{
				int readed = resourceStream.read(buffer, pos, left);

				left -= readed;
				pos += readed;
			}
		}
		catch (Exception ioe)
		{
		}

		sectionOffset += amount;

		return amount;
	}

	/**
	 * Parses resource id into a typed array tree. A compressed resource is expanded into a byte
	 * array and parsed from memory; otherwise it is parsed straight from resourceStream.
	 */
	private static Object loadResource(int id)
	{
		Object array;
		final int   resourceId  = id;

		// find the correct section
		selectSection(resourceId);

		// Reset here because readObject counts only through bytesRead, which is added to
		// sectionOffset below in the uncompressed case.
		bytesRead = 0;

		if (compressed)
		{
			InputStream inputStream;
			final int   copyOffset  = resourceId;

			final byte[] buffer = loadCompressedResource(copyOffset);
			inputStream = new ByteArrayInputStream(buffer);

			array = readObject((InputStream)(inputStream));
		}
		else
		{
			array = readObject(resourceStream);

			sectionOffset += bytesRead;
		}

		// return
		return array;
	}

	/**
	 * Runs only once. The format is a count byte, then that many entries, each a one-byte length
	 * followed by its bytes, so no entry exceeds 255 bytes. The current resourceStream is set
	 * aside and restored afterwards.
	 */
	private static void loadStringTable(String resourceName)
	{
		// only load when required
		if (stringTable == null)
		{
			final InputStream saved = resourceStream;

			resourceStream = openStream(resourceName);

			// get number of objects
			int objectCount = readByte();

			stringTable = new byte[objectCount][];

			for (int i = 0; i < objectCount; i++)
			{
				final int size = readByte();
				stringTable[i] = new byte[size];

				readBytesInto(stringTable[i], 0, size);
			}

			try
			{
				resourceStream.close();
			}
			catch (Exception ioe)
			{
			}

			resourceStream = saved;
		}
	}

	static String getResourceString(int id)
	{
		// Ids past the table and decoding failures both give an empty string.
		if (id >= stringTable.length)
		{
			return "";
		}

		try
		{
			return new String(stringTable[id], "UTF-8");
		}
		catch (Exception e)
		{
		}

		return "";
	}

	/**
	 * Decodes numBits bits, most significant first, by walking a tree of probabilities where node
	 * n has children 2n and 2n+1; the start bit is stripped at the end. Bits 1,0,1 with numBits 3
	 * visit nodes 1, 3, 6, 13, and 13 - 8 gives 5.
	 */
	private static int decodeBitTree(int probBase, int numBits)
	{
		int result = 1;

		for (int i = numBits; i > 0; i--)
		{
			result = (result << 1) + decodeBit(probBase + result);
		}

		return result - (1 << numBits);
	}

	// range decoder: decodes one bit and adapts its probability
	private static int decodeBit(int probBase)
	{
		// bound splits the range in proportion to the probability of a 0: with rangeLow 0x80000000
		// and probability 1024, bound is 0x40000000, half the range.
		long bound = (rangeLow >> 11) * probabilities[probBase];

		// A code below bound decodes 0. The range shrinks to bound, and the probability moves 1/32
		// of the way toward 2048, so 1024 becomes 1056.
		if (rangeCode < bound)
		{
			rangeLow = bound;

			probabilities[probBase] += (2048 - probabilities[probBase]) >> 5;

			// Once the range drops below 2^24, one more input byte is shifted into the code and
			// the range is scaled by 256, keeping at least 24 bits of precision.
			if (rangeLow < 16777216L)
			{
				rangeCode = (rangeCode << 8) | (rangeInput[inputPos++] & 0xFF);
				rangeLow <<= 8;
			}

			return 0;
		}
		else
		{
			// A 1 removes the lower part from both range and code, and the probability of a 0
			// loses 1/32 of itself, so 1024 becomes 992.
			rangeLow -= bound;
			rangeCode -= bound;

			probabilities[probBase] -= probabilities[probBase] >> 5;

			if (rangeLow < 16777216L)
			{
				rangeCode = rangeCode << 8 | (rangeInput[inputPos++] & 0xFF);
				rangeLow <<= 8;
			}

			return 1;
		}
	}

	/**
	 * Same tree walk as decodeBitTree, but bit i is placed at position i, least significant first:
	 * bits 1,1,0 give symbol 3.
	 */
	private static int decodeReverseBits(int probBase, int numBits)
	{
		int node = 1, symbol = 0;

		for (int i = 0; i < numBits; i++)
		{
			final int bit = decodeBit(probBase + node);
			node += node + bit;
			symbol |= bit << i;
		}

		return symbol;
	}

	/**
	 * Two choice bits at probBase and probBase+1 pick a range. 0 gives 0-7 from a 3-bit tree per
	 * state, 10 gives 8-15 from a second per-state tree, and 11 gives 16-271 from one shared 8-bit
	 * tree. With 8 entries per state, offsets 2 to 130 leave room for states 0 to 15. In state 2,
	 * bits 1,0 and then tree value 5 give 13.
	 */
	private static int decodeLength(int probBase, int state)
	{
		if (decodeBit(probBase) == 0)
		{
			return decodeBitTree(probBase + 2 + (state << 3), 3);
		}

		if (decodeBit(probBase + 1) == 0)
		{
			return 8 + decodeBitTree(probBase + 130 + (state << 3), 3);
		}

		return 16 + decodeBitTree(probBase + 258, 8);
	}

	/**
	 * Intersects with the current clip; the last two parameters are ignored.
	 */
	private static void clipToRect(Graphics g, int x, int y, int width, int height, boolean arg1, int dummy)
	{
		g.clipRect(x, y, width, height);
	}

	/**
	 * Replaces the clip outright, unlike clipToRect; the last two parameters are ignored.
	 */
	private static void setClipRegion(Graphics g, int x, int y, int width, int height, boolean arg1, int dummy)
	{
		g.setClip(x, y, width, height);
	}

	static final void drawLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, y1, x2, y2);
	}

	static final void fillRect(Graphics g, int x, int y, int width, int height)
	{
		g.fillRect(x, y, width, height);
	}

	static final void drawRect(Graphics g, int x, int y, int width, int height)
	{
		g.drawRect(x, y, width, height);
	}

	private static void drawRoundedBox(Graphics g, int x, int y, int width, int height, int arcW, int arcH)
	{
		// the width is fixed at 546 and arcW and arcH at 9 each
		g.drawRoundRect(x, y, 546, height, 9, 9);
	}

	/**
	 * Anchor and horizontalFlip are ignored, so the image is always placed top-left at x, y; any
	 * exception from drawing is dropped.
	 */
	private static void drawImageAt(Graphics g, Image img, int x, int y, int anchor, boolean horizontalFlip)
	{
		try
		{
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		catch (Exception exception)
		{
			return;
		}
	}

	/**
	 * Trims the source rectangle to the image before drawRegion, which throws for a source area
	 * outside the image. srcX -10 with width 50 becomes srcX 0 with width 40, and on a
	 * 30-pixel-wide image width 40 is cut to 30. Transform and anchor are ignored, and an empty
	 * result draws nothing.
	 */
	private static void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY, int anchor)
	{
		if (srcX < 0)
		{
			width += srcX;
			srcX = 0;
		}

		if ((srcX + width) >= image.getWidth())
		{
			width += (image.getWidth() - (srcX + width));
		}

		if (srcY < 0)
		{
			height += srcY;
			srcY = 0;
		}

		if ((srcY + height) >= image.getHeight())
		{
			height += (image.getHeight() - (srcY + height));
		}

		if ((height > 0) && (width > 0))
		{
			try
			{
				graphics.drawRegion(image, srcX, srcY, width, height, 0, dstX, dstY, Graphics.TOP | Graphics.LEFT);
			}
			catch (Exception exception)
			{
				return;
			}
		}
	}

	static final void drawTransformedRgb(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean reverseColorMapping, boolean override, int transform, int vertalign, boolean mirror)
	{
		if (transform != 0)
		{
			// flip width and height
			if ((transform & 0x4) != 0)
			{
				int aux = width;
				width = height;
				height = aux;
				scanlength = width;
			}

			rgb = Renderer.transformRgb(rgb, width, height, transform);
		}

		// The translation is undone and added back into x and y by hand around drawRGB, then
		// restored, so the pixels land where x, y map under the current translation. The
		// vertalign, override and mirror arguments are not used.
		int realX = g.getTranslateX();
		int realY = g.getTranslateY();

		// reset translation
		g.translate(-realX, -realY);

		g.drawRGB(rgb, offset, scanlength, x + realX, y + realY, width, height, reverseColorMapping);

		// restore old translation
		g.translate(realX,  realY);
	}

	public static final void getImageRgb(Image image, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height)
	{
		image.getRGB(rgbData, offset, scanlength, x, y, width, height);
	}

	// returns the offset after the written value
	private static int writeByte(byte[] data, int offset, byte value)
	{
		data[offset++] = value;

		return offset;
	}

	// returns the offset after the written value
	static int writeShort(byte[] data, int offset, short value)
	{
		data[offset++] = (byte)value;
		data[offset++] = (byte)(value >>> 8);

		return offset;
	}

	// returns the offset after the written value
	static int writeInt(byte[] data, int offset, int value)
	{
		// 0x12345678 is stored as 78 56 34 12.
		data[offset++] = (byte)(value >>>  0);
		data[offset++] = (byte)(value >>>  8);
		data[offset++] = (byte)(value >>> 16);
		data[offset++] = (byte)(value >>> 24);

		return offset;
	}

	// signed short
	static short readShort(byte[] data, int offset)
	{
		// Reverses writeShort, and the cast keeps the sign, so bytes FF FF read back as -1.
		return (short)((short)(data[offset++] & 0xFF) | (short)((data[offset] & 0xFF) << 8));
	}

	static int readInt(byte[] data, int offset)
	{
		return ((data[offset++] & 0xFF)) | ((data[offset++] & 0xFF) <<  8) | ((data[offset++] & 0xFF) << 16) | ((data[offset] & 0xFF) << 24);
	}

	static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length)
	{
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	/**
	 * Header byte: the low 3 bits give the type, bit 3 selects a 16-bit rather than 8-bit size,
	 * and the high nibble gives width or depth. Type 0 is bytes, 1 is shorts, 2 is ints, and 3-7
	 * are nested arrays whose children are parsed recursively. Header 0x02 then size 3 and bytes
	 * FF 01 02 give int[]{-1, 1, 2}, since byte-wide values are sign-extended. Any exception,
	 * including a child of the wrong array type, makes the result null.
	 */
	private static Object readObject(InputStream inputStream)
	{
		try
		{
			int flagBeforeID = 0;
			int flagID = 0;
			int size = 0;
			Object container = null;

			int headerBody;

			headerBody = readUnsignedByte(inputStream);
			flagBeforeID = headerBody >> 4;
			flagID = headerBody & 0x07;

			if ((headerBody & 0x08) != 0)
			{
				size = readUnsignedShort(inputStream);
			}
			else
			{
				size = readUnsignedByte(inputStream);
			}

			switch (flagID)
			{
				case 0:
				{
					byte[] nestedContainer = new byte[size];

					for (int i = 0; i < size; i++)
					{
						nestedContainer[i] = (byte)readUnsignedByte(inputStream);
					}

					container = nestedContainer;
					break;
				}

				case 1:
				{
					short[] shorts = new short[size];

					if (flagBeforeID == 0)
					{
						for (int i = 0; i < size; i++)
						{
							shorts[i] = (byte)readUnsignedByte(inputStream);
						}
					}
					else
					{
						for (int i = 0; i < size; i++)
						{
							shorts[i] = (short)(readUnsignedShort(inputStream));
						}
					}

					container = shorts;

					break;
				}

				case 2:
				{
					int[] ints = new int[size];

					if (flagBeforeID == 0)
					{
						for (int i = 0; i < size; i++)
						{
							ints[i] = (byte)readUnsignedByte(inputStream);
						}
					}
					else if (flagBeforeID == 1)
					{
						for (int i = 0; i < size; i++)
						{
							ints[i] = (short)readUnsignedShort(inputStream);
						}
					}
					else
					{
						for (int i = 0; i < size; i++)
						{
							ints[i] = readIntFromStream(inputStream);
						}
					}

					container = ints;
					break;
				}

				default:
				{
					Object[] nestedContainer;
					// data type
					switch (flagID & 0x03)
					{
						case 0:
							if (flagBeforeID == 2)
							{
								nestedContainer = new byte[size][];
							}
							else
							{
								nestedContainer = new byte[size][][];
							}

							break;

						case 1:
							if (flagBeforeID == 2)
							{
								nestedContainer = new short[size][];
							}
							else
							{
								nestedContainer = new short[size][][];
							}

							break;

						default:
							if (flagBeforeID == 2)
							{
								nestedContainer = new int[size][];
							}
							else
							{
								nestedContainer = new int[size][][];
							}

							break;
					}

					for (int i = 0; i < size; i++)
					{
						nestedContainer[i] = readObject(inputStream);
					}

					container = nestedContainer;
					break;
				}
			}

			// return
			return container;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static int readUnsignedByte(InputStream inputStream)
	throws IOException
	{
		// Only real bytes are counted; the -1 returned at end of stream does not add to bytesRead.
		final int result = inputStream.read();

		if (result >= 0)
		{
			bytesRead++;
		}

		return result;
	}

	private static int readUnsignedShort(InputStream inputStream)
	throws IOException
	{
		return (readUnsignedByte(inputStream) & 0xFF) | ((readUnsignedByte(inputStream) & 0xFF) << 8);
	}

	private static int readIntFromStream(InputStream inputStream)
	throws IOException
	{
		return	(readUnsignedByte(inputStream) & 0xFF)       |
			((readUnsignedByte(inputStream) & 0xFF) << 8)  |
			((readUnsignedByte(inputStream) & 0xFF) << 16) |
			((readUnsignedByte(inputStream) & 0xFF) << 24)
		;
	}

	// always fills the buffer from index 0
	private static int readFully(InputStream stream, byte[] buffer, int offset, int length)
	{
		int left = length;
		int off = 0;
		try
		{
			while (left > 0)
			{
				int numOfBytesRead = stream.read(buffer, off, left);
				left -= numOfBytesRead;
				off += numOfBytesRead;
			}
		}
		catch (Exception e)
		{
		}
		// bytesRead grows by the length requested, even if fewer bytes arrived before an
		// exception.
		bytesRead += length;
		return length;
	}

	/**
	 * Maps 0-14 to label0 through label14 and any other id to null.
	 */
	private static String getLabel2(int id)
	{
		switch (id)
		{
			case 0:
			{
				return label0;
			}

			case 1:
			{
				return label1;
			}

			case 2:
			{
				return label2;
			}

			case 3:
			{
				return label3;
			}

			case 4:
			{
				return label4;
			}

			case 5:
			{
				return label5;
			}

			case 6:
			{
				return label6;
			}

			case 7:
			{
				return label7;
			}

			case 8:
			{
				return label8;
			}

			case 9:
			{
				return label9;
			}

			case 10:
			{
				return label10;
			}

			case 11:
			{
				return label11;
			}

			case 12:
			{
				return label12;
			}

			case 13:
			{
				return label13;
			}

			case 14:
			{
				return label14;
			}

			default:
			{
				return null;
			}
		}
	}

	/**
	 * Reads a block number byte and a 4-byte string count capped at 1024, matching the 10-bit
	 * index in getString. Then come count end offsets, with entry 0 left at 0, and the data, whose
	 * size is the last offset. Count 2 with offsets 5 and 9 gives strings at bytes 0-4 and 5-8.
	 * Returns the block number read, or 0 if even that failed.
	 */
	private static int loadStringBlock(InputStream inputStream)
	{
		int block = 0;

		try
		{
			// block number
			block = readUnsignedByte(inputStream);

			// number of strings
			stringBlockCounts[block] = readIntFromStream(inputStream);

			if (stringBlockCounts[block] > 1024)
			{
				stringBlockCounts[block] = 1024;
			}

			stringBlockOffsets[block] = new int[stringBlockCounts[block] + 1];

			for (int i = 1; i < (stringBlockCounts[block] + 1); i++)
			{
				stringBlockOffsets[block][i] = readIntFromStream(inputStream);
			}

			stringBlockData[block] = new byte[stringBlockOffsets[block][stringBlockCounts[block]]];

			readFully(inputStream, stringBlockData[block], 0, stringBlockData[block].length);
		}
		catch (Exception e)
		{
		}

		return block;
	}

	/**
	 * Clears whatever block slot 0 held, opens the file and reads its resource 0 into slot 0. The
	 * 32-entry tables are created on first use with every slot set to -1. Streams are released
	 * before unpacking, since unpacking only needs the block's byte data.
	 */
	private static void loadStringFile(String fileName, int block)
	{
		int slot = 0;
		String name = fileName;

		releaseStringBlock(slot);
		openLevel(name);
		selectSection(slot);

		if (stringBlockIds == null)
		{
			stringBlockIds = new int[32];

			for (int i = 0; i < 32; i++)
			{
				stringBlockIds[i] = -1;
			}

			stringBlockData = new byte[32][];
			stringBlockOffsets = new int[32][];
			stringBlockCounts = new int[32];
			stringBlocks = new String[32][];
		}

		if (compressed)
		{
			byte[] buffer = loadCompressedResource(slot);
			ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
			stringBlockIds[slot] = loadStringBlock(stream);
		}
		else
		{
			stringBlockIds[slot] = loadStringBlock(resourceStream);
		}

		releaseStreams();
		unpackStringBlock(stringBlockIds[slot]);
	}

	private static void reloadStringBlock(String fileName, int block)
	{
		String name = fileName;

		// Does nothing until loadStringFile has created the tables; block is used both as the
		// resource id and as the slot.
		if (stringBlockIds != null && stringBlockData != null)
		{
			openLevel(name);
			selectSection(block);

			if (compressed)
			{
				byte[] buffer = loadCompressedResource(block);
				ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
				stringBlockIds[block] = loadStringBlock(stream);
			}
			else
			{
				stringBlockIds[block] = loadStringBlock(resourceStream);
			}

			releaseStreams();
			unpackStringBlock(stringBlockIds[block]);
		}
	}

	// id holds the block in the upper bits and the string index in the lower 10 bits
	private static String getString(int id)
	{
		// For example, id 2053 is 2 << 10 | 5, which is block 2, index 5.
		int block = id >> 10;
		int index = id & 0x3ff;

		// Unpacked strings take precedence. Otherwise the bytes between this offset and the next
		// are decoded with stringEncoding, and an empty span or any failure gives null.
		if (stringBlocks != null && stringBlocks[block] != null)
		{
			return stringBlocks[block][index];
		}

		try
		{
			int length = stringBlockOffsets[block][index + 1] - stringBlockOffsets[block][index];

			if (length == 0)
			{
				return null;
			}

			return new String(stringBlockData[block], stringBlockOffsets[block][index], length, stringEncoding);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// decodes all strings of a block and frees the raw data
	private static void unpackStringBlock(int block)
	{
		if (stringBlockCounts[block] == 0)
		{
			return;
		}

		// stringBlocks[block] must stay null until the loop ends, or getString would read from the
		// array being built instead of decoding the raw bytes.
		String[] strings = new String[stringBlockCounts[block]];

		for (int i = 0; i < stringBlockCounts[block]; i++)
		{
			strings[i] = getString(i + (block << 10));
		}

		stringBlocks[block] = strings;
		stringBlockOffsets[block] = null;
		stringBlockData[block] = null;
		System.gc();
	}

	/**
	 * Drops every string and the raw data of the block held by slot, resets its count and marks
	 * the slot empty; an empty slot is left as is.
	 */
	private static void releaseStringBlock(int slot)
	{
		if (stringBlockIds != null)
		{
			int block = stringBlockIds[slot];

			if (block == -1)
			{
				return;
			}

			if (stringBlocks[block] != null)
			{
				for (int i = 0; i < stringBlockCounts[block]; i++)
				{
					stringBlocks[block][i] = null;
				}

				stringBlocks[block] = null;
			}

			stringBlockOffsets[block] = null;
			stringBlockData[block] = null;
			stringBlockCounts[block] = 0;
			stringBlockIds[slot] = -1;
		}
	}

	// groups the digits by thousands with the separator of the given language
	private static String formatNumber(int number, int language)
	{
		String space = " ";

		// Values below 1000, including every negative, and unknown language codes come back as
		// plain digits.
		if (number < 1000)
		{
			return "" + number;
		}

		String separator = "";

		switch (language)
		{
			case 0:
			case 7:
			case 8:
			case 9:
				separator = ",";
				break;

			case 1:
			case 5:
				separator = ".";
				break;

			case 2:
			case 4:
			case 6:
			case 10:
				if (number >= 10000)
				{
					separator = space;
				}
				break;

			case 3:
			case 12:
			case 13:
				separator = space;
				break;

			case 11:
			case 14:
				if (number >= 10000)
				{
					separator = ".";
				}
				break;

			default:
				return "" + number;
		}

		String result = "";
		int group = number % 1000 < 0 ? -(number % 1000) : number % 1000;
		int rest = number / 1000;

		// Groups are built from the right. 1234567 with language 0 gives "567", then ",567", then
		// "234,567", and the last group is prefixed unpadded to make "1,234,567". With an empty
		// separator 5000 becomes "000" and then "5000".
		while (group != 0 || rest != 0)
		{
			if (group < 10)
			{
				result = "00" + (group < 0 ? -group : group) + result;
			}
			else if (group < 100)
			{
				result = "0" + (group < 0 ? -group : group) + result;
			}
			else
			{
				result = (group < 0 ? -group : group) + result;
			}

			group = rest % 1000;

			if ((rest /= 1000) != 0)
			{
				result = separator + result;
				continue;
			}

			if (group != 0)
			{
				result = group + separator + result;
				group = 0;
			}
		}

		return result;
	}

	// replaces each "%sN" (N = 0..9) with args[N]
	private static String formatString(String text, String[] args)
	{
		String result = "";

		// Text with no '%' is returned unchanged.
		if (text.indexOf('%') < 0)
		{
			return text;
		}

		int start = 0;
		int pos = 0;

		do
		{
			// A '%' at the end, or one not followed by 's' and a digit, is kept as written. "Score
			// %s0 of %s1" with {"5", "9"} gives "Score 5 of 9"; each digit used needs a matching
			// element in args.
			if ((pos = text.indexOf('%', pos)) >= 0 && pos != text.length() - 1)
			{
				if (text.charAt(pos + 1) == 's')
				{
					int argIndex = -1;

					if (pos + 2 < text.length())
					{
						argIndex = text.charAt(pos + 2) - '0';
					}

					if (argIndex >= 0 && argIndex <= 9)
					{
						String head = result + text.substring(start, pos);
						result = head + args[argIndex];
						pos = start = pos + 3;
					}
					else
					{
						pos++;
					}
				}
				else
				{
					pos++;
				}
			}
			else
			{
				result = result + text.substring(start);
				pos = -1;
			}
		}
		while (pos >= 0);

		return result;
	}

	private static boolean isStringBlockLoaded(int slot)
	{
		if (stringBlockIds == null)
		{
			return false;
		}

		// Slots at 32 and above are reported as not loaded, because the slot table has only 32
		// entries.
		if (slot >= 32)
		{
			return false;
		}

		if (stringBlockIds[slot] >= 0)
		{
			return true;
		}

		return false;
	}

	private static void closeRecordStore()
	{
		// is open?
		if (recordStore == null)
		{
			return;
		}

		// close
		try
		{
			// Errors while closing are ignored, and the field is cleared either way, so a later
			// open starts afresh.
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
		}

		recordStore = null;
	}

	private static void openRecordStore(String name)
	throws RecordStoreException
	{
		// The true flag creates the store if it does not exist yet.
		recordStore = RecordStore.openRecordStore(name, true);
	}

	/**
	 * Returns record 1 of the named store, or null when the store is empty or cannot be read. The
	 * store is closed on every path.
	 */
	private static byte[] readRecordBytes(String name)
	{
		// read
		byte[] data = null;

		try
		{
			// open RMS and get data
			openRecordStore(name);

			if (recordStore.getNumRecords() > 0)
			{
				data = recordStore.getRecord(1);
			}
		}
		catch (RecordStoreException rse)
		{
			data = null;
		}

		// close RMS
		closeRecordStore();

		return data;
	}
}
