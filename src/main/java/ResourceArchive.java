import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceArchive
{
    public static InputStream stream = null;
    public static ResourceArchive instance = null;
    public static int count = 0;
    private static int position = 0;
    public static String[] names;
    public static int[] offsets;
    public static int[] sizes;
    public static Image[] images = new Image[19];
    public static byte[][] dataCache = new byte[50][];
	public static String currentName;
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
        if (position == targetPosition)
            return;
        if (position < targetPosition)
        {
            int j = targetPosition - position;
            if (new DataInputStream(stream).skipBytes(j) != j)
                throw new Exception("Failed to move file pointer.");
            position = targetPosition;
        } else
        {
            stream.close();
            stream = null;
            collectGarbage();
            stream = instance.getClass().getResourceAsStream(currentName);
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
        int j = 0;
        int l = 1;
        byte[] abyte0 = new byte[20];
        int as[] = new int[4];
        count = stream.read() & 0xff;
        names = new String[count];
        offsets = new int[count];
        sizes = new int[count];
        for (int i = 0; i < count; i++)
        {
            fill(abyte0, (byte)0);
            new DataInputStream(stream).readFully(abyte0, 0, 20);
            names[i] = new String(abyte0, 0, nullTerminatedLength(abyte0));
            as[0] = stream.read() & 0xff;
            as[1] = stream.read() & 0xff;
            as[2] = stream.read() & 0xff;
            as[3] = stream.read() & 0xff;
            j = (as[3] << 24) + (as[2] << 16) + (as[1] << 8) + as[0];
            offsets[i] = j;
            as[0] = stream.read() & 0xff;
            as[1] = stream.read() & 0xff;
            as[2] = stream.read() & 0xff;
            as[3] = stream.read() & 0xff;
            j = (as[3] << 24) + (as[2] << 16) + (as[1] << 8) + as[0];
            sizes[i] = j;
            l += 28;
        }

        position = l;
    }

    protected static final void fill(byte[] buffer, byte value)
    {
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = value;

    }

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
		Object image = null;
		int flag = 0;
        int mod = 0;
        lastIndex = indexOf(GameData.extraImageNames, name);
        if (lastIndex != -1)
        {
            mod = 5;
            if (images[mod + lastIndex] != null)
                return images[mod + lastIndex];
            flag = 1;
        }
        if (flag == 0)
        {
            lastIndex = indexOf(GameData.baseImageNames, name);
            if (lastIndex != -1)
            {
                mod = 0;
                if (images[mod + lastIndex] != null)
                    return images[mod + lastIndex];
                flag = 1;
            }
        }
        if (flag == 0 && name.toLowerCase().equals("text.png"))
        {
            mod = 0;
            lastIndex = 18;
            if (images[lastIndex] != null)
                return images[mod + lastIndex];
            flag = 1;
        }
        if (flag == 0 && name.toLowerCase().equals("hud.png"))
        {
            mod = 0;
            lastIndex = 17;
            if (images[lastIndex] != null)
                return images[mod + lastIndex];
        }
        do
        {
            if (index >= count)
                break;
            if (name.compareTo(names[index]) == 0)
            {
                int k = offsets[index];
                int l = sizes[index];
                byte[] data = new byte[sizes[index]];
                seekTo(k);
                new DataInputStream(stream).readFully(data, 0, l);
                advance(l);
                image = Image.createImage(data, 0, l);
                collectGarbage();
                if (lastIndex != -1)
                    images[mod + lastIndex] = ((Image) (image));
                return ((Image) (image));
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
        int mod = 0;
        lastIndex = indexOf(GameData.primaryDataNames, name);
        if (lastIndex != -1)
        {
            mod = 0;
            if (dataCache[mod + lastIndex] != null)
                return dataCache[mod + lastIndex];
            flag = 1;
        }
        if (flag == 0)
        {
            lastIndex = indexOf(GameData.secondaryDataNames, name);
            if (lastIndex != -1)
            {
                mod = 5;
                if (dataCache[mod + lastIndex] != null)
                    return dataCache[mod + lastIndex];
                flag = 1;
            }
        }
        if (flag == 0)
        {
            lastIndex = indexOf(GameData.tertiaryDataNames, name);
            if (lastIndex != -1)
            {
                mod = 31;
                if (dataCache[mod + lastIndex] != null)
                    return dataCache[mod + lastIndex];
                flag = 1;
            }
        }
        if (flag == 0)
        {
            lastIndex = indexOf(GameData.quaternaryDataNames, name);
            if (lastIndex != -1)
            {
                mod = 34;
                if (dataCache[mod + lastIndex] != null)
                    return dataCache[mod + lastIndex];
            }
        }
        do
        {
            if (index >= count)
                break;
            if (name.compareTo(names[index]) == 0)
            {
                int j = offsets[index];
                int k = sizes[index];
                byte abyte0[] = new byte[sizes[index]];
                seekTo(j);
                new DataInputStream(stream).readFully(abyte0, 0, k);
                advance(k);
                if (lastIndex != -1)
                    dataCache[mod + lastIndex] = abyte0;
                return abyte0;
            }
            index++;
        } while (true);
        return null;
    }

    private static final int indexOf(String items[], String name)
    {
        for (int index = 0; index < items.length; index++)
            if (items[index].equals(name))
                return index;

        return -1;
    }


}
