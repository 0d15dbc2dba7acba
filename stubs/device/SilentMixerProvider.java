/*
 * Stand-in for a sound card, which these machines lack: registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider, its mixer hands out a SourceDataLine
 * for any format, with the SAMPLE_RATE and MASTER_GAIN controls that SoundControl sets. write()
 * takes the bytes at the pace of the SAMPLE_RATE control's current value, so playback runs in
 * real time; nothing is played aloud.
 */
package device;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

    private static final Mixer.Info INFO =
            new Mixer.Info("Silent", "stand-in", "Stands in for a sound card; plays nothing", "1.0") {
            };

    private static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !INFO.equals(info)) {
            throw new IllegalArgumentException("Not this provider's mixer: " + info);
        }
        return MIXER;
    }

    /**
     * A line's own controls and listeners; the mixer has none.
     */
    private static class SilentControls {
        protected Control[] controls = new Control[0];

        public Control[] getControls() {
            return controls;
        }

        public boolean isControlSupported(Control.Type type) {
            for (int i = 0; i < controls.length; i++) {
                if (controls[i].getType() == type) {
                    return true;
                }
            }
            return false;
        }

        public Control getControl(Control.Type type) {
            for (int i = 0; i < controls.length; i++) {
                if (controls[i].getType() == type) {
                    return controls[i];
                }
            }
            throw new IllegalArgumentException("Unsupported control: " + type);
        }

        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE events reach them, unlike
         * javax.sound lines, which send those LineEvents.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    private static class SilentMixer extends SilentControls implements Mixer {
        private static final Line.Info LINE_INFO = new Line.Info(SourceDataLine.class);

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE_INFO};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return LINE_INFO.matches(info);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Unsupported line: " + info);
            }
            return new SilentLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization is not supported");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("Synchronization is not supported");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }
    }

    /**
     * Holds 100 ms of sound: write() returns once the rest of its bytes have played, each byte
     * taking 1 / (frame size x the SAMPLE_RATE control's value) seconds of running time.
     */
    private static class SilentLine extends SilentControls implements SourceDataLine {
        private static final long HELD = 100000000L;

        private AudioFormat format = null;
        private FloatControl rate = null;
        private boolean open = false;
        private boolean running = false;
        /** While running: the nanoTime at which the queued bytes have played. */
        private long endsAt = 0;
        /** While stopped: the nanoseconds the queued bytes still take. */
        private long left = 0;

        public void open(AudioFormat format) {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public synchronized void open(AudioFormat format, int bufferSize) {
            this.format = format;
            float sampleRate = format.getSampleRate();
            rate = new FloatControl(FloatControl.Type.SAMPLE_RATE, 0f, 2 * sampleRate, 1f, -1,
                    sampleRate, "Hz") {
            };
            controls = new Control[] {rate,
                    new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 10f, 0.1f, -1, 0f, "dB") {
                    }};
            open = true;
        }

        public void open() {
            throw new IllegalStateException("Open this line with a format");
        }

        public synchronized int write(byte[] b, int off, int len) {
            long queued = remaining()
                    + (long) (len * 1e9 / (format.getFrameSize() * rate.getValue()));
            if (running) {
                endsAt = System.nanoTime() + queued;
            } else {
                left = queued;
            }
            waitUntilQueued(HELD);
            return len;
        }

        private long remaining() {
            return running ? Math.max(0, endsAt - System.nanoTime()) : left;
        }

        private void waitUntilQueued(long nanos) {
            try {
                while (open && remaining() > nanos) {
                    wait(running ? Math.max(1, (remaining() - nanos) / 1000000) : 0);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public synchronized void drain() {
            waitUntilQueued(0);
        }

        public synchronized void flush() {
            left = 0;
            endsAt = System.nanoTime();
            notifyAll();
        }

        public synchronized void start() {
            if (!running) {
                endsAt = System.nanoTime() + left;
                running = true;
                notifyAll();
            }
        }

        public synchronized void stop() {
            if (running) {
                left = remaining();
                running = false;
            }
        }

        public synchronized void close() {
            open = false;
            running = false;
            flush();
        }

        public synchronized boolean isOpen() {
            return open;
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public synchronized boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public Line.Info getLineInfo() {
            return new DataLine.Info(SourceDataLine.class, format);
        }

        /**
         * Always NOT_SPECIFIED, where an open SourceDataLine gives its buffer size in bytes.
         */
        public int getBufferSize() {
            return AudioSystem.NOT_SPECIFIED;
        }

        /**
         * Always 0, where a real SourceDataLine reports how many bytes write can take without
         * blocking.
         */
        public int available() {
            return 0;
        }

        /**
         * Position queries always give 0, where a real line counts the frames played since it
         * opened.
         */
        public int getFramePosition() {
            return 0;
        }

        public long getLongFramePosition() {
            return 0;
        }

        public long getMicrosecondPosition() {
            return 0;
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
