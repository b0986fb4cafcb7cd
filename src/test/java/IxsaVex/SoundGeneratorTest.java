/*
 * Runs the SoundGenerator MIDlet in MicroEmulator's headless runner and checks what its canvas
 * paints and what audio reaches the file named by PCM_FILE. Each test gets a fresh MIDlet from
 * start, and acts on it through DisplayAccess with key presses and menu commands. settle queues an
 * empty job on the event thread and waits for it, so that earlier events have been handled before
 * the assertions run. screen paints the canvas into a recording Graphics, and the sample helpers
 * read the file as 16 bit little-endian audio to measure pitch, level and length.
 */
package IxsaVex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The jobs of SoundGenerator, run as MicroEmulator's Headless start runs the MIDlet. What reaches the line
 * is read from the file that the speaker's stand-in (stubs/asound.conf) writes: 44100 Hz, 16 bit.
 */
public class SoundGeneratorTest {
	// Colours that the canvas draws in
	private static final String NAME = "800000", DIGIT = "ffffff", LABEL = "ffff00", STATUS = "000040",
		OVERLAY = "5a5a00", ERROR = "c40000", PRESSED = "55aaff";
	/**
	 * These negative key codes go straight to display.keyPressed, and the tests use them as the
	 * arrow keys; RATE converts between milliseconds and samples, so 480 ms is 480 * 44100 / 1000
	 * = 21168 samples.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, RATE = 44100;
	/**
	 * new File throws NullPointerException when PCM_FILE is unset, which fails the class before
	 * any test runs.
	 */
	private static final File LINE = new File(System.getenv("PCM_FILE"));
	private DisplayAccess display;

