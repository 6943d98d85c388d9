/*
 * Reads named entries out of one packed archive resource and keeps every piece of state in static
 * fields. open() reads the archive's index of names, offsets and sizes, and loadImage and
 * loadBytes then look an entry up by name, seek to its offset and read its bytes, caching each
 * result in a fixed slot. A ResourceArchive must be constructed before open, because open and
 * seekTo use instance to locate the resource. Reading entries in increasing offset order avoids
 * the reopen that a backward seek needs. close() discards the index and the stream.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceArchive
{
    public static InputStream stream = null;
    public static ResourceArchive instance = null;
    public static int count = 0;
    /**
     * Byte offset in the archive where the stream will read next; seekTo computes skip distances
     * from it, so it must always match the stream.
     */
    private static int position = 0;
    public static String[] names;
    public static int[] offsets;
    public static int[] sizes;
    /**
     * Slots from 0 hold baseImageNames entries, slots from 5 hold extraImageNames entries, slot 17
     * holds hud.png and slot 18 holds text.png.
     */
    public static Image[] images = new Image[19];
    /**
     * Slots from 0 hold primary entries, from 5 secondary, from 31 tertiary and from 34
     * quaternary, each offset by the entry's position in its GameData list.
     */
    public static byte[][] dataCache = new byte[50][];
	public static String currentName;
    /**
     * Position of the last requested name within the GameData list that matched, or -1 if no list
     * matched; the load methods use it to pick the cache slot.
     */
    public static int lastIndex = 0;

    public ResourceArchive()
    {
		instance = this;
    }

    public final void clearInstance()
    {
        instance = null;
    }

    private static final void collectGarbage()
    {
        System.gc();
    }

    public static final boolean open(String name)
        throws Exception
    {
		currentName = name;
        // If the resource is missing, stream stays null, the index is not read and open returns
        // false.
        stream = instance.getClass().getResourceAsStream(name);
        position = 0;
        collectGarbage();
        if (stream != null)
            readIndex();
        collectGarbage();
        if (stream != null)
            return true;
        else
            return false;
    }

    public static final boolean close()
        throws Exception
    {
        if (stream != null)
        {
            clearIndex();
            stream.close();
            stream = null;
            collectGarbage();
            return true;
        } else
        {
            return false;
        }
    }

    // seeking backwards reopens the resource and skips from the start
    private static final void seekTo(int targetPosition)
        throws Exception
    {
        // Moving forward skips the difference; for example, going from position 29 to 100 skips 71
        // bytes.
        if (position == targetPosition)
            return;
        if (position < targetPosition)
        {
            int distance = targetPosition - position;
            if (new DataInputStream(stream).skipBytes(distance) != distance)
                throw new Exception("Failed to move file pointer.");
            position = targetPosition;
        } else
        {
            stream.close();
            stream = null;
            collectGarbage();
            stream = instance.getClass().getResourceAsStream(currentName);
            // The reopened stream starts at byte 0, so it skips the full target offset; a short
            // skip at end of data throws.
            if (new DataInputStream(stream).skipBytes(targetPosition) != targetPosition)
                throw new Exception("Failed to move file pointer.");
            position = targetPosition;
            collectGarbage();
        }
    }

    private static final void advance(int amount)
    {
        position += amount;
    }

    // index: entry count byte, then per entry a 20-byte name and little-endian offset and size
    private static final void readIndex()
        throws Exception
    {
        // Starts at 1 for the count byte, and each entry adds 28 bytes (a 20-byte name plus two
        // 4-byte integers), so with 3 entries the data begins at position 85.
        int bytesRead = 1;
        byte[] nameBytes = new byte[20];
        int bytes[] = new int[4];
        // The count is a single unsigned byte, so the index holds at most 255 entries.
        count = stream.read() & 0xff;
        names = new String[count];
        offsets = new int[count];
        sizes = new int[count];
        for (int i = 0; i < count; i++)
        {
            fill(nameBytes, (byte)0);
            new DataInputStream(stream).readFully(nameBytes, 0, 20);
            // The name ends at the first zero byte, or uses all 20 bytes if there is none.
            names[i] = new String(nameBytes, 0, nullTerminatedLength(nameBytes));
            bytes[0] = stream.read() & 0xff;
            bytes[1] = stream.read() & 0xff;
            bytes[2] = stream.read() & 0xff;
            bytes[3] = stream.read() & 0xff;
            // Least significant byte first: bytes 0x10, 0x02, 0x00, 0x00 give 0x0210 = 528.
            offsets[i] = (bytes[3] << 24) + (bytes[2] << 16) + (bytes[1] << 8) + bytes[0];
            bytes[0] = stream.read() & 0xff;
            bytes[1] = stream.read() & 0xff;
            bytes[2] = stream.read() & 0xff;
            bytes[3] = stream.read() & 0xff;
            sizes[i] = (bytes[3] << 24) + (bytes[2] << 16) + (bytes[1] << 8) + bytes[0];
            bytesRead += 28;
        }

        position = bytesRead;
    }

    protected static final void fill(byte[] buffer, byte value)
    {
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = value;

    }

    /**
     * Returns the count of bytes before the first zero, or buffer.length if no zero is found.
     */
    protected static final int nullTerminatedLength(byte[] buffer)
    {
        int length = 0;
        while (length < buffer.length && buffer[length] != 0) 
			length++;
        return length;
    }

    private static final void clearIndex()
        throws Exception
    {
        for (int i = 0; i < count; i++)
            names[i] = null;

        names = null;
        offsets = null;
        sizes = null;
        count = 0;
        position = 0;
    }

    public static final Image loadImage(String name)
        throws Exception
    {
		int index = 0;
		Image image = null;
		int flag = 0;
        int cacheBase = 0;
        // The cache lists are checked in order, extra images and then base images, and a filled
        // slot is returned without touching the stream.
        lastIndex = indexOf(GameData.extraImageNames, name);
        if (lastIndex != -1)
        {
            cacheBase = 5;
            if (images[cacheBase + lastIndex] != null)
                return images[cacheBase + lastIndex];
            flag = 1;
        }
        if (flag == 0)
        {
            lastIndex = indexOf(GameData.baseImageNames, name);
            if (lastIndex != -1)
            {
                cacheBase = 0;
                if (images[cacheBase + lastIndex] != null)
                    return images[cacheBase + lastIndex];
                flag = 1;
            }
        }
        // hud.png and text.png are matched case-insensitively only for choosing a cache slot; the
        // archive lookup below still needs an exact, case-sensitive name.
        if (flag == 0 && name.toLowerCase().equals("text.png"))
        {
            cacheBase = 0;
            lastIndex = 18;
            if (images[lastIndex] != null)
                return images[cacheBase + lastIndex];
            flag = 1;
        }
        if (flag == 0 && name.toLowerCase().equals("hud.png"))
        {
            cacheBase = 0;
            lastIndex = 17;
            if (images[lastIndex] != null)
                return images[cacheBase + lastIndex];
        }
        // Scans the index linearly and returns null if no entry has this exact name; open must
        // have been called first so that count and names are set.
        do
        {
            if (index >= count)
                break;
            if (name.compareTo(names[index]) == 0)
            {
                int offset = offsets[index];
                int size = sizes[index];
                byte[] data = new byte[sizes[index]];
                seekTo(offset);
                new DataInputStream(stream).readFully(data, 0, size);
                // Keeps position in step with the bytes just consumed, so later seeks compute
                // correct distances.
                advance(size);
                image = Image.createImage(data, 0, size);
                collectGarbage();
                // Names that are not in any list leave lastIndex at -1, so they are decoded again
                // on every call.
                if (lastIndex != -1)
                    images[cacheBase + lastIndex] = image;
                return image;
            }
            index++;
        } while (true);
        return null;
    }

    public static final byte[] loadBytes(String name)
        throws Exception
    {
		int index = 0;
		int flag = 0;
        int cacheBase = 0;
        // Uses the same lookup as loadImage with four lists, and a cache hit returns the stored
        // array itself rather than a copy.
        lastIndex = indexOf(GameData.primaryDataNames, name);
        if (lastIndex != -1)
        {
            cacheBase = 0;
            if (dataCache[cacheBase + lastIndex] != null)
                return dataCache[cacheBase + lastIndex];
            flag = 1;
        }
        if (flag == 0)
        {
            lastIndex = indexOf(GameData.secondaryDataNames, name);
            if (lastIndex != -1)
            {
                cacheBase = 5;
                if (dataCache[cacheBase + lastIndex] != null)
                    return dataCache[cacheBase + lastIndex];
                flag = 1;
            }
        }
        if (flag == 0)
        {
            lastIndex = indexOf(GameData.tertiaryDataNames, name);
            if (lastIndex != -1)
            {
                cacheBase = 31;
                if (dataCache[cacheBase + lastIndex] != null)
                    return dataCache[cacheBase + lastIndex];
                flag = 1;
            }
        }
        if (flag == 0)
        {
            lastIndex = indexOf(GameData.quaternaryDataNames, name);
            if (lastIndex != -1)
            {
                cacheBase = 34;
                if (dataCache[cacheBase + lastIndex] != null)
                    return dataCache[cacheBase + lastIndex];
            }
        }
        do
        {
            if (index >= count)
                break;
            if (name.compareTo(names[index]) == 0)
            {
                int offset = offsets[index];
                int size = sizes[index];
                byte data[] = new byte[sizes[index]];
                seekTo(offset);
                new DataInputStream(stream).readFully(data, 0, size);
                advance(size);
                // The stored array is the one returned, so changes a caller makes to it also alter
                // later results for this name.
                if (lastIndex != -1)
                    dataCache[cacheBase + lastIndex] = data;
                return data;
            }
            index++;
        } while (true);
        return null;
    }

    /**
     * Compares names exactly and returns the position of the first match, or -1 if there is none.
     */
    private static final int indexOf(String items[], String name)
    {
        for (int index = 0; index < items.length; index++)
            if (items[index].equals(name))
                return index;

        return -1;
    }


}
