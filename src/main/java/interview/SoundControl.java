package interview;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Class to take external soundfiles and prepare them for playback.
 * 
 * It also contains the thread that actually controls the playback. 
 */

public class SoundControl {

	private static int EXTERNAL_BUFFER_SIZE = 16000; // 16Kb
													
	private AudioFormat audioFormat = null;
	private AudioInputStream audioInputStream = null;

	private GregorianCalendar baseCalendar = null;
	private Date baseDate = null;
	private int baseTimeInSeconds = 0;
	private String fileName;
	private String filePath;

	private long frameLength;
	private float frameRate;
	private int frameSize;

	private float lastRateVal = 1.0f;
	private int lengthInSeconds = 0;
	private SourceDataLine line = null;

	private Annotater parent = null;
	private boolean paused = true;
	private Thread playThread = null;
	private int playingFrom = 0;
	private FloatControl rateControl = null;

	private boolean reset;
	private float sampleRate;
	private File soundFile = null;
	private long totalBytesInStream;
	private int totalBytesRead;
	private FloatControl gainControl;
	private float lastGainVal = 0.0f;

	/**
	 * The constructor reads the start time from the file name, then opens the stream and line.
	 */
	public SoundControl(File soundFile, Annotater parent) {
		this.parent = parent;
		this.soundFile = soundFile;
		this.filePath = soundFile.getAbsolutePath();
		this.fileName = soundFile.getName();
		try {
			this.baseTimeInSeconds = 0;
			// The file name (before the extension) encodes the recording start time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
			sdf.setCalendar(Calendar.getInstance());
			// Only the part of the name before the first dot is parsed, as "yyyyMMdd HHmmss". If
			// parsing fails, baseDate and baseCalendar stay null.
			baseDate = sdf.parse(fileName.substring(0, fileName.indexOf(".")));
			System.out.println(baseDate.toString());
			baseCalendar = new GregorianCalendar();
			baseCalendar.setTime(baseDate);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		initialize();
	}

	public int getBaseDate() {
		return baseCalendar.get(Calendar.DATE);
	}

	public long getBaseDateInMilliseconds() {
		return baseDate.getTime();
	}

	public int getBaseHour() {
		return baseCalendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getBaseMinute() {
		return baseCalendar.get(Calendar.MINUTE);
	}

	public int getBaseMonth() {
		// Calendar.MONTH is zero-based, so January is 0.
		return baseCalendar.get(Calendar.MONTH);
	}

	public int getBaseSecond() {
		return baseCalendar.get(Calendar.SECOND);
	}

	public int getBaseYear() {
		return baseCalendar.get(Calendar.YEAR);
	}

	public int getCurrentPlayingLocationInSeconds() {
		// Bytes read become frames and then seconds. For example, 352800 bytes / 4 = 88200 frames,
		// / 44100 = 2 s, which is added to playingFrom.
		float numFrames = (float) totalBytesRead / frameSize;
		float numSecs = numFrames / frameRate;
		return playingFrom + (int) numSecs;

	}

	public String getFilePath() {
		return this.filePath;
	}

	public int getLengthInSeconds() {
		return this.lengthInSeconds;
	}

	public long getTotalBytesInStream() {
		return this.totalBytesInStream;
	}

	public int getTotalBytesRead() {
		return this.totalBytesRead;
	}

	private void initialize() {
		playingFrom = 0;
		try {
			if (audioInputStream != null) {
				audioInputStream.close();
			}
			audioInputStream = AudioSystem.getAudioInputStream(soundFile);
		} catch (UnsupportedAudioFileException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		audioFormat = audioInputStream.getFormat();
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
		try {
			if (line != null) {
				line.close();
			}
			line = (SourceDataLine) AudioSystem.getLine(info);
			line.open(audioFormat);
		} catch (LineUnavailableException e) {
			throw new IllegalStateException(e);
		}

		rateControl = (FloatControl) line
				.getControl(FloatControl.Type.SAMPLE_RATE);
		gainControl = (FloatControl) line
				.getControl(FloatControl.Type.MASTER_GAIN);
		frameSize = audioFormat.getFrameSize();
		frameRate = audioFormat.getFrameRate();
		sampleRate = audioFormat.getSampleRate();
		frameLength = audioInputStream.getFrameLength();
		totalBytesRead = 0;

		System.out.println("Frame Size:" + frameSize);
		System.out.println("Frame Rate:" + frameRate);
		System.out.println("Sample Rate: " + sampleRate);
		System.out.println("Frame Length: " + frameLength);
		// This is the byte count of the whole file, frames times bytes per frame. The length in
		// seconds below is rounded up, so a partial last second counts as one.
		totalBytesInStream = frameLength * frameSize;
		System.out.println("Total Bytes: " + totalBytesInStream);

		// The buffer holds sampleRate * 2 bytes, so 44100 Hz gives 88200 bytes. The field is
		// static, so the last initialize() on any instance sets the size a play thread reads when
		// it allocates its buffer.
		EXTERNAL_BUFFER_SIZE = (int) (sampleRate*2.0f); // Buffer 2 seconds of
														// playback.

		// Determine our length in seconds here.
		lengthInSeconds = (int) Math.ceil(frameLength / frameRate);
	}

	public synchronized void initStopFlags() {
		reset = false;
		paused = false;
	}

	public synchronized boolean isPaused() {
		return this.paused;
	}

	private synchronized boolean isReset() {
		return this.reset;
	}

	/**
	 * This method plays the sound file.
	 */
	public void play() {
		if (playThread != null && playThread.isAlive() && !isReset()) {
			// Paused: the play thread goes on from where it stopped and starts its line again.
			initStopFlags();
		} else {
			endPlayThread();
			runPlayThread();
		}
	}

	/**
	 * Stops the play thread, if one is left, and waits until it has ended, so that no two threads
	 * read the stream.
	 */
	private void endPlayThread() {
		if (playThread != null) {
			stop();
			try {
				playThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This sets the playing position in total seconds from the beginning of the
	 * file.
	 */
	public void playFrom(int numSeconds) {
		endPlayThread();
		// Reopening the stream puts it back at the start and zeroes totalBytesRead, so the skip
		// below counts from the file start. The position is then playingFrom plus the seconds read
		// since.
		initialize();
		// read through the stream until we are at that point in time
		playingFrom = numSeconds;
		parent.setProgress(numSeconds); // Update the progress bar.
		try {
			// The skip is seconds * frames per second * bytes per frame. For example, 10 s at
			// 44100 frames/s with 4-byte frames skips 1,764,000 bytes.
			audioInputStream.skip((long) (numSeconds * frameRate * frameSize));
		} catch (IOException e) {
			e.printStackTrace();
		}
		runPlayThread();
	}

	/**
	 * This method runs the Thread that controls playback.
	 */
	public void runPlayThread() {
		initStopFlags();
		line.start();
		// The rate is a multiple of the file's sample rate: 1.0 is normal speed and 2.0 is double.
		// Stored rate and gain are reapplied because initialize() opens a new line with new
		// controls.
		rateControl.setValue(sampleRate * lastRateVal);
		gainControl.setValue(lastGainVal);
		Runnable r = new Runnable() {

			public void run() {
				int nBytesRead = 0;
				byte[] abData = new byte[EXTERNAL_BUFFER_SIZE];
				// read() returns -1 at the end of the stream. That ends the loop, and the
				// remaining queued audio is drained before the line closes.
				while (nBytesRead != -1) {
					// stop() sets both flags, so reset is checked before pause. The thread closes
					// the line, reopens the file and exits.
					if (isReset()) {
						line.stop();
						line.flush();
						line.close();

						System.out.println("Stopped...");
						initialize();
						return;
					}
					if (isPaused()) {

						line.stop();
						try {
							// While paused, the flag is polled every 150 ms. The line is stopped
							// and not flushed, so queued audio resumes where it left off.
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						// The pause above stopped the line, so it is started again here.
						line.start();
						try {
							nBytesRead = audioInputStream.read(abData, 0,
									abData.length);
							if (nBytesRead >= 0) {
								totalBytesRead += nBytesRead;
								parent.setProgress(getCurrentPlayingLocationInSeconds());
								line.write(abData, 0, nBytesRead);
								try {
									Thread.sleep(80); // Make this smaller if the
													 // progress bar is too slow.
												 // This also sets how often
												 // you want the progress bar
												 // to update.
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
							}
						} catch (IOException e) {

							e.printStackTrace();
							nBytesRead = -1;
						}
					}
				}

				// Wait until all data are played.
				line.drain();

				line.close();
				
				// Be sure to reset the play button.
				parent.stopButtonAction();
				
				// Also reset the file.
				initialize();
			}

		};

		playThread = new Thread(r);

		playThread.start();

	}

	public synchronized void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setRate(float rateVal) {
		this.lastRateVal = rateVal;
		rateControl.setValue(sampleRate * rateVal);
	}

	/**
	 * Use this method to stop playback.
	 */
	public synchronized void stop() {
		// This only sets flags. The play thread notices them on its next pass and does the
		// teardown itself.
		this.paused = true;
		this.reset = true;
	}
	
	public void setGain(float gainVal){
		this.lastGainVal = gainVal;
		gainControl.setValue(gainVal);
	}

}
