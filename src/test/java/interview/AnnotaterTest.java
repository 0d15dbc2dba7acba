/*
 * Starts the annotating window through Annotater.main before each test, finds it among the frames
 * by its title, and drives it from the test thread by posting clicks, slider changes, mouse
 * presses and key events onto the Swing event thread. Each test writes its own silent 16-bit mono
 * WAVE recordings, and sometimes notes files, into a temporary folder. The checks then read
 * buttons, text fields, sliders and the notes area. Timing checks wait on the audio slider, whose
 * value is the playing second, with sleeps and polling. playThreads counts threads running
 * SoundControl's nested classes, and reflection reaches the open SoundControl and its line to read
 * line controls.
 */
package interview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window that Annotater.main opens, on silent 8000 Hz recordings made here.
 */
public class AnnotaterTest {

    /**
     * The name gives the recording's start instant in yyyyMMdd HHmmss form; stamp and time build
     * their expected text from this same instant.
     */
    private static final String FIRST = "20070315 143000.wav";
    /**
     * Labels of the buttons expected disabled before a recording opens and enabled after; button()
     * matches them exactly, so a relabelled button fails the lookup with No button.
     */
    private static final String[] TRANSPORT_AND_NOTES = {"|<< Start", "< Back 5s", "Play |>",
            "Stop [ ]", "Forward 5s >", "Next >>", "Add Note", "Pause and Add Note",
            "Add Note (-5s)", "Save"};

    /**
     * A fresh folder for each test, so recordings, notes and .bak files of one test are not seen
     * by Next >> or by the notes loading of another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JFrame frame;
    private AbstractButton play;
    /**
     * Second JSlider under the content pane in the depth-first order of all(); the speed-and-gain
     * test takes index 0 as speed and index 2 as gain.
     */
    private JSlider audio;
    private JTextArea notes;

