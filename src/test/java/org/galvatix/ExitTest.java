package org.galvatix;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit destroys the MIDlet, so it runs in a JVM of its own (Surefire forks each class). */
public class ExitTest {

    @BeforeClass
    public static void launch() throws Exception {
        FBITimerTest.launch();
    }

    @Test
    public void exitOnTheTimerScreenDestroysTheMIDlet() throws Exception {
        FBITimerTest.start(0, "", "");
        FBITimerTest.display().commandAction(FBITimerTest.command("Exit"), FBITimerTest.midlet.getCanvas());
        FBITimerTest.waitFor(() -> MIDletBridge.getCurrentMIDlet() != FBITimerTest.midlet);
    }
}
