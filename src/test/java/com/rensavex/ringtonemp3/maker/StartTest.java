/*
 * Checks that launching the app lists media store audio alphabetically by title, whatever order
 * the rows were inserted in.
 */
package com.rensavex.ringtonemp3.maker;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class StartTest extends HostTestBase {
    @Test
    public void launcherOpensTheListTabWithTheStoreAudio() throws Exception {
        listed("Music/Tone.mp3", 3, "Tone");
        listed("Music/Beep.wav", 2, "Beep");
        assertEquals(Arrays.asList("Beep", "Tone"), titles(list(startApp())));
    }
}
