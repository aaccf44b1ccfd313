/*
 * Drives the game by key presses from its sound prompt through the main menu to Options, then
 * reads the game's statics and record store to check the results. One test switches sound off and
 * on, then checks that settings record slot 0 reads back as 512 bytes after a restart. The other
 * saves progress, erases it through the confirm question, and checks that slot 1 is empty.
 * toOptions expects the game at the sound prompt, state 30.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.Test;

public class OptionsTest {

    // answers the sound prompt (down to Yes when on) and opens Options, the third item of the main menu
    static void toOptions(boolean sound) throws Exception {
        Phone.waitFor(30);
        // On the prompt, down moves to Yes, so the game starts with sound on.
        if (sound) {
            Phone.press(-2);
        }
        Phone.press(-5);
        Phone.waitFor(18);
        // Waits for the main menu to slide in, since it takes no choice before then; two rights
        // then reach Options.
        Thread.sleep(500);
        Phone.press(-4);
        Phone.press(-4);
        Phone.press(-5);
        Phone.waitFor(23);
        Thread.sleep(400);
    }

    static String soundItem() throws Exception {
        return ((String[]) Phone.get("GameController", "optionsMenuItems"))[0];
    }

    @Test
    public void soundOffAndOnAndTheSettingsRecordKeptAcrossARestart() throws Exception {
        Phone.start("town.jad");
        toOptions(true);
        assertEquals("Sound On", soundItem());
        // Fire on the first item flips the sound setting each time.
        Phone.press(-5);
        assertEquals(Boolean.FALSE, Phone.get("SoundPlayer", "soundEnabled"));
        assertEquals("Sound Off", soundItem());
        assertNull(Phone.get("SoundPlayer", "currentPlayer"));
        Phone.press(-5);
        assertEquals(Boolean.TRUE, Phone.get("SoundPlayer", "soundEnabled"));
        assertEquals("Sound On", soundItem());
        // switching on plays its sound
        assertEquals(((Hashtable) Phone.get("SoundPlayer", "players")).get(0x0B000101), Phone.get("SoundPlayer", "currentPlayer"));
        Phone.press(-5);
        // leaving the options saves record store slot 0
        Phone.press(-7);
        Phone.waitFor(18);
        assertEquals(Boolean.TRUE, Phone.call("SaveStore", "hasData", 0));
        // the game asks again at each start; slot 0 reads back (a bad record would be deleted)
        Phone.restart();
        Phone.waitFor(30);
        assertEquals(7, Phone.get("GameController", "confirmState"));
        assertEquals(Boolean.TRUE, Phone.call("SaveStore", "hasData", 0));
        assertEquals(512, ((byte[]) Phone.call("SaveStore", "getData", 0, 1)).length);
    }

    @Test
    public void resetProgressAfterItsConfirmErasesTheSavedProgress() throws Exception {
        Phone.start("town.jad");
        Phone.waitFor(30);
        // progress as after playing four levels
        Phone.set("GameSession", "progressNormal", (byte) 5);
        // Writes the progress to the record store, so slot 1 has data to erase.
        Phone.call("GameSession", "saveMeta");
        toOptions(false);
        // Down then fire picks the item below sound and opens its yes/no question.
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor(30);
        Thread.sleep(400);
        assertEquals("ERASE ALL PROGRESS?", Phone.get("MenuScreen", "titleText"));
        // The question starts on No, as in the pause menu's questions, so down selects Yes.
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor(55);
        assertEquals("All progress has been erased.", Phone.get("MessagePanel", "text"));
        assertEquals(Boolean.FALSE, Phone.call("SaveStore", "hasData", 1));
        assertEquals((byte) 1, Phone.get("GameSession", "progressNormal"));
    }
}
