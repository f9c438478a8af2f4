package dev.lanvevo.player;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** The README's start command: MainActivity comes up, loads the bundled page and answers it. */
public class StartTest extends AppTest {
    @Test public void startsAndShowsTheBundledPage() throws Exception {
        System.out.println("MainActivity started, page: " + lastPage());
        assertEquals(MainActivity.HOME, lastPage());
        String info = id();
        bridge().updateInfo(info);
        JSONObject version = (JSONObject) value(info);
        System.out.println("Version " + version.getString("version"));
        assertEquals("0.3.1", version.getString("version"));
    }
}
