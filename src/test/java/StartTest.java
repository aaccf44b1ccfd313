import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void soundPromptThenLogoSplashAndMainMenu() throws Exception {
        Phone.start("town.jad");
        Phone.waitFor(30);
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor(18);
        assertEquals(Boolean.TRUE, Phone.get("SoundPlayer", "soundEnabled"));
        String[] items = (String[]) Phone.get("GameController", "mainMenuItems");
        assertEquals("Play", items[0]);
    }
}
