/*
 * Boots the FBITimer MIDlet once per class in MicroEmulator's headless emulator and keeps it in
 * the shared static midlet, which every test reuses. Each test fills the form's choice group and
 * two text fields, presses soft keys through the emulator's display access, then checks the
 * MIDlet's fields. The emulator's events and the timer run on other threads, so checks poll
 * through waitFor. The @After hook returns to the form so the next test starts there, and ExitTest
 * reuses launch, start, display, command and waitFor.
 */
package org.galvatix;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Drives the MIDlet as MicroEmulator's headless emulator starts it, pressing the soft keys it offers. */
public class FBITimerTest {

    static FBITimer midlet;

    @BeforeClass
    public static void launch() throws Exception {
        // The record store is kept in memory, and the system class loader option lets the cast to
        // FBITimer below match, since a class from another loader would not.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "org.galvatix.FBITimer"});
        // Headless.main returns before the MIDlet is current, so this waits until it is current
        // and has shown a screen.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof FBITimer && display().getCurrent() != null);
        midlet = (FBITimer) MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        // Looks up the current MIDlet on every call instead of caching, so it follows whichever
        // MIDlet is current at the time.
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 s; a condition already true returns at once, and an
        // exception from it propagates.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** The soft key with this label on the current screen. */
    static Command command(String label) {
        // The first command whose label matches exactly wins, and case counts: "new" and "Start"
        // differ.
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        // Fails the test when the label is absent, so calling command alone asserts that the soft
        // key exists.
        throw new AssertionError("no " + label + " on " + display().getCurrent());
    }

    /** Presses that soft key, then waits for the screen it shows. */
    static void press(String label, Displayable next) throws Exception {
        // Calls the listener as a key press would, with the screen now shown.
        display().commandAction(command(label), display().getCurrent());
        waitFor(() -> display().getCurrent() == next);
    }

    static void start(int item, String min, String max) throws Exception {
        // Writes the form items directly; an empty string stands for a blank field.
        midlet.speechTypeGrp.setSelectedIndex(item, true);
        midlet.minTimeTextField.setString(min);
        midlet.maxTimeTextField.setString(max);
        press("Start", midlet.getCanvas());
    }

    /**
     * For item 3 with blank fields: min 240, max 360, yellow 300 halfway between them, bell 390
     * thirty seconds past max.
     */
    void assertLimits(long min, long max, long yellow, long bell) {
        assertEquals(min, midlet.minSeconds);
        assertEquals(max, midlet.maxSeconds);
        assertEquals(yellow, midlet.mediumTime);
        assertEquals(bell, midlet.overTime);
    }

    /** Sets the clock two seconds before the mark and lets the real ticks reach it. */
    void reach(long mark) throws Exception {
        // Jumping ahead spares minutes of real waiting, and two seconds leaves room for the
        // timer's ticks to cross the mark.
        midlet.elapsedSeconds = mark - 2;
        waitFor(() -> midlet.elapsedSeconds >= mark);
    }

    @After
    public void backToForm() throws Exception {
        // Tests that end on the form skip this step.
        if (display().getCurrent() == midlet.getCanvas()) {
            press("new", midlet.getConfigureForm());
        }
    }

    @Test
    public void launchShowsTheConfigurationForm() {
        Form form = (Form) display().getCurrent();
        assertEquals("TMC configuration form", form.getTitle());
        ChoiceGroup speeches = (ChoiceGroup) form.get(0);
        assertEquals(8, speeches.size());
        assertEquals(0, speeches.getSelectedIndex());
        assertEquals("", ((TextField) form.get(1)).getString());
        assertEquals("", ((TextField) form.get(2)).getString());
        command("Start");
        command("Exit");
    }

    @Test
    public void startTakesTheLimitsFromTheChosenItemAndCounts() throws Exception {
        start(3, "", "");
        // Item 3 supplies 240 and 360; the other two values follow from them.
        assertLimits(240, 360, 300, 390);
        waitFor(() -> midlet.elapsedSeconds >= 2);
    }

    @Test
    public void typedLimitsWinOverTheItem() throws Exception {
        start(3, "1", "2");
        // Typed minutes 1 and 2 become 60 and 120 s, giving yellow 90 and bell 150.
        assertLimits(60, 120, 90, 150);
    }

    @Test
    public void eitherFieldBlankTakesBothLimitsFromTheItem() throws Exception {
        start(0, "1", "");
        // Only the minimum is typed, so both limits come from item 0: 300 and 420.
        assertLimits(300, 420, 360, 450);
        press("new", midlet.getConfigureForm());
        start(0, "", "2");
        assertLimits(300, 420, 360, 450);
    }

    @Test
    public void signalsComeInTurnAndTheBellStopsTheClock() throws Exception {
        start(0, "1", "2");
        int[] flags = {midlet.GREEN_FLAG, midlet.YELLOW_FLAG, midlet.RED_FLAG, midlet.BELL_FLAG};
        // Marks for 1 and 2 minutes: min 60, midpoint 90, max 120, bell at max plus 30.
        long[] marks = {60, 90, 120, 150};
        for (int i = 0; i < marks.length; i++) {
            reach(marks[i]);
            assertEquals(flags[i], midlet.flag);
        }
        // After the bell at 150, 1.5 s of real time must not advance the count.
        Thread.sleep(1500);
        assertEquals(150, midlet.elapsedSeconds);
    }

    @Test
    public void coincidingMarksRaiseRed() throws Exception {
        // With both limits at 300, the yellow midpoint is also 300, and red must win.
        start(0, "5", "5");
        reach(300);
        assertEquals(midlet.RED_FLAG, midlet.flag);
    }

    /** Paints the timer screen and reads the centre of each circle: only the current signal's is filled. */
    @Test
    public void timerScreenFillsTheCurrentSignal() throws Exception {
        start(0, "1", "2");
        reach(90);
        // With width 240, d is 77, so the sampled centres sit at x 38, 118 and 198 and y 38.
        int width = midlet.getCanvas().getWidth(), d = width / 3 - 3;
        Image image = Image.createImage(width, midlet.getCanvas().getHeight());
        midlet.paint(image.getGraphics());
        int[] centre = new int[3];
        for (int i = 0; i < 3; i++) {
            int[] rgb = new int[1];
            image.getRGB(rgb, 0, 1, i * width / 3 + d / 2, d / 2, 1, 1);
            // Masks off alpha so only the colour is compared.
            centre[i] = rgb[0] & 0xFFFFFF;
        }
        // At 90 s the signal is yellow, so only the middle circle is filled and the other centres
        // read as black.
        assertArrayEquals(new int[] {0, 0xFFFF00, 0}, centre);
    }

    @Test
    public void timeStringsShowHoursAndGoBelowZero() {
        // 3725 s is 1 h, 2 min and 5 s.
        assertEquals("1 : 2 : 5", midlet.secondsToTimeString(3725));
        // Minutes 420 and 450 give -30 s, shown without an hours part.
        assertEquals("0 : -30", midlet.secondsToTimeString(420 - 450));
    }

    @Test
    public void newStopsTheClockAndResetsTheForm() throws Exception {
        start(2, "1", "2");
        waitFor(() -> midlet.elapsedSeconds >= 1);
        press("new", midlet.getConfigureForm());
        // Read after new, so a clock still running would advance it past this value.
        long stopped = midlet.elapsedSeconds;
        assertEquals(0, midlet.speechTypeGrp.getSelectedIndex());
        assertEquals("", midlet.minTimeTextField.getString());
        assertEquals("", midlet.maxTimeTextField.getString());
        Thread.sleep(1500);
        assertEquals(stopped, midlet.elapsedSeconds);
        press("Start", midlet.getCanvas());
        // Start counts again from zero, so at most one tick has passed.
        assertTrue(midlet.elapsedSeconds <= 1);
    }

    /** Resuming shows the form while the clock runs; Start there leaves one clock, which new stops. */
    @Test
    public void startAfterResumeRunsOneClock() throws Exception {
        start(0, "", "");
        // Pausing and starting again acts as a resume, which shows the form while the earlier
        // clock keeps counting.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor(() -> display().getCurrent() == midlet.getConfigureForm());
        press("Start", midlet.getCanvas());
        press("new", midlet.getConfigureForm());
        // If a second clock survived, the count would still move after new.
        long stopped = midlet.elapsedSeconds;
        Thread.sleep(1500);
        assertEquals(stopped, midlet.elapsedSeconds);
    }
}