    @Before
    public void start() throws Exception {
        // main runs again for every test; the loop keeps a showing frame with the title, since
        // frames disposed by earlier tests can still be listed by Frame.getFrames but no longer
        // show.
        Annotater.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && "Parrot Interview Annotater".equals(f.getTitle())) {
                frame = (JFrame) f;
            }
        }
        play = button("Play |>");
        // These indexes rest on the component order that all() walks, so moving a slider or text
        // area in the window changes what these fields hold.
        audio = (JSlider) all(JSlider.class).get(1);
        notes = (JTextArea) all(JTextArea.class).get(0);
    }

    @After
    public void close() throws Exception {
        // Stop is clicked only when enabled, so a playing thread is told to end before the frame
        // goes; the wait then gives playThreads up to 40 rounds of 50 ms, plus the 200 ms each
        // count itself sleeps, to reach zero.
        if (button("Stop [ ]").isEnabled()) {
            click("Stop [ ]");
        }
        frame.dispose();
        // the recording's folder goes next
        for (int i = 0; i < 40 && playThreads() > 0; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void startOpensTheWindowWithTransportAndNoteControlsDisabled() {
        assertTrue(frame.isShowing());
        for (String text : TRANSPORT_AND_NOTES) {
            assertFalse(text, button(text).isEnabled());
        }
        assertFalse(audio.isEnabled());
        assertTrue(button("Open").isEnabled());
        // Three sliders exist before any file opens, which the fixed slider indexes in start rely
        // on; field 1 holds the open file's name.
        assertEquals(3, all(JSlider.class).size());
        assertEquals("None Open", field(1).getText());
    }

    @Test
    public void openShowsTheRecordingLoadsOrCreatesItsNotesAndEnablesControls() throws Exception {
        // Three seconds of silence must give an audio slider maximum of 3, so the maximum is the
        // length in whole seconds.
        File first = wav(FIRST, 3);
        write(new File(first + ".txt"), "earlier notes");
        open(first);
        assertEquals(FIRST, field(1).getText());
        assertEquals(3, audio.getMaximum());
        // The notes file is the recording's full name plus .txt, and loading it is expected to end
        // each line with the platform's line separator.
        assertEquals("earlier notes" + System.getProperty("line.separator"), notes.getText());
        for (String text : TRANSPORT_AND_NOTES) {
            assertTrue(text, button(text).isEnabled());
        }

        // Opening a recording that has no notes file must clear the notes area and create an empty
        // .txt beside it.
        File longer = wav("20070316 090000.wav", 7);
        open(longer);
        assertEquals(7, audio.getMaximum());
        assertEquals("", notes.getText());
        assertTrue(new File(longer + ".txt").exists());

        // A .wav name over text content: the window must show a Cannot play message and keep the
        // previously opened recording and its slider length.
        File text = new File(folder.getRoot(), "20070317 090000.wav");
        write(text, "not a recording");
        open(text);
        assertEquals("Cannot play " + text.getName(), dismissDialog());
        assertEquals(longer.getName(), field(1).getText());
        assertEquals(7, audio.getMaximum());
    }

    @Test
    public void pauseHoldsAndPlayGoesOnInTheSameThreadToTheEndOnce() throws Exception {
        open(wav(FIRST, 3));
        click(play);
        assertEquals("Pause ||", play.getText());
        // Reaching second 1 proves playback is running before the pause is clicked.
        waitFor(audio, "1");
        click(play);
        int held = audio.getValue();
        // While paused, the date and time fields are expected to show the recording's start
        // instant moved on by the held second; the 1.2 s sleep then checks the slider does not
        // move.
        assertEquals("March 15, 2007", field(2).getText());
        assertEquals(time(held), field(3).getText());
        Thread.sleep(1200);
        assertEquals(held, audio.getValue());

        click(play);
        // Resuming must go on in the paused thread, so exactly one play thread is expected.
        assertEquals(1, playThreads());
        waitFor(audio, "3");
        waitFor(play, "Play |>");
        // At the end the button returns to Play and the slider to 0; the existing comment explains
        // the later wait.
        assertEquals(0, audio.getValue());
        // a second thread would now play the recording again from 0
        Thread.sleep(1500);
        assertEquals(0, audio.getValue());
        assertEquals(0, playThreads());
    }

    @Test
    public void stopEndsPlaybackAndPlayStartsFromTheBeginning() throws Exception {
        open(wav(FIRST, 4));
        click(play);
        waitFor(audio, "2");
        click("Stop [ ]");
        assertEquals("Play |>", play.getText());
        // Stop rewinds the slider to 0 at once, and the half-second wait checks that no thread
        // keeps moving it.
        assertEquals(0, audio.getValue());
        Thread.sleep(500);
        assertEquals(0, audio.getValue());
        click(play);
        Thread.sleep(300);
        // As elsewhere in these tests, 300 ms after playback starts at second s the slider is
        // expected at s + 1: here 0 + 1.
        assertEquals(1, audio.getValue());

        click("Stop [ ]");
        assertEquals(0, playThreads());
        // the line that the stopped thread opened again is closed by the seek that replaces it
        SourceDataLine reopened = line();
        drag(2);
        click(play);
        Thread.sleep(300);
        // Dragged to 2 while stopped, play then starts there, so 300 ms later the slider reads 2 +
        // 1 = 3.
        assertEquals(3, audio.getValue());
        // line() read the field before the drag, so reopened still holds the earlier line object,
        // not the one playing now.
        assertFalse(reopened.isOpen());
    }

    @Test
    public void draggingTheSliderResumesPlayingThereOrMovesWherePlayStartsWhilePaused()
            throws Exception {
        open(wav(FIRST, 6));
        click(play);
        waitFor(audio, "1");
        // A drag while playing keeps the button at Pause and goes on playing from 4, so 5 follows.
        drag(4);
        assertEquals("Pause ||", play.getText());
        waitFor(audio, "5");

        click(play);
        drag(1);
        // After a pause the drag only moves the start point: the button stays Play and the time
        // field shows second 1.
        assertEquals("Play |>", play.getText());
        assertEquals(time(1), field(3).getText());
        click(play);
        Thread.sleep(300);
        assertEquals(2, audio.getValue());
        // Resuming after the drag must still use one play thread, not a new one beside the paused
        // one.
        assertEquals(1, playThreads());
    }

    @Test
    public void speedAndGainSetTheLineOnceARecordingIsOpen() throws Exception {
        List<Component> sliders = all(JSlider.class);
        final JSlider speed = (JSlider) sliders.get(0);
        final JSlider gain = (JSlider) sliders.get(2);
        set(speed, 59);
        set(gain, 3);
        // Before any file opens, the sliders still update their fields: speed 59 shows 1.25 and
        // gain 3 shows 3.
        assertEquals("1.25", field(0).getText());
        assertEquals("3", field(4).getText());

        open(wav(FIRST, 3));
        // Once opened, the line starts at the file's own 8000 Hz and 0 dB, not at the speed and
        // gain set before the open.
        assertEquals(8000f, control(FloatControl.Type.SAMPLE_RATE), 0f);
        assertEquals(0f, control(FloatControl.Type.MASTER_GAIN), 0f);
        set(speed, 84);
        set(gain, 7);
        assertEquals("1.5", field(0).getText());
        assertEquals("7", field(4).getText());
        // The speed scales the line's sample rate: 8000 × 1.5 = 12000 Hz; gain goes to MASTER_GAIN
        // as given, in dB.
        assertEquals(12000f, control(FloatControl.Type.SAMPLE_RATE), 0f);
        assertEquals(7f, control(FloatControl.Type.MASTER_GAIN), 0f);
    }

    @Test
    public void addNoteStampsTheSliderSecondAtTheCaret() throws Exception {
        open(wav(FIRST, 6));
        drag(4);
        setNotes("ab");
        notes.setCaretPosition(1);
        click("Add Note");
        // The stamp is inserted at the caret, between a and b, for the slider's second 4.
        assertEquals("a" + stamp(4) + "b", notes.getText());
    }

    @Test
    public void pauseAndAddNotePausesThenStamps() throws Exception {
        open(wav(FIRST, 4));
        click(play);
        waitFor(audio, "1");
        click("Pause and Add Note");
        assertEquals("Play |>", play.getText());
        // The stamp's second may be 1 or 2, depending on how far playback got before the pause;
        // the pattern allows both.
        assertTrue(notes.getText(), notes.getText().matches("\\[.+\\] ::[12]:: "));

        // once the thread has stopped its line for the pause, the flag alone resumes it
        Thread.sleep(1200);
        sound().setPaused(false);
        // Resumed by the flag, playback is expected to run to the end, where the slider returns to
        // 0, within the 10 s waitFor allows.
        waitFor(audio, "0");
    }

    @Test
    public void addNoteMinus5InTheFirstSecondsStampsZeroAndCanBeJumpedTo() throws Exception {
        open(wav(FIRST, 4));
        drag(2);
        // At second 2, five seconds back falls below zero, and the stamp is expected to hold
        // second 0.
        click("Add Note (-5s)");
        assertEquals(stamp(0), notes.getText());

        marginRelease(0);
        assertEquals("Pause ||", play.getText());
        // A release in the margin beside the stamp's line starts playback at its second 0, so
        // after marginRelease's 300 ms the slider reads 1.
        assertEquals(1, audio.getValue());
    }

    @Test
    public void twoEntersTurnTheCaretOrangeAndStampTheNextKeyUnlessEscaped() throws Exception {
        open(wav(FIRST, 8));
        drag(7);
        type(KeyEvent.VK_ENTER, '\n');
        type(KeyEvent.VK_ENTER, '\n');
        // Two Enters in a row turn the caret orange, and the next typed key is expected to get a
        // bare ::N:: marker with no bracketed date.
        assertEquals(Color.ORANGE, notes.getCaretColor());
        type(KeyEvent.VK_A, 'a');
        // After dragging to 7 the marker reads ::2::, five seconds earlier; the caret then leaves
        // orange.
        assertEquals("\n\n::2:: a", notes.getText());
        assertFalse(Color.ORANGE.equals(notes.getCaretColor()));

        type(KeyEvent.VK_ENTER, '\n');
        type(KeyEvent.VK_ENTER, '\n');
        type(KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
        type(KeyEvent.VK_B, 'b');
        // Escape clears the orange state, so b goes in without a marker.
        assertEquals("\n\n::2:: a\n\nb", notes.getText());
    }

    @Test
    public void marginReleaseJumpsToTheLinesMarkerAndALineWithoutOneDoesNothing()
            throws Exception {
        open(wav(FIRST, 6));
        setNotes("no marker here\n" + stamp(3) + "a note ::1:: later\n");
        marginRelease(0);
        assertEquals("Play |>", play.getText());
        // A line with no ::N:: marker leaves playback stopped at 0.
        assertEquals(0, audio.getValue());

        marginRelease(1);
        assertEquals("Pause ||", play.getText());
        // The line holds ::3:: from stamp(3) before ::1::, and the jump uses 3, the first marker:
        // 3 + 1 = 4 after the sleep.
        assertEquals(4, audio.getValue());
    }

    @Test
    public void popupMenuSynchronizesAudioToTheCaretLine() throws Exception {
        open(wav(FIRST, 6));
        setNotes("intro\n" + stamp(3) + "a note\n");
        // intro and its newline take offsets 0 to 5, so offset 8 lies in the second line, the one
        // with stamp(3).
        notes.setCaretPosition(8);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The press carries the popup-trigger flag, so the notes area's popup is asked for
                // without a real right click.
                notes.dispatchEvent(new MouseEvent(notes, MouseEvent.MOUSE_PRESSED,
                        System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 100, 10, 1,
                        true, MouseEvent.BUTTON3));
            }
        });
        AbstractButton item = null;
        // The popup may open in its own window, so every window is searched, and the last showing
        // menu item found is taken.
        for (Window w : Window.getWindows()) {
            for (Component c : all(w, JMenuItem.class)) {
                if (c.isShowing()) {
                    item = (AbstractButton) c;
                }
            }
        }
        assertEquals("Synchronize Audio to this line", item.getText());
        click(item);
        Thread.sleep(300);
        assertEquals("Pause ||", play.getText());
        // The jump plays from 3, so 300 ms later the slider reads 4.
        assertEquals(4, audio.getValue());
    }

    @Test
    public void saveWritesTheNotesKeepsTheOldOnesAndReopeningShowsThem() throws Exception {
        File first = wav(FIRST, 3);
        write(new File(first + ".txt"), "old");
        open(first);
        setNotes("new notes");
        click("Save");
        // Save writes the notes over the .txt and keeps its earlier content as .txt.bak.
        assertEquals("new notes", read(new File(first + ".txt")));
        assertEquals("old", read(new File(first + ".txt.bak")));

        setNotes("");
        // The notes are cleared before reopening, so the text seen next can only come from the
        // saved file.
        open(first);
        assertEquals("new notes" + System.getProperty("line.separator"), notes.getText());

        for (File f : folder.getRoot().listFiles()) {
            f.delete();
        }
        folder.getRoot().delete();
        // With the folder gone Save cannot write and must show Notes not saved; it is posted with
        // invokeLater because the modal message would hold invokeAndWait until dismissDialog
        // closes it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button("Save").doClick();
            }
        });
        assertEquals("Notes not saved", dismissDialog());
    }

    @Test
    public void startBackAndForwardMoveThePlayingPosition() throws Exception {
        open(wav(FIRST, 12));
        click("Forward 5s >");
        click("Forward 5s >");
        // Forward moves 5 s at a time: 0 + 5 + 5 = 10, and a third press is held at the maximum,
        // 12.
        assertEquals(10, audio.getValue());
        click("Forward 5s >");
        assertEquals(12, audio.getValue());
        click("< Back 5s");
        assertEquals(7, audio.getValue());
        click("|<< Start");
        click("< Back 5s");
        // Back from 12 gives 7; Start then Back from 0 stays at 0, so Back does not go below zero.
        assertEquals(0, audio.getValue());
        click("Forward 5s >");
        click(play);
        Thread.sleep(300);
        // Forward to 5, then play: 300 ms later the slider reads 6.
        assertEquals(6, audio.getValue());

        click("< Back 5s");
        // Back while playing keeps the button at Pause and playback goes on from the earlier
        // point.
        assertEquals("Pause ||", play.getText());
        Thread.sleep(300);
        assertEquals(2, audio.getValue());
        click("|<< Start");
        Thread.sleep(300);
        assertEquals(1, audio.getValue());
        // Start while playing restarts from 0 in the same single play thread.
        assertEquals(1, playThreads());
    }

    @Test
    public void nextOpensTheFollowingRecordingOfTheFolderAndNothingAfterTheLast()
            throws Exception {
        // An earlier recording in the folder checks that Next follows the opened file rather than
        // going to the folder's first.
        wav("20070315 120000.wav", 2);
        File first = wav(FIRST, 3);
        File second = wav("20070315 150000.wav", 5);
        write(new File(second + ".txt"), "second notes");
        open(first);
        click("Next >>");
        assertEquals(second.getName(), field(1).getText());
        assertEquals(5, audio.getMaximum());
        assertEquals("second notes" + System.getProperty("line.separator"), notes.getText());

        click("Next >>");
        // Next on the last recording in the folder leaves the open one as it is.
        assertEquals(second.getName(), field(1).getText());
        assertEquals(5, audio.getMaximum());
    }

    // ---- helpers

    private File wav(String name, int seconds) throws Exception {
        // 8000 Hz, 16-bit, mono, signed, little-endian: 2 bytes per frame, so each second is 16000
        // zero bytes and 8000 frames, and 3 seconds is 48000 bytes.
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        byte[] data = new byte[seconds * 16000];
        File file = new File(folder.getRoot(), name);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format,
                seconds * 8000), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    private static void write(File file, String text) throws Exception {
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()));
    }

    private static String stamp(int second) throws Exception {
        // The start instant is parsed in the default time zone and printed by Date.toString, then
        // followed by the ::second:: marker and a space, as Add Note is expected to insert.
        Date base = new SimpleDateFormat("yyyyMMdd HHmmss").parse("20070315 143000");
        return "[" + new Date(base.getTime() + second * 1000L) + "] ::" + second + ":: ";
    }

    private static String time(int second) {
        // Expected time-field text for FIRST plus a second; the single 0 digit makes it hold only
        // for seconds 0 to 9.
        return "02:30:0" + second + " PM";
    }

    /**
     * Depth-first, each parent before its children, in component order; the indexes used by field,
     * start and the slider lookups depend on this order.
     */
    private static List<Component> all(Component root, Class<?> type) {
        List<Component> found = new ArrayList<Component>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                found.addAll(all(c, type));
            }
        }
        return found;
    }

    private List<Component> all(Class<?> type) {
        return all(frame.getContentPane(), type);
    }

    /** 0 speed, 1 file name, 2 date, 3 time, 4 gain. */
    private JTextField field(int index) {
        return (JTextField) all(JTextField.class).get(index);
    }

    /**
     * Matches the exact label, so a button whose label changes, as Play |> to Pause ||, is found
     * only under its current text.
     */
    private AbstractButton button(String text) {
        for (Component c : all(AbstractButton.class)) {
            if (text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError("No button " + text);
    }

    private void click(String text) throws Exception {
        click(button(text));
    }

    private static void click(final AbstractButton button) throws Exception {
        // invokeAndWait returns after the action's listeners have run, so the next check sees
        // their effect; a modal dialog opened by the action would block it.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    private static void set(final JSlider slider, final int value) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                slider.setValue(value);
            }
        });
    }

    private void setNotes(final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                notes.setText(text);
            }
        });
    }

    /** Picks the file in the Open button's chooser. */
    private void open(final File file) throws Exception {
        // The Open click is posted with invokeLater because the file chooser is modal and would
        // hold invokeAndWait until closed; the test thread then polls up to 200 × 50 ms for a
        // showing window holding a JFileChooser.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button("Open").doClick();
            }
        });
        JFileChooser chooser = null;
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !all(w, JFileChooser.class).isEmpty()) {
                    chooser = (JFileChooser) all(w, JFileChooser.class).get(0);
                }
            }
        }
        final JFileChooser shown = chooser;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                shown.setSelectedFile(file);
                // approveSelection closes the chooser as the user's Open would, letting the posted
                // click's action go on with the chosen file.
                shown.approveSelection();
            }
        });
        // The empty task runs only after the events queued before it, so the opened recording is
        // in place when open returns.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /** Drags the audio slider to that second: pressed, moved there, released. */
    private void drag(final int second) throws Exception {
        // pressed on the track away from the thumb: the slider's own scrolling ends at the release
        final int x = audio.getValue() * 2 < audio.getMaximum() ? audio.getWidth() - 2 : 1;
        final int y = audio.getHeight() / 2;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                mouse(audio, MouseEvent.MOUSE_PRESSED, x, y);
                // The second comes from setValue; the press, drag and release around it give any
                // mouse listeners on the slider the events of a user's drag.
                audio.setValue(second);
                mouse(audio, MouseEvent.MOUSE_DRAGGED, x, y);
                mouse(audio, MouseEvent.MOUSE_RELEASED, x, y);
            }
        });
    }

    /** Presses and releases the mouse in the notes' left margin, beside that line. */
    private void marginRelease(int line) throws Exception {
        // modelToView gives the rectangle of the line's first character; its middle y with x = 5
        // lands in the left margin beside that line.
        Rectangle r = notes.modelToView(notes.getLineStartOffset(line));
        final int y = r.y + r.height / 2;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                mouse(notes, MouseEvent.MOUSE_PRESSED, 5, y);
            }
        });
        // the press gives the notes the focus, as it has by a user's release
        for (int i = 0; i < 40 && !notes.isFocusOwner(); i++) {
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                mouse(notes, MouseEvent.MOUSE_RELEASED, 5, y);
            }
        });
        // The release is expected to start playback, and 300 ms lets the slider reach the
        // jumped-to second plus one.
        Thread.sleep(300);
    }

    private static void mouse(Component c, int id, int x, int y) {
        // Presses and drags carry the BUTTON1 mask and releases none, as real mouse events do;
        // click count is 1 and popup trigger false.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1,
                false, MouseEvent.BUTTON1));
    }

    /**
     * Sends the press and, for keys with a character, the typed event, as a keystroke would;
     * Escape has none, so only its press is sent.
     */
    private void type(final int key, final char ch) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                long now = System.currentTimeMillis();
                notes.dispatchEvent(new KeyEvent(notes, KeyEvent.KEY_PRESSED, now, 0, key, ch));
                if (ch != KeyEvent.CHAR_UNDEFINED) {
                    notes.dispatchEvent(new KeyEvent(notes, KeyEvent.KEY_TYPED, now, 0,
                            KeyEvent.VK_UNDEFINED, ch));
                }
            }
        });
    }

    private static void waitFor(Component c, String expected) throws Exception {
        // Polls up to 200 × 50 ms, about 10 s, then asserts, so a timeout fails showing the last
        // value seen.
        for (int i = 0; i < 200 && !expected.equals(state(c)); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, state(c));
    }

    private static String state(Component c) {
        if (c instanceof JSlider) {
            return String.valueOf(((JSlider) c).getValue());
        }
        // Anything neither slider nor button must be a text component, or the cast fails.
        return c instanceof AbstractButton ? ((AbstractButton) c).getText()
                : ((JTextComponent) c).getText();
    }

    /** The threads that play a recording, once those just started have begun to run. */
    private static int playThreads() throws Exception {
        Thread.sleep(200);
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                // A thread counts once if any frame of its stack is in a nested or anonymous class
                // of SoundControl, whose binary names carry the $ after the outer name.
                if (e.getClassName().startsWith(SoundControl.class.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /** Closes the message dialog that has opened and gives its title. */
    private static String dismissDialog() throws Exception {
        for (int i = 0; i < 200; i++) {
            for (final Window w : Window.getWindows()) {
                if (w.isShowing() && !all(w, JOptionPane.class).isEmpty()) {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            w.dispose();
                        }
                    });
                    // The title of the message dialog is what the tests compare, as Cannot play or
                    // Notes not saved.
                    return ((Dialog) w).getTitle();
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No message shown");
    }

    /** The open recording's SoundControl. */
    private SoundControl sound() throws Exception {
        Field sound = Annotater.class.getDeclaredField("soundControl");
        sound.setAccessible(true);
        // The Open button's action holds the window object in a field named annotater, whose
        // soundControl field holds the playback object; both are read by reflection, so renaming
        // either field breaks these helpers.
        Object open = button("Open").getAction();
        Field annotater = open.getClass().getDeclaredField("annotater");
        annotater.setAccessible(true);
        return (SoundControl) sound.get(annotater.get(open));
    }

    /** The line that plays the open recording. */
    private SourceDataLine line() throws Exception {
        Field line = SoundControl.class.getDeclaredField("line");
        line.setAccessible(true);
        // The field is read at call time, so a later open or seek may put another line there.
        return (SourceDataLine) line.get(sound());
    }

    /** A control of the line that plays the open recording. */
    private float control(FloatControl.Type type) throws Exception {
        // getControl throws IllegalArgumentException when the line lacks that control type.
        return ((FloatControl) line().getControl(type)).getValue();
    }
}
