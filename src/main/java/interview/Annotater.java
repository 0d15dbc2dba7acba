/*
 * A Swing window for taking notes against a sound file: a SoundControl plays the sound, and the
 * notes area holds time markers of the form "::seconds::" that tie a line to a position in the
 * sound. The audio slider is the shared clock, since its value is a count of seconds: seeks,
 * markers and the date and time fields all read or set it, and the date shown is the sound's base
 * date plus that many seconds. play_pause_toggle holds the play state and audioSliderChanged tells
 * playButtonAction whether to resume or to play from the slider. The player and note buttons stay
 * disabled until OpenAction has loaded a sound and its notes, which are read from and saved to the
 * sound's path plus ".txt".
 */
package interview;

import ch.randelshofer.quaqua.QuaquaManager;

import com.sun.media.jai.widget.DisplayJAI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.media.jai.JAI;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import ui.StackLayout;

/**
 * Allows annotation of audio files
 * with a simple (plain text) note taking pane.
 */

public class Annotater {

    /**
     * Created once when the class loads, so currentDate first holds that moment rather than the
     * time of construction; it only seeds the date and time fields until a timestamp replaces
     * currentDate.
     */
    private static final Calendar CALENDAR = new GregorianCalendar();
    /**
     * Month name, two-digit day and four-digit year for the date field; TIME_FORMAT below gives a
     * 12-hour clock with an AM/PM marker for the time field.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("MMMM dd, yyyy");
    private static final String ADD_STR = "Add Note";
    private static final String ADD_STR_M5 = "Add Note (-5s)";
    private static final String BACK_STR = "< Back 5s";
    private static final String FILE_STR = "Current Sound File";
    private static final String FWD_STR = "Forward 5s >";
    private static final String NOFILE_STR = "None Open";
    private static final String NXT_STR = "Next >>";
    private static final String OPEN_STR = "Open \u2206";
    private static final String PAUSE_AND_ADD_STR = "Pause and Add Note";
    private static final String PAUSE_STR = "Pause ||";
    /**
     * The only two values play_pause_toggle takes; stopping also leaves it at PAUSED.
     */
    private static final int PAUSED = 0;
    private static final String PLAY_STR = "Play |>";
    private static final int PLAYING = 1;
    private static final String PREV_STR = "<< Previous";
    private static final String SAVE_STR = "Save";
    private static final boolean SHOW_COMPONENT_BOUNDARIES = false;
    private static final String START_STR = "|<< Start";
    private static final String STOP_STR = "Stop [ ]";
    private static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("hh:mm:ss a");

    private static final String TITLE_STR = "Parrot Interview Annotater";
    /**
     * Used only to load the two cursor images and build custom cursors from them.
     */
    private static final Toolkit TOOLKIT = Toolkit.getDefaultToolkit();

    /**
     * Opens a sound file and loads (or creates) its annotation file.
     */
    private static class OpenAction extends AbstractAction {
        /**
         * Being nested in Annotater, the action reads and calls the outer object's private members
         * directly.
         */
        private final Annotater annotater;