	@Before
	public void start() throws Exception {
		// Holding the previous MIDlet's canvas (null on the first run) makes the wait below end
		// only when a new SoundCanvas is current, polling up to 250 times 20 ms, about 5 s.
		SoundCanvas before = canvas();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "IxsaVex.SoundGenerator"});
		for (int i = 0; i < 250 && (canvas() == null || canvas() == before); i++) Thread.sleep(20);
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	@Test
	public void startShowsTheKeypadAndTheMenu() throws Exception {
		assertEquals(list("C D E F G A B C D E F G"), screen(NAME));
		assertEquals(list("1 2 3 4 5 6 7 8 9 * 0 #"), screen(DIGIT));
		assertEquals(list("Octave Semitone Action"), screen(LABEL));
		// Reads as octave, semitone and last action; the action is empty before any key.
		assertEquals(Arrays.asList("0", "0", ""), screen(STATUS));
		List<String> menu = new ArrayList<String>();
		Vector commands = display.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) menu.add(((CommandUI) commands.elementAt(i)).getCommand().getLabel());
		assertEquals(Arrays.asList("Exit", "Help", "About", "Use: Do Re Mi", "Use: C D E", "Accidentals: #",
			"Accidentals: b", "Scale: Diatonic", "Scale: Chromatic", "Instrument: Tone (Phone)", "Instrument: Piano",
			"Instrument: Organ", "Volume <+>", "Volume <->", "Duration Long", "Duration Short"), menu);
	}

	@Test
	public void keyPlaysItsNoteAsThePhoneTone() throws Exception {
		short[] tone = tone(Canvas.KEY_NUM1);
		// 523.25 Hz is note 72 under playTone's 440 * 2^((note - 69) / 12): 440 * 2^0.25 = 523.25.
		assertEquals(523.25, frequency(tone, 0, tone.length), 3);
		assertEquals(480 * RATE / 1000, tone.length);
		// At volume 80 playTone scales the sine by 327.67 * 80 = 26213.6, so the peak is near
		// 32767 * 80 / 100 = 26213.
		assertEquals(32767 * 80 / 100, peak(tone), 100);
		assertEquals("TONE", screen(STATUS).get(2));
		// PRESSED captures filled rectangles, so this is the highlighted place of key 1.
		assertEquals(list("[2,2]"), screen(PRESSED));
		assertEquals(list(""), screen(ERROR));
	}

	@Test
	public void upAndDownShiftTheOctave() throws Exception {
		key(UP);
		assertEquals(Arrays.asList("1", "0", "OCTV+"), screen(STATUS));
		key(DOWN);
		key(DOWN);
		assertEquals(Arrays.asList("-1", "0", "OCTV-"), screen(STATUS));
		assertEquals(list("C D E F G A B C D E F G"), screen(NAME));
	}

	@Test
	public void rightAndLeftShiftBySemitones() throws Exception {
		key(RIGHT);
		assertEquals(Arrays.asList("0", "1", "TRANSP+"), screen(STATUS));
		assertEquals(list("C# D# F F# G# A# C C# D# F F# G#"), screen(NAME));
		key(LEFT);
		key(LEFT);
		assertEquals(Arrays.asList("0", "-1", "TRANSP-"), screen(STATUS));
		assertEquals(list("B C# D# E F# G# A# B C# D# E F#"), screen(NAME));
	}

	@Test
	public void shiftsStopAtTwoOctavesAndTwelveSemitones() throws Exception {
		for (int i = 0; i < 3; i++) key(UP);
		for (int i = 0; i < 13; i++) key(RIGHT);
		// Three UPs stop at 2 and thirteen RIGHTs stop at 12, and a clamped press leaves the
		// action text empty.
		assertEquals(Arrays.asList("2", "12", ""), screen(STATUS));
		for (int i = 0; i < 5; i++) key(DOWN);
		for (int i = 0; i < 25; i++) key(LEFT);
		assertEquals(Arrays.asList("-2", "-12", ""), screen(STATUS));
	}

	@Test
	public void shiftsReachThePitchAndPlayNothing() throws Exception {
		// Deleting the file first shows that octave and semitone keys only change state and write
		// no audio.
		LINE.delete();
		key(UP);
		key(RIGHT);
		assertFalse(LINE.exists());
		short[] tone = tone(Canvas.KEY_NUM1);
		// Note 72 + 12 + 1
		assertEquals(1108.73, frequency(tone, 0, tone.length), 3);
	}

	@Test
	public void helpShowsTheKeysForOnePaint() throws Exception {
		// shownAfter paints inside the same event-thread job as the command, so it sees the
		// overlay before any later paint; the next line shows that a second paint no longer draws
		// it.
		assertEquals(Arrays.asList("OCTAVE UP: up key", "OCTAVE DOWN: down key", "SEMITONE UP: right key",
			"SEMITONE DOWN: left key"), shownAfter("Help", OVERLAY));
		assertEquals(list(""), screen(OVERLAY));
	}

	@Test
	public void aboutShowsTheProgramForOnePaint() throws Exception {
		assertEquals(Arrays.asList("SoundGenerator", "Version 1.0", "by SampleSoft", "contact@samplesoft.example"),
			shownAfter("About", OVERLAY));
		assertEquals(list(""), screen(OVERLAY));
	}

	@Test
	public void namingSwitchesBetweenDoReMiAndCDE() throws Exception {
		choose("Use: Do Re Mi");
		assertEquals(list("Do Re Mi Fa Sol La Si Do Re Mi Fa Sol"), screen(NAME));
		choose("Use: C D E");
		assertEquals(list("C D E F G A B C D E F G"), screen(NAME));
	}

	@Test
	public void accidentalsSwitchBetweenSharpsAndFlats() throws Exception {
		key(RIGHT);
		choose("Accidentals: b");
		assertEquals(list("Db Eb F Gb Ab Bb C Db Eb F Gb Ab"), screen(NAME));
		choose("Use: Do Re Mi");
		assertEquals(list("Reb Mib Fa Solb Lab Sib Do Reb Mib Fa Solb Lab"), screen(NAME));
		choose("Accidentals: #");
		assertEquals(list("Do# Re# Fa Fa# Sol# La# Do Do# Re# Fa Fa# Sol#"), screen(NAME));
	}

	@Test
	public void scaleSwitchesBetweenDiatonicAndChromatic() throws Exception {
		choose("Scale: Chromatic");
		assertEquals(list("C C# D D# E F F# G G# A A# B"), screen(NAME));
		choose("Scale: Diatonic");
		assertEquals(list("C D E F G A B C D E F G"), screen(NAME));
	}

	@Test
	public void pianoAndOrganPlayTheNoteUntilTheKeyIsReleased() throws Exception {
		// midiNote calls start again, so each instrument runs in a MIDlet of its own.
		short[] piano = midiNote("Instrument: Piano"), organ = midiNote("Instrument: Organ");
		int p = onset(piano), o = onset(organ);
		// The pitch is measured from 0.1 s to 0.5 s after the first audible sample, which skips
		// the attack.
		assertEquals(523.25, frequency(piano, p + RATE / 10, p + RATE / 2), 5);
		// The piano fades while the key is held; the organ keeps its level until the key is released.
		assertTrue(rms(piano, p + RATE, p + RATE * 11 / 10) < rms(piano, p + RATE / 10, p + RATE / 5) * 0.6);
		assertTrue(rms(organ, o + RATE, o + RATE * 11 / 10) > rms(organ, o + RATE / 10, o + RATE / 5) * 0.9);
		// The last half second of the organ take, after release, must be near silence.
		assertTrue(rms(organ, organ.length - RATE / 2, organ.length) < 10);
		assertEquals(list(""), screen(ERROR));
	}

	@Test
	public void toneInstrumentReturnsToThePhoneTone() throws Exception {
		choose("Instrument: Organ");
		choose("Instrument: Tone (Phone)");
		short[] tone = tone(Canvas.KEY_NUM1);
		assertEquals(480 * RATE / 1000, tone.length);
		assertEquals(523.25, frequency(tone, 0, tone.length), 3);
	}

	@Test
	public void volumeStepsByTenWithinTwentyToHundred() throws Exception {
		choose("Volume <->");
		// One step down from 80 gives 70, a peak near 22936.
		assertEquals(32767 * 70 / 100, peak(tone(Canvas.KEY_NUM1)), 100);
		for (int i = 0; i < 4; i++) choose("Volume <+>");
		// Four steps up from 70 stop at 100, so the peak is 327.67 * 100 = 32767.
		assertEquals(32767, peak(tone(Canvas.KEY_NUM1)), 100);
		for (int i = 0; i < 9; i++) choose("Volume <->");
		// Nine steps down from 100 stop at 20, a peak near 6553.
		assertEquals(32767 * 20 / 100, peak(tone(Canvas.KEY_NUM1)), 100);
	}

	@Test
	public void durationIsLongOrShort() throws Exception {
		choose("Duration Short");
		// 220 ms at 44100 Hz is 9702 samples.
		assertEquals(220 * RATE / 1000, tone(Canvas.KEY_NUM1).length);
		choose("Duration Long");
		assertEquals(480 * RATE / 1000, tone(Canvas.KEY_NUM1).length);
	}

	@Test
	public void midiFailureShowsTheErrorAndPlaysTheToneInstead() throws Exception {
		choose("Instrument: Piano");
		LINE.delete();
		key(Canvas.KEY_NUM1);
		// Waits, up to 5 s, until the synthesizer has written at least a million bytes, so the
		// first note is sounding.
		for (int i = 0; i < 250 && LINE.length() < 1000000; i++) Thread.sleep(20);
		// The MIDI note fails when the wait after its note on is interrupted.
		Thread.currentThread().interrupt();
		// keyPressed runs on the test thread, whose interrupt flag is set, so the MIDI note's wait
		// is interrupted there.
		canvas().keyPressed(Canvas.KEY_NUM1);
		assertEquals(Arrays.asList(" Error:sleep interrupted"), screen(ERROR));
		// The tone's line starts the file anew; the synthesizer goes on writing far past the tone.
		short[] tone = new short[480 * RATE / 1000];
		// Rereads the file until the last 100 samples of the 480 ms window are non-zero;
		// Arrays.copyOf pads a short read with zeros, so the loop goes on until the whole tone is
		// written.
		for (int i = 0; i < 50 && peak(Arrays.copyOfRange(tone, tone.length - 100, tone.length)) == 0; i++) {
			Thread.sleep(100);
			tone = Arrays.copyOf(samples(1), tone.length);
		}
		assertEquals(523.25, frequency(tone, 0, tone.length), 3);
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// The MIDlet has ended once its context is gone; the loop polls for this for up to 5 s.
		display.commandAction(command("Exit"), canvas());
		for (int i = 0; i < 250 && MIDletBridge.getMIDletContext(midlet) != null; i++) Thread.sleep(20);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	private static SoundCanvas canvas() {
		try {
			Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
			// A NullPointerException anywhere in the chain, as before a MIDlet runs, counts as no
			// canvas.
			return current instanceof SoundCanvas ? (SoundCanvas) current : null;
		} catch (NullPointerException noMIDlet) {
			return null;
		}
	}

	private static List<String> list(String words) {
		// "".split(" ") gives [""], so an empty string maps to an empty list, meaning nothing
		// drawn in that colour.
		return words.length() == 0 ? new ArrayList<String>() : Arrays.asList(words.split(" "));
	}

	private Command command(String label) {
		Vector commands = display.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++)
			if (((CommandUI) commands.elementAt(i)).getCommand().getLabel().equals(label))
				return ((CommandUI) commands.elementAt(i)).getCommand();
		// An unknown label fails the test rather than returning null.
		throw new AssertionError("No command " + label);
	}

	private void choose(String label) throws Exception {
		// The command goes to whatever displayable is current, which is the canvas in these tests.
		display.commandAction(command(label), display.getCurrent());
		settle();
	}

	/** Hands the command to the MIDlet in the emulator's event thread and paints the canvas at once after it. */
	private List<String> shownAfter(String label, final String colour) throws Exception {
		final Command command = command(label);
		final List<String> shown = new ArrayList<String>();
		final CountDownLatch handled = new CountDownLatch(1);
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				((CommandListener) MIDletBridge.getCurrentMIDlet()).commandAction(command, canvas());
				shown.addAll(screen(colour));
				handled.countDown();
			}
		});
		// If the event thread does not run the job within 10 s, the test fails.
		assertTrue(handled.await(10, TimeUnit.SECONDS));
		return shown;
	}

	private void key(int keyCode) throws Exception {
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		settle();
	}

	/** Waits until the emulator has handled the events before. */
	private void settle() throws Exception {
		final CountDownLatch handled = new CountDownLatch(1);
		display.getDisplay().callSerially(new Runnable() {
			public void run() { handled.countDown(); }
		});
		assertTrue(handled.await(10, TimeUnit.SECONDS));
	}

	/** Paints the canvas once: the strings drawn, and the places [x,y] filled, in the colour rrggbb. */
	private List<String> screen(final String colour) {
		final List<String> drawn = new ArrayList<String>();
		canvas().paint(new Graphics() {
			private String current;
			// Formats colours as six lowercase hex digits, the form of the colour constants.
			public void setColor(int r, int g, int b) { current = String.format("%02x%02x%02x", r, g, b); }
			public void drawString(String s, int x, int y, int anchor) { if (current.equals(colour)) drawn.add(s); }
			public void fillRect(int x, int y, int w, int h) { if (current.equals(colour)) drawn.add("[" + x + "," + y + "]"); }
			// Outlines are ignored, so only text and filled rectangles are recorded.
			public void drawRect(int x, int y, int w, int h) {}
		});
		return drawn;
	}

	/** Presses the key and gives the phone tone that reached the line. */
	private short[] tone(int keyCode) throws Exception {
		LINE.delete();
		key(keyCode);
		// length starts at -1, so the first pass always sleeps; the loop stops when two reads 100
		// ms apart agree and are non-zero, or after 50 passes.
		for (long length = -1, i = 0; i < 50 && (length == 0 || length != LINE.length()); i++) {
			length = LINE.length();
			Thread.sleep(100);
		}
		return samples(1);
	}

	/** Holds key 1 with the instrument for about 2.5 s of the synthesizer's output, then 3.5 s more released. */
	private short[] midiNote(String instrument) throws Exception {
		start();
		choose(instrument);
		LINE.delete();
		display.keyPressed(Canvas.KEY_NUM1);
		// 441000 bytes is 2.5 s of 16 bit stereo at 4 bytes a frame; the next wait goes on to 6 s,
		// 1058400 bytes.
		for (int i = 0; i < 500 && LINE.length() < RATE * 4 * 5 / 2; i++) Thread.sleep(20);
		display.keyReleased(Canvas.KEY_NUM1);
		for (int i = 0; i < 500 && LINE.length() < RATE * 4 * 6; i++) Thread.sleep(20);
		return samples(2);
	}

	/** The first channel of the 16 bit samples on the line. */
	private static short[] samples(int channels) throws Exception {
		byte[] bytes = Files.readAllBytes(LINE.toPath());
		// Frames are 2 * channels bytes each; a trailing partial frame is dropped.
		short[] samples = new short[bytes.length / 2 / channels];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (short) ((bytes[2*channels*i] & 0xff) | bytes[2*channels*i + 1] << 8);
		return samples;
	}

	private static double frequency(short[] samples, int from, int to) {
		// A rise goes from below -500 to above 500, so that small noise about zero adds none.
		int rises = 0;
		boolean low = false;
		for (int i = from; i < to; i++) {
			if (samples[i] < -500) low = true;
			else if (samples[i] > 500 && low) { low = false; rises++; }
		}
		// Counts rises per sample and scales them to Hz: a 523.25 Hz tone over 21168 samples gives
		// 251 rises, and 251 * 44100 / 21168 = 522.9.
		return rises * (double) RATE / (to - from);
	}

	private static int peak(short[] samples) {
		int peak = 0;
		for (int i = 0; i < samples.length; i++) peak = Math.max(peak, Math.abs(samples[i]));
		return peak;
	}

	private static int onset(short[] samples) {
		int i = 0;
		while (Math.abs(samples[i]) < 500) i++;
		return i;
	}

	private static double rms(short[] samples, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++) sum += (double) samples[i] * samples[i];
		// An empty range, where to equals from, gives NaN.
		return Math.sqrt(sum / (to - from));
	}
}
