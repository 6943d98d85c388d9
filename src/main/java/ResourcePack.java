/*
 * Reads named entries from one packed resource opened through the class loader. A single stream
 * and a byte position are shared by all the static methods. open stores the name, opens the stream
 * and parses the index with readHeader. loadEntry checks that the name is in Assets.cachedNames,
 * returns a cached array if one exists, and otherwise seeks to the entry's offset and reads it
 * into the cache. An instance must be constructed before open or seekTo, because both reach the
 * class loader through instance; close clears the index and drops the stream.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourcePack
{

	//-- File management
	public static String resourceName;
	public static InputStream stream = null;
	public static ResourcePack instance = null;
	
	//-- Index
	public static int entryCount = 0;
	private static int position = 0;
	public static String[] entryNames;
	public static int[] entryOffsets;
	public static int[] entrySizes;
	
	//-- Cache
	public static byte[][] cache = new byte[12][];
	public static int currentIndex;
	
	public ResourcePack()
	{
		instance = this;
	}
	
	private static final void collectGarbage()
	{
		System.gc();
	}
	
	public static final boolean open(String name) throws Exception
	{
		resourceName = name;
		stream = instance.getClass().getResourceAsStream(name);
		position = 0;
		
		collectGarbage();
		if (stream != null)
		{
			readHeader();
		}
		collectGarbage();
		
		if (stream != null)
		{
			return true;
		}
		
		return false;
	}
	
	public static final boolean close() throws Exception
	{
		if (stream != null)
		{
			clearIndex();
			stream.close();
			stream = null;
			collectGarbage();
			return true;
		}
		
		return false;
	}
	
	/* Moves forward by skipping, or reopens the resource to move backward. */
	
	private static final void seekTo(int target) throws Exception
	{
		// position counts bytes consumed since the stream was opened, so a backward seek has to
		// reopen the resource and skip from 0.
		if (position == target) { return; }
		
		if (position < target)
		{
			int distance = target - position;
			// A single skip may move fewer bytes than asked; skipBytes repeats it and gives the
			// count really skipped.
			position += new DataInputStream(stream).skipBytes(distance);
			return;
		}
		
		stream.close();
		stream = null;
		
		collectGarbage();
		stream = instance.getClass().getResourceAsStream(resourceName);
		// After reopening, position is what skipBytes reports from 0, not necessarily target.
		position = new DataInputStream(stream).skipBytes(target);
		collectGarbage();
	}
	
	private static final void advancePosition(int count)
	{
		position += count;
	}
	
	/**
	 * Layout: one count byte, then per entry 20 name bytes, a 4-byte little-endian offset and a
	 * 4-byte little-endian size, 28 bytes in all. For example the bytes 10 02 00 00 give 0x0210 =
	 * 528. position ends at 1 + 28 * count, so 57 for two entries.
	 */
	private static final void readHeader() throws Exception
	{
		int offset = 1;
		// & 0xFF keeps the count within 0 to 255; an end-of-stream -1 becomes 255.
		entryCount = stream.read() & 0xFF;
		
		entryNames = new String[entryCount];
		entryOffsets = new int[entryCount];
		entrySizes = new int[entryCount];
		
		final byte[] nameBytes = new byte[20];
		final int[] word = new int[4];
		
		for (int i = 0; i < entryCount; i++)
		{
			fillBytes(nameBytes, (byte) 0);
			
			new DataInputStream(stream).readFully(nameBytes, 0, 20);
			
			// The name ends at the first zero byte, or takes all 20 bytes if there is none.
			entryNames[i] = new String(nameBytes, 0, nulTerminatedLength(nameBytes));
			
			// -------- ------- ------ ----- offset ---- ---- --- --
			
			word[0] = stream.read() & 0xFF;
			word[1] = stream.read() & 0xFF;
			word[2] = stream.read() & 0xFF;
			word[3] = stream.read() & 0xFF;
			
			entryOffsets[i] =
					(word[3] << 24) +
					(word[2] << 16) +
					(word[1] << 8) +
						word[0];
			
			// -------- ------- ------ ----- size ---- ---- --- --
			
			word[0] = stream.read() & 0xFF;
			word[1] = stream.read() & 0xFF;
			word[2] = stream.read() & 0xFF;
			word[3] = stream.read() & 0xFF;
			
			entrySizes[i] =
					(word[3] << 24) +
					(word[2] << 16) +
					(word[1] << 8) +
						word[0];
			
			offset += 28;
		}
		
		position = offset;
	}
	
	protected static final void fillBytes(byte[] bytes, byte value)
	{
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = value;
		}
	}
	
	protected static final int nulTerminatedLength(byte[] bytes)
	{
		int i;
		for (i = 0; i < bytes.length; i++)
		{
			if (bytes[i] == 0) { break; }
		}
		
		return i;
	}
	
	private static final void clearIndex() throws Exception
	{
		for (int i = 0; i < entryCount; i++)
		{
			entryNames[i] = null;
		}
		
		entryNames = null;
		entryOffsets = null;
		entrySizes = null;
		
		entryCount = 0;
		position = 0;
	}
	
	public static final byte[] loadEntry(String name) throws Exception
	{
		// Any name absent from Assets.cachedNames returns null without touching the stream.
		currentIndex = indexOf(Assets.cachedNames, name);
		
		if (currentIndex != -1)
		{
			// A cached entry is returned as the same array on every call.
			if (cache[currentIndex] != null)
			{
				return cache[currentIndex];
			}

			for (int index = 0; index < entryCount; index++)
			{
				if (name.compareTo(entryNames[index]) == 0)
				{
					final int offset = entryOffsets[index];
					final int size = entrySizes[index];

					final byte[] bytes = new byte[entrySizes[index]];

					// seekTo followed by advancePosition leaves position at offset + size, ready
					// for the next forward seek.
					seekTo(offset);
					// A single read may return fewer bytes than asked; readFully repeats it.
					new DataInputStream(stream).readFully(bytes, 0, size);
					advancePosition(size);

					if (currentIndex != -1)
					{
						cache[currentIndex] = bytes;
					}

					return bytes;
				}
			}
		}

		return null;
	}

	private static final int indexOf(String[] names, String s)
	{
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equals(s))
			{
				return i;
			}
		}
		
		return -1;
	}

}
