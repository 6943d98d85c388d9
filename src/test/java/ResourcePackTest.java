/*
 * Reads all of data.pak from the classpath. It then swaps ResourcePack's stream for one that moves
 * at most three bytes per read or skip, starting just past the header, and checks that loadEntry
 * still returns each chosen entry's exact bytes at the offset and size that open parsed. The cache
 * is emptied first so loadEntry has to read the stream. It is refilled afterwards, because it is
 * static and other tests rely on it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/** ResourcePack gives each entry of data.pak whole, however few bytes a read or skip moves. */
public class ResourcePackTest
{
    /** Reads and skips at most three bytes a call, as InputStream allows. */
    private static final class Trickle extends ByteArrayInputStream
    {
        Trickle(byte[] bytes, int from)
        {
            // The stream starts at from, where the real stream stood once open had read the
            // header.
            super(bytes, from, bytes.length - from);
        }

        public synchronized int read(byte[] bytes, int offset, int length)
        {
            return super.read(bytes, offset, Math.min(length, 3));
        }

        public synchronized long skip(long count)
        {
            return super.skip(Math.min(count, 3));
        }
    }

    @Test
    public void entriesComeWholeThroughShortReadsAndSkips() throws Exception
    {
        InputStream in = getClass().getResourceAsStream("/data.pak");
        byte[] pack = new byte[4096];
        int length = 0;
        // Keeps reading until read returns no more bytes, since a single read may return fewer
        // bytes than asked for. The buffer holds 4096 bytes.
        for(int read; (read = in.read(pack, length, pack.length - length)) > 0; length += read)
        {
        }
        in.close();

        byte[][] cache = ResourcePack.cache.clone();
        Arrays.fill(ResourcePack.cache, null);
        try
        {
            new ResourcePack();
            assertTrue(ResourcePack.open("data.pak"));
            ResourcePack.stream.close();
            // The header takes 1 byte plus 28 bytes per entry, which is where open leaves the
            // stream.
            ResourcePack.stream = new Trickle(Arrays.copyOf(pack, length), 1 + 28 * ResourcePack.entryCount);
            for(String name : new String[] {"C2.dat", "GO.dat"})
            {
                int index = Arrays.asList(ResourcePack.entryNames).indexOf(name);
                int offset = ResourcePack.entryOffsets[index];
                // C2.dat comes before GO.dat in the pack, so reaching GO.dat has to skip forward
                // through short skips.
                assertArrayEquals(name, Arrays.copyOfRange(pack, offset, offset + ResourcePack.entrySizes[index]), ResourcePack.loadEntry(name));
            }
            ResourcePack.close();
        }
        finally
        {
            // The static cache slots are put back even if an assert fails.
            System.arraycopy(cache, 0, ResourcePack.cache, 0, cache.length);
        }
    }
}