        /**
         * A button built from this action takes "Open" as its text, the short description as its
         * tooltip and O as its mnemonic.
         */
        public OpenAction(Annotater annotater) {
            super("Open");
            this.annotater = annotater;
            putValue(Action.SHORT_DESCRIPTION, "Open Audio File");
            putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_O));
        }

        public void actionPerformed(ActionEvent e) {
            // Any answer other than approve, such as cancel, leaves the open sound and notes
            // unchanged.
            int returnVal = annotater.fileChooser.showOpenDialog(annotater.mainFrame);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = annotater.fileChooser.getSelectedFile();
                // The order matters. loadOrCreateAnnotationFile reads the path from the
                // SoundControl created here, and the widgets are enabled only once both exist. A
                // sound that cannot be played changes nothing.
                if (!annotater.loadSound(file)) {
                    return;
                }
                // The name is shown only after loadSound succeeds, so a failed open keeps the old
                // name beside the old sound.
                annotater.fileLoaded.setText(file.getName());
                annotater.loadOrCreateAnnotationFile();
                annotater.enableWidgets_SoundFileLoaded();
            }
        }
    }

    /**
     * main
     *
     * @param args
     */
    public static void main(final String[] args) {
        // Prints where the JVM looks for native libraries.
        System.out.println(System.getProperty("java.library.path"));
        try {
            // Set before the window is built, so every widget made in the constructor uses it; on
            // any failure the default look and feel stays in place.
            UIManager.setLookAndFeel(
                    QuaquaManager.getLookAndFeelClassName());
        } catch (Exception e) {
            System.out.println("Quaqua didn't load...");
        }

        new Annotater();
    }

    private JButton addNote = null;
    /**
     * Filled from the annotation file on each load and then copied into the notes area; edits in
     * the area are not written back to it.
     */
    private StringBuffer annotationBuffer = new StringBuffer();
    private Cursor audioCursor = null;
    private JSlider audioSlider = null;
    /**
     * Set by a press on the slider or by moveAudioSliderTo, and consumed and cleared by
     * playButtonAction, which then plays from the slider value instead of resuming.
     */
    private boolean audioSliderChanged = false;
    private JButton back5 = new JButton(BACK_STR);
    private JPanel buttonPanel = new JPanel();
    /**
     * Counts Enter presses in a row in the notes area; two or more arm an automatic marker for the
     * next key.
     */
    private int consecutiveEnterCount = 0;
    private JPanel controlPanel = new JPanel();
    /**
     * Overwritten by every getCurrentTimeStamp call; updateTimeDisplay formats whatever it holds.
     */
    private Date currentDate = CALENDAR.getTime();
    private JTextField date = null;

    private JFileChooser fileChooser = new JFileChooser();
    private JTextField fileLoaded = new JTextField(NOFILE_STR);
    private JLabel fileLoadedLabel = new JLabel(FILE_STR);
    private NumberFormat format = NumberFormat.getInstance();
    private JButton fwd5 = new JButton(FWD_STR);
    private Cursor helpCursor = null;
    private JFrame mainFrame = new JFrame(TITLE_STR);
    private JButton next = new JButton(NXT_STR);
    private JTextArea notesArea = null;
    private JPanel notesPanel = new JPanel();
    /**
     * Field initializers run in order, so notesArea is first set to null and then created here; if
     * this field came before notesArea, that null would overwrite the area just built.
     */
    private JScrollPane notesScroll = new JScrollPane(getNotesArea());
    private JButton open = null;
    private Action openAction = null;

    private JButton pauseAndAddNote = null;
    private JButton play_pause = null;
    /**
     * Starts paused, matching the Play label the button is created with.
     */
    private int play_pause_toggle = PAUSED;
    private JPanel playerPanel = new JPanel();
    private JPopupMenu popup = null;
    private JTextField rate = new JTextField("1.0", 4);
    /**
     * Range 0 to 134 with 34 as normal speed; the listener in setupGUI maps value v to (v - 34) /
     * 100 + 1, so 0 gives 0.66, 34 gives 1.0 and 134 gives 2.0.
     */
    private JSlider rateSlider = new JSlider(JSlider.HORIZONTAL, 0, 134, 34);
    private JButton save = null;
    /**
     * The text area's own "select-line" action, looked up in the constructor and used by the
     * margin click and the popup menu.
     */
    private Action selectLine = null;
    private SoundControl soundControl = null;
    private JButton start_prev = new JButton(START_STR);
    private JButton stop = null;
    /**
     * True only while a press on the slider has paused playback, so that the release resumes it.
     */
    private boolean temporaryPause = false;
    private JTextField time = null;
    private JPanel timePanel = null;
    private JButton addNoteM5;

    private JTextField gain = null;

    private JSlider gainSlider = null;

    public Annotater() {
        fileChooser.setDialogTitle("Open Sound File");
        fileChooser.setCurrentDirectory(new File("."));

        // Must come before disableWidgets_SoundFileNotLoaded, because the lazy getters called in
        // setupGUI are what create the buttons that method disables.
        setupGUI();

        disableWidgets_SoundFileNotLoaded();

        // get the handle to the built-in action for the JTextArea to
        // select a line; used when clicking in the left margin
        selectLine = getAction("select-line");
        notesArea.setComponentPopupMenu(getPopup());

        // load custom cursors

        Image image = TOOLKIT.getImage("cursors/audioCursor-7-6.gif");
        // The hotspot, the point that counts as the click position, is pixel (7, 6) of the image.
        audioCursor = TOOLKIT.createCustomCursor(
                image, new Point(7, 6), "img");

        image = TOOLKIT.getImage("cursors/helpCursor-6-6.gif");
        helpCursor = TOOLKIT.createCustomCursor(
                image, new Point(6, 6), "img");
    }

    /**
     * Puts the full timestamp for the current slider second at the caret, then gives focus back to
     * the notes area, which the button click had taken, so typing goes on after the marker.
     */
    private void addNoteAction() {
        int cursorPosition = notesArea.getCaretPosition();
        String timeStamp = getCurrentTimeStamp();
        notesArea.insert(timeStamp, cursorPosition);
        notesArea.requestFocus();
    }

    /**
     * Covers all player and note buttons and the audio slider; Open, the speed slider and the gain
     * slider stay usable, which is why their listeners check soundControl for null.
     */
    public void disableWidgets_SoundFileNotLoaded() {
        back5.setEnabled(false);
        fwd5.setEnabled(false);
        next.setEnabled(false);
        play_pause.setEnabled(false);
        stop.setEnabled(false);
        start_prev.setEnabled(false);
        audioSlider.setEnabled(false);

        addNote.setEnabled(false);
        save.setEnabled(false);
        pauseAndAddNote.setEnabled(false);
        addNoteM5.setEnabled(false);
    }

    /**
     * Called by OpenAction once a sound and its notes are loaded; nextButtonAction does not call
     * it, since the widgets are already enabled by then.
     */
    public void enableWidgets_SoundFileLoaded() {
        back5.setEnabled(true);
        fwd5.setEnabled(true);
        next.setEnabled(true);
        play_pause.setEnabled(true);
        stop.setEnabled(true);
        start_prev.setEnabled(true);
        audioSlider.setEnabled(true);

        addNote.setEnabled(true);
        save.setEnabled(true);
        pauseAndAddNote.setEnabled(true);
        addNoteM5.setEnabled(true);
    }

    /**
     * Looks up a built-in action of the notes area by name.
     */
    private Action getAction(final String name) {
        Action action = null;
        Action[] actions = getNotesArea().getActions();
        for (int i = 0; i < actions.length; i++) {
            if (name.equals(actions[i].getValue(Action.NAME).toString())) {
                action = actions[i];
                break;
            }
        }

        return (action);
    }

    /**
     * Created on first call and cached, like the other get methods; setupGUI makes the first call.
     */
    private JButton getAddNote() {
        if (addNote == null) {
            addNote = new JButton(ADD_STR);
            addNote.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    addNoteAction();
                }
            });
        }
        return (addNote);
    }

    private JButton getAddNoteMinus5() {
        if (addNoteM5 == null) {
            addNoteM5 = new JButton(ADD_STR_M5);
            addNoteM5.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    addNoteM5Action();
                }
            });

        }
        return addNoteM5;
    }

    /**
     * Like addNoteAction but five seconds earlier: at slider value 42 the marker reads ::37::, and
     * at 3 it reads ::0::.
     */
    protected void addNoteM5Action() {
        int cursorPosition = notesArea.getCaretPosition();
        String timeStamp = getCurrentTimeStamp(-5);
        notesArea.insert(timeStamp, cursorPosition);
        notesArea.requestFocus();

    }

    /**
     * Builds "[date] ::N:: " where N is the slider value plus offset and date is the sound's base
     * date plus N seconds; it also stores that date in currentDate, which updateTimeDisplay
     * depends on. For example, offset -5 at slider 42 gives N = 37 and a date 37000 ms after the
     * base.
     */
    private String getCurrentTimeStamp(int offset) {
        // Clamped at 0 (for example, -5 at slider value 2 gives 0), since a negative marker is
        // one that the \d+ pattern in jumpToTimeInString could not match.
        int numRelativeSeconds =
                Math.max(0, audioSlider.getValue() + offset);

        // Needs a loaded sound, since soundControl stays null until a load succeeds.
        long base = soundControl.getBaseDateInMilliseconds();
        long totalMilliseconds =
                base + numRelativeSeconds * 1000;

        currentDate = new Date(totalMilliseconds);

        return (new StringBuffer("[").append(currentDate.toString()).append("] ::").append(numRelativeSeconds).append(":: ").toString());
    }

    /**
     * getAudioSlider
     */
    private JSlider getAudioSlider() {
        if (audioSlider == null) {
            // The maximum of 1000 is only a start value; loadSound sets it to the sound's length
            // in seconds, so the value always counts seconds.
            audioSlider = new JSlider(JSlider.HORIZONTAL, 0, 1000, 0);

            audioSlider.addMouseMotionListener(new MouseMotionListener() {
                public void mouseDragged(MouseEvent e) {
                    // Keeps the date and time fields in step with the thumb while it is dragged.
                    updateTimeDisplay();
                }

                public void mouseMoved(MouseEvent e) {
                }
            });

            audioSlider.addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                }

                public void mouseEntered(MouseEvent e) {
                }

                public void mouseExited(MouseEvent e) {
                }

                public void mousePressed(MouseEvent e) {
                    // Playback is paused for the length of the press, and temporaryPause records
                    // that this pause was the slider's own doing.
                    if (play_pause_toggle == PLAYING) {
                        pauseButtonAction();
                        temporaryPause = true;
                    }
                    // Set even when paused, so the next play, whether from the release or the Play
                    // button, starts from wherever the thumb is let go.
                    audioSliderChanged = true;
                }

                public void mouseReleased(MouseEvent e) {
                    // playButtonAction sees audioSliderChanged and plays from the released value;
                    // a press made while paused does not start playback here.
                    if (temporaryPause) {
                        temporaryPause = false;
                        playButtonAction();
                    }
                }
            });

        }
        return (audioSlider);
    }

    /**
     * Gives "::N:: " with N five seconds before the slider and never below 0, with no date: slider
     * 42 gives "::37:: " and slider 3 gives "::0:: ".
     */
    private String getCurrentAbbreviatedTimeStamp() {
        return (new StringBuffer("::").append(Math.max(0, audioSlider.getValue() - 5)).append(":: ").toString());
    }

    private String getCurrentTimeStamp() {
        return getCurrentTimeStamp(0);

    }

    /**
     * getDate()
     */
    public JTextField getDate() {
        if (date == null) {
            // Read-only; its first text comes from currentDate and updateTimeDisplay replaces it
            // later.
            date = new JTextField(DATE_FORMAT.format(currentDate));
            date.setEditable(false);
        }
        return date;
    }

    private JTextArea getNotesArea() {
        if (notesArea == null) {
            notesArea = new JTextArea(25, 60);
            notesArea.setWrapStyleWord(true);
            notesArea.setLineWrap(true);

            // The left matte border makes a tinted 15-pixel margin; the mouse listeners below test
            // x < 13 to tell when the pointer is inside it.
            notesArea.setBorder(
                    BorderFactory.createCompoundBorder(
                            BorderFactory.createMatteBorder(
                                    0, 15, 0, 0, new Color(220, 230, 230)),
                            BorderFactory.createEmptyBorder(15, 5, 15, 20)));

            notesArea.addKeyListener(new KeyListener() {
                public void keyPressed(KeyEvent e) {
                    // Enter raises the count, Shift leaves it as is so Shift+Enter still counts,
                    // Escape clears it, and any other key ends the run.
                    int keyCode = e.getKeyCode();

                    // Count consecutive [Enter] presses
                    if (keyCode ==
                            KeyEvent.VK_ENTER) {

                        consecutiveEnterCount++;

                    } else if (keyCode ==
                            KeyEvent.VK_SHIFT) {

                        // Do Nothing.. possible [Shift][Enter] combination

                    } else if (keyCode ==
                            KeyEvent.VK_ESCAPE) {

                        // Escape Releases any [Enter] Masking
                        consecutiveEnterCount = 0;

                    } else {

                        // after two or more [Enter]s, the next key starts a new timestamped note
                        if (consecutiveEnterCount >=
                                2) {
                            // keyPressed runs before the typed character reaches the text, so
                            // after Enter, Enter, then "a" at slider 42 the line starts with
                            // "::37:: a"; a non-character key such as an arrow also triggers the
                            // marker.
                            int cursorPosition = notesArea.getCaretPosition();
                            String timeStamp = getCurrentAbbreviatedTimeStamp();
                            notesArea.insert(timeStamp, cursorPosition);
                            notesArea.requestFocus();

                        }

                        consecutiveEnterCount = 0;
                    }

                    // The orange caret shows that the next key will insert a marker; otherwise the
                    // caret colour is set back to null.
                    if (consecutiveEnterCount >=
                            2) {
                        notesArea.setCaretColor(Color.ORANGE);
                    } else {
                        notesArea.setCaretColor(null);
                    }
                }

                public void keyReleased(KeyEvent e) {
                }

                public void keyTyped(KeyEvent e) {
                }
            });

            // the audio cursor is shown over the left margin
            notesArea.addMouseMotionListener(new MouseMotionListener() {
                public void mouseDragged(MouseEvent e) {
                    // Drag and move both apply the same test, so the audio cursor shows over the
                    // margin whether or not a button is held.
                    if (e.getX() <
                            13) {
                        notesArea.setCursor(audioCursor);
                    } else {
                        notesArea.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                }

                public void mouseMoved(MouseEvent e) {
                    if (e.getX() <
                            13) {
                        notesArea.setCursor(audioCursor);
                    } else {
                        notesArea.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                }
            });

            notesArea.addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                }

                public void mouseEntered(MouseEvent e) {
                }

                public void mouseExited(MouseEvent e) {
                }

                public void mousePressed(MouseEvent e) {
                }

                public void mouseReleased(MouseEvent e) {
                    // A release in the margin selects the whole line at the caret, which the press
                    // has already moved there, and jumps to the first marker on that line; with a
                    // null event the text action acts on the text component that has the focus.
                    if (e.getX() <
                            13) {
                        selectLine.actionPerformed(null);
                        jumpToTimeInString(notesArea.getSelectedText());
                    }
                }
            });

        }
        return (notesArea);
    }

    /**
     * getOpenAction()
     */
    public Action getOpenAction() {
        // One OpenAction per Annotater, shared by whatever asks for it.
        if (openAction == null) {
            openAction = new OpenAction(this);
        }
        return (openAction);
    }

    private JButton getOpenButton() {
        if (open == null) {
            open = new JButton(getOpenAction());
        }
        return (open);
    }

    private JButton getPauseAndAddNote() {
        if (pauseAndAddNote == null) {
            pauseAndAddNote = new JButton(PAUSE_AND_ADD_STR);
            pauseAndAddNote.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Pausing comes first, so the marker added next names the second where
                    // playback stopped.
                    pauseButtonAction();
                    addNoteAction();
                }
            });
        }
        return (pauseAndAddNote);
    }

    /**
     * getPlayPause()
     */
    private JButton getPlayPause() {
        if (play_pause == null) {
            play_pause = new JButton(PLAY_STR);
            play_pause.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The button toggles on play_pause_toggle, not on its label.
                    if (play_pause_toggle ==
                            PAUSED) {
                        playButtonAction();
                    } else {
                        pauseButtonAction();
                    }
                }
            });
        }
        return (play_pause);
    }

    private JPopupMenu getPopup() {
        if (popup == null) {
            popup = new JPopupMenu();
            JMenuItem jumpTo = new JMenuItem("Synchronize Audio to this line");
            popup.add(jumpTo);
            jumpTo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The popup is attached to the notes area in the constructor.
                    System.out.println("Synchronizing Audio");
                    // The notes area as the source: the line is the caret's even where the
                    // menu has taken the focus.
                    selectLine.actionPerformed(
                            new ActionEvent(notesArea, ActionEvent.ACTION_PERFORMED, null));
                    jumpToTimeInString(notesArea.getSelectedText());
                }
            });

        }
        return (popup);
    }

    private JButton getSave() {
        if (save == null) {
            save = new JButton(SAVE_STR);
            save.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The whole notes area is written, not annotationBuffer.
                    String text = notesArea.getText();

                    // Same name rule as loadOrCreateAnnotationFile: a sound at talk.wav saves to
                    // talk.wav.txt.
                    String annotationFilePath =
                            new StringBuffer(soundControl.getFilePath()).append(".txt").toString();

                    File annotationFile =
                            new File(annotationFilePath);

                    // keep the previous version as a backup
                    if (annotationFile.exists()) {

                        File bak =
                                new File(new StringBuffer(annotationFilePath).append(".bak").toString());

                        if (bak.exists()) {
                            bak.delete();
                        }

                        annotationFile.renameTo(bak);
                    }

                    try {

                        annotationFile.createNewFile();
                        FileOutputStream fos =
                                new FileOutputStream(annotationFile);

                        BufferedOutputStream bos =
                                new BufferedOutputStream(fos);

                        // PrintWriter does not throw on write errors, so checkError after close is
                        // the only way a failed write reaches the catch below and its dialog.
                        PrintWriter pw = new PrintWriter(bos);
                        pw.print(text);
                        pw.flush();
                        pw.close();
                        if (pw.checkError()) {
                            throw new IOException("The notes could not be written");
                        }
                        fos.flush();
                        fos.close();

                    } catch (IOException e1) {
                        // The notes area keeps its text, so the user can save again after the
                        // error dialog.
                        e1.printStackTrace();
                        JOptionPane.showMessageDialog(mainFrame,
                                new StringBuffer(annotationFilePath).append(": ").append(e1.getMessage()).toString(),
                                "Notes not saved", JOptionPane.ERROR_MESSAGE);
                    }

                }
            });
        }
        return (save);
    }

    /**
     * getStop()
     */
    private JButton getStop() {
        if (stop == null) {
            // Its handler is stopButtonAction, which also moves the slider back to 0.
            stop = new JButton(STOP_STR);
            stop.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    stopButtonAction();
                }
            });
        }
        return (stop);
    }

    /**
     * getTime()
     */
    public JTextField getTime() {
        if (time == null) {
            // Read-only; updateTimeDisplay keeps it in step with currentDate.
            time = new JTextField(TIME_FORMAT.format(currentDate));
            time.setEditable(false);
        }
        return time;
    }

    /**
     * getTimePanel()
     */
    public JPanel getTimePanel() {
        if (timePanel == null) {
            timePanel = new JPanel();
            // The date row is added before the time row; each field fills its own row.
            timePanel.setLayout(new StackLayout(1));

            JPanel dateRow = new JPanel();
            dateRow.setLayout(new StackLayout(0));
            dateRow.add(getDate(), "Wide");

            JPanel timeRow = new JPanel();
            timeRow.setLayout(new StackLayout(0));
            timeRow.add(getTime(), "Wide");

            timePanel.add(dateRow, "Wide");
            timePanel.add(timeRow, "Wide");
        }
        return timePanel;
    }

    /**
     * jumpToTimeInString()
     *
     * @param selectedText
     */
    protected void jumpToTimeInString(String selectedText) {
        // Null comes in when nothing is selected, and then nothing else happens.
        System.out.println(
                new StringBuffer("Jumping to ").append(selectedText).toString());
        if (selectedText == null) {
            return;
        }
        // Only the first run of digits between double colons is used, so a line with "::37::"
        // jumps to second 37 whatever text surrounds it.
        Pattern p = Pattern.compile("::(\\d+)::");

        Matcher m = p.matcher(selectedText);

        if (m.find()) {
            String jumpTo = m.group(1);
            // Playback is stopped first, which sends the slider to 0 and waits half a second,
            // before the slider is moved on.
            if (play_pause_toggle == PLAYING) {
                stopButtonAction();
            }

            // JSlider keeps its value inside its range, so a marker past the end of the sound
            // plays from the slider maximum; playback starts here even if the sound was paused.
            moveAudioSliderTo(Integer.parseInt(jumpTo));
            playButtonAction();

        }

    }

    /**
     * loadOrCreateAnnotationFile
     */
    private void loadOrCreateAnnotationFile() {

        // The notes live next to the sound as its full file name plus ".txt".
        String annotationFilePath =
                new StringBuffer(soundControl.getFilePath()).append(".txt").toString();

        File annotationFile =
                new File(annotationFilePath);

        // A missing notes file is created empty at once, so the notes area starts blank; a failure
        // to create it is only printed.
        if (!annotationFile.exists()) {
            System.out.println("New File!");
            try {
                annotationFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            annotationBuffer = new StringBuffer();
        } else {
            System.out.println("Loading Old File!");

            annotationBuffer = new StringBuffer();

            BufferedReader input = null;

            try {

                input = new BufferedReader(new FileReader(annotationFile));
                String line = null;

                // Lines are joined again with the platform line separator, so a file with no final
                // newline gains one and its line endings take the platform's form.
                while ((line = input.readLine()) != null) {
                    annotationBuffer.append(line);
                    annotationBuffer.append(System.getProperty("line.separator"));
                }
                input.close();

            } catch (FileNotFoundException e) {
                // On a read error the area gets whatever lines were read before it.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Replaces all text in the notes area, including anything typed since the last save.
        notesArea.setText(annotationBuffer.toString());
    }

    private boolean loadSound(File file) {
        try {
            // SoundControl signals a sound it cannot play with IllegalStateException; the
            // assignment then never happens, so any earlier soundControl stays in place.
            soundControl = new SoundControl(file, this);
        } catch (IllegalStateException e) {
            JOptionPane.showMessageDialog(mainFrame, e.getMessage(),
                    new StringBuffer("Cannot play ").append(file.getName()).toString(), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        System.out.println(
                new StringBuffer("Number Bytes in Stream... ").append(soundControl.getTotalBytesInStream()).toString()
        );

        // After this the slider's range is 0 to the sound's length in seconds, so its value is a
        // position in seconds.
        audioSlider.setMaximum(soundControl.getLengthInSeconds());
        return true;
    }

    /**
     * pauseButtonAction
     */
    private void pauseButtonAction() {
        System.out.println("pauseButtonAction()");
        // The state changes before SoundControl is told, and the button label switches back to
        // Play.
        play_pause_toggle = PAUSED;
        soundControl.setPaused(true);
        play_pause.setText(PLAY_STR);
    }

    /**
     * playButtonAction()
     */
    private void playButtonAction() {
        System.out.println("playButtonAction()");
        play_pause_toggle = PLAYING;
        play_pause.setText(PAUSE_STR);

        // If the slider moved since the last play, playback restarts at its value: paused at 20
        // and dragged to 50 gives playFrom(50); paused with no move gives play(), which resumes.
        if (audioSliderChanged) {
            audioSliderChanged = false;
            soundControl.playFrom(audioSlider.getValue());
            System.out.println(new StringBuffer("Playing From ").append(audioSlider.getValue()).toString());
        } else {
            soundControl.play();
        }

    }

    /**
     * seekButtonAction: moves to that second, kept within the sound. While playing, playback goes
     * on from there; while paused, the next play starts there.
     */
    private void seekButtonAction(int numSeconds) {
        // Clamps the target: Back 5s at 3 gives -2, which becomes 0, and Forward 5s within five
        // seconds of the end gives the maximum.
        int target = Math.max(0, Math.min(audioSlider.getMaximum(), numSeconds));
        boolean playing = play_pause_toggle == PLAYING;
        if (playing) {
            // stopButtonAction sends the slider to 0 and waits half a second, so the move to the
            // target has to follow it.
            stopButtonAction();
        }
        // moveAudioSliderTo sets audioSliderChanged, so while paused the next Play starts from the
        // target.
        moveAudioSliderTo(target);
        if (playing) {
            playButtonAction();
        }
    }

    /**
     * nextButtonAction: opens the next sound of the same folder, the first name after this one
     * with the same extension. The names are start times, so this is the next in time. After the
     * last one nothing happens.
     */
    private void nextButtonAction() {
        File current = new File(soundControl.getFilePath());
        String name = current.getName();
        // The extension keeps its dot, for example ".wav", so only files of the same type are
        // considered.
        String extension = name.substring(name.lastIndexOf('.'));
        File nextFile = null;
        File[] files = current.getParentFile().listFiles();
        for (int i = 0; i < files.length; i++) {
            String candidate = files[i].getName();
            // Keeps the smallest name that sorts after the current one by String.compareTo: with
            // b.wav open and a.wav, c.wav and d.wav in the folder, c.wav is picked.
            if (candidate.endsWith(extension) && candidate.compareTo(name) > 0
                    && (nextFile == null || candidate.compareTo(nextFile.getName()) < 0)) {
                nextFile = files[i];
            }
        }
        if (nextFile != null) {
            // Playback is stopped before the load; if the next sound cannot be played, the stopped
            // old sound, its name and its notes remain.
            stopButtonAction();
            if (loadSound(nextFile)) {
                fileLoaded.setText(nextFile.getName());
                // Loading replaces the notes area with the next sound's notes.
                loadOrCreateAnnotationFile();
            }
        }
    }

    /**
     * Leaves audioSliderChanged alone, so the next playButtonAction after a stop calls play rather
     * than playFrom.
     */
    public void resetAudioSlider() {
        audioSlider.setValue(0);
    }

    /**
     * setProgress
     *
     * @param numSeconds
     */
    public void setProgress(int numSeconds) {
        audioSlider.setValue(numSeconds);
        updateTimeDisplay();
    }

    /**
     * Unlike setProgress, this marks the slider as moved, so the next playButtonAction plays from
     * numSeconds.
     */
    public void moveAudioSliderTo(int numSeconds) {
        audioSliderChanged = true;
        audioSlider.setValue(numSeconds);
        updateTimeDisplay();
    }

    /**
     * setupGUI
     */
    private void setupGUI() {

        // Closing the window ends the program.
        mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mainFrame.setSize(1100, 800);

        JPanel top = new JPanel();
        JPanel bottom = new JPanel();

        top.setLayout(new BorderLayout());
        bottom.setLayout(new BorderLayout());

        top.add(controlPanel, BorderLayout.NORTH);
        top.add(playerPanel, BorderLayout.SOUTH);

        bottom.add(notesPanel, BorderLayout.CENTER);
        bottom.add(buttonPanel, BorderLayout.SOUTH);

        rate.setEditable(false);

        format.setMaximumFractionDigits(2);

        // slider value 34 corresponds to normal speed (1.0)
        rateSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int value = rateSlider.getValue();
                // Example: slider 59 gives (59 - 34) / 100 + 1 = 1.25, shown with at most two
                // decimals.
                float rateVal = (value - 34) / 100f + 1f;
                rate.setText(format.format(rateVal));

                // The speed slider is never disabled, so it can change before any sound is open;
                // the new rate is then shown but not applied.
                if (soundControl !=
                        null) {
                    soundControl.setRate(rateVal);
                }
            }
        });

        playerPanel.setLayout(new BorderLayout());
        playerPanel.add(getAudioSlider(), BorderLayout.CENTER);

        start_prev.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Start always seeks to second 0.
                seekButtonAction(0);
            }
        });
        back5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Relative to the slider, not to the sound's own position.
                seekButtonAction(audioSlider.getValue() - 5);
            }
        });
        fwd5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                seekButtonAction(audioSlider.getValue() + 5);
            }
        });
        next.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                nextButtonAction();
            }
        });

        controlPanel.add(start_prev);
        controlPanel.add(back5);
        controlPanel.add(getPlayPause());
        controlPanel.add(getStop());
        controlPanel.add(getOpenButton());
        controlPanel.add(fwd5);
        controlPanel.add(next);

        JPanel speedPanel = new JPanel();
        speedPanel.setLayout(new StackLayout(0));
        speedPanel.add(new JLabel("Speed"), "Left");
        speedPanel.add(rateSlider, "LeftWide");
        speedPanel.add(rate, "LeftWidth=40");
        speedPanel.setBorder(BorderFactory.createEtchedBorder());

        controlPanel.add(speedPanel);

        buttonPanel.setLayout(new StackLayout(0));
        buttonPanel.add(getAddNote(), "Left");
        buttonPanel.add(getPauseAndAddNote(), "Left");
        buttonPanel.add(getAddNoteMinus5(), "Left");
        buttonPanel.add(getSave(), "Left");

        fileLoaded.setEditable(false);
        fileLoaded.setColumns(32);

        JPanel filePanel = new JPanel();
        filePanel.setLayout(new StackLayout(0));
        filePanel.add(fileLoadedLabel);
        filePanel.add(fileLoaded, "Wide");

        buttonPanel.add(filePanel, "Width=300Right");

        notesPanel.setLayout(new BorderLayout());
        notesPanel.add(notesScroll, BorderLayout.CENTER);

        JPanel leftPane = new JPanel();
        leftPane.setLayout(new BorderLayout());
        leftPane.add(top, BorderLayout.NORTH);
        leftPane.add(bottom, BorderLayout.CENTER);

        JPanel rightPane = new JPanel();
        rightPane.setLayout(new StackLayout(1));

        rightPane.add(getTimePanel(), "TopWide");

        JPanel gainPanel = new JPanel();
        gainPanel.setLayout(new StackLayout(0));
        gainPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Gain"));

        gainPanel.add(getGainSlider(), "WideTall");
        gainPanel.add(getGain(), "Width=40");

        rightPane.add(gainPanel, "TopWide");

        // The logo is read from a relative path through JAI's "fileload" operation, so it depends
        // on the working directory.
        DisplayJAI djLogo = new DisplayJAI();

        djLogo.set(JAI.create("fileload", "images/PARROT.gif"));

        rightPane.add(djLogo, "Width=100 Height=100 Bottom");

        Container content = mainFrame.getContentPane();
        content.setLayout(new StackLayout(0));
        content.add(leftPane, "LeftWideTall");
        content.add(rightPane, "TallTopWidth=150");

        // The frame is shown before the constructor disables the player widgets.
        mainFrame.setVisible(true);
    }

    private JTextComponent getGain() {
        if (gain == null) {
            // Read-only; it shows the gain slider's value and starts at "0" to match it.
            gain = new JTextField("0");
            gain.setColumns(4);
            gain.setEditable(false);
        }
        return (gain);
    }

    private JSlider getGainSlider() {
        if (gainSlider == null) {
            // Integer steps from -5 to 10, starting at 0; the value is passed to
            // SoundControl.setGain as it is.
            gainSlider = new JSlider(JSlider.HORIZONTAL, -5, 10, 0);

            gainSlider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    System.out.println(gainSlider.getValue());
                    int value = gainSlider.getValue();
                    gain.setText(Integer.toString(value));

                    // As with the rate, the gain can change before any sound is open; it is then
                    // only shown.
                    if (soundControl !=
                            null) {
                        soundControl.setGain(value);
                    }
                }
            });

        }
        return (gainSlider);
    }

    /**
     * stopButtonAction
     */
    public void stopButtonAction() {
        System.out.println("stopButtonAction()");
        play_pause.setText(PLAY_STR);

        // Needs a loaded sound; soundControl is null until a load succeeds.
        soundControl.stop();

        play_pause_toggle = PAUSED;
        // The slider goes back to 0 and the date and time fields to the base date, without marking
        // the slider as moved.
        resetAudioSlider();
        updateTimeDisplay();

        try {
            // Blocks the calling thread, usually the event thread, for half a second; an interrupt
            // only ends the wait early.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

    }

    /**
     * Refreshes the date and time fields from the current slider position.
     */
    private void updateTimeDisplay() {
        // Called for its side effect of setting currentDate from the slider value; the returned
        // string is not used.
        getCurrentTimeStamp();
        getDate().setText(DATE_FORMAT.format(currentDate));
        getTime().setText(TIME_FORMAT.format(currentDate));
    }
}
