import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** ResourceLoader reading the shipped resources in the running MIDlet, where the game finds them. */
public class ResourceLoaderTest {

    @Test
    public void readsTheShippedDataAsTheGameDoes() throws Exception {
        Phone.start("town.jad");
        // State 30 is the sound prompt; the resource calls below are made while the game sits on
        // it.
        Phone.waitFor(30);
        // the game loop holds the MIDlet while it updates and paints
        synchronized (Phone.midlet) {
            // a string of the language group (TOC 0xff: the group's own file) not read yet
            assertEquals("All progress has been erased.", Phone.call("ResourceLoader", "getString", 0x21FF0352));
            // a keyset: the logo and sounds loaded at start
            assertArrayEquals(new int[] {0x02000391, 0x0B000365, 0x0B000101, 0x0B00010F},
                    (int[]) Phone.call("ResourceLoader", "loadKeySet", 0x25260306));
            // an entry of TOC file /26: INIT_DATA, no indirect ids and the one language group
            DataInputStream init = new DataInputStream(new ByteArrayInputStream(
                    (byte[]) Phone.call("ResourceLoader", "loadBytes", 0x2026033E)));
            // The INIT_DATA entry begins with an int count of indirect ids (0 here), then a byte
            // count of language groups (1), then each group's code as UTF.
            assertEquals(0, init.readInt());
            assertEquals(1, init.readUnsignedByte());
            assertEquals("en", init.readUTF());
            // id 0 has no string
            assertNull(Phone.call("ResourceLoader", "getString", 0));
        }
    }
}
