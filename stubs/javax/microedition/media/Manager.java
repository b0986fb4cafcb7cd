// Stand-in for MicroEmulator's Manager, which gives no MIDI player and plays silent tones: the phone's
// MIDI device and tone generator, handed on to the JDK's javax.sound.
package javax.microedition.media;

import javax.microedition.media.control.MIDIControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.microemu.MIDletBridge;

public final class Manager {
	private static final float SAMPLE_RATE = 44100; //Частота дискретизации тона

	/**
	 * Создать проигрыватель; есть только синтезатор MIDI телефона.
	 */
	public static Player createPlayer (String locator) throws MediaException {
		if (!"device://midi".equals(locator))
			throw new MediaException("Unsupported locator: " + locator);
		Player player = new MidiPlayer();
		// The emulator closes its media players when the MIDlet ends.
		MIDletBridge.addMediaPlayer(player);
		return player;
	}

	/**
	 * Сыграть тон ноты MIDI (440 Гц x 2^((note - 69) / 12)) на звуковой линии, не задерживая вызов.
	 * @param duration в миллисекундах
	 * @param volume 0..100
	 */
	public static void playTone (int note, int duration, int volume) throws MediaException {
		double frequency = 440 * Math.pow(2, (note - 69) / 12.0);
		final byte[] samples = new byte[(int) (SAMPLE_RATE * duration / 1000) * 2];
		for (int i = 0; i < samples.length / 2; i++) {
			int sample = (int) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 327.67 * volume);
			samples[2*i] = (byte) sample;
			samples[2*i+1] = (byte) (sample >> 8);
		}
		AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
		final SourceDataLine line;
		try {
			line = AudioSystem.getSourceDataLine(format);
			line.open(format);
		} catch (Exception e) {
			// No line: none matches the format, or it cannot be opened.
			throw new MediaException(e.getMessage());
		}
		new Thread() {
			public void run() {
				line.start();
				line.write(samples, 0, samples.length);
				line.drain();
				line.close();
			}
		}.start();
	}

	/**
	 * Проигрыватель "device://midi": программный синтезатор JDK и его MIDIControl.
	 */
	private static final class MidiPlayer implements Player, MIDIControl {
		private Synthesizer synthesizer;
		private Receiver receiver;

		public void prefetch () throws MediaException {
			try {
				synthesizer = MidiSystem.getSynthesizer();
				synthesizer.open();
				receiver = synthesizer.getReceiver();
			} catch (MidiUnavailableException e) {
				throw new MediaException(e.getMessage());
			}
		}

		public Control getControl (String controlType) {
			return "javax.microedition.media.control.MIDIControl".equals(controlType) ? this : null;
		}

		public void close () {
			if (synthesizer != null) synthesizer.close();
		}

		public void setProgram (int channel, int bank, int program) {
			MidiChannel midiChannel = synthesizer.getChannels()[channel];
			// Bank -1 keeps the default bank.
			if (bank == -1) midiChannel.programChange(program);
			else midiChannel.programChange(bank, program);
		}

		public void shortMidiEvent (int type, int data1, int data2) {
			try {
				receiver.send(new ShortMessage(type, data1, data2), -1);
			} catch (InvalidMidiDataException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
		}

		//** Остальное из Player, чего программа не вызывает
		public Control[] getControls () { return new Control[] {this}; }
		public void realize () {}
		public void start () {}
		public void stop () {}
		public void deallocate () {}
		public long setMediaTime (long now) { return TIME_UNKNOWN; }
		public long getMediaTime () { return TIME_UNKNOWN; }
		public int getState () { return synthesizer != null ? PREFETCHED : UNREALIZED; }
		public long getDuration () { return TIME_UNKNOWN; }
		public String getContentType () { return "audio/midi"; }
		public void setLoopCount (int count) {}
		public void addPlayerListener (PlayerListener playerListener) {}
		public void removePlayerListener (PlayerListener playerListener) {}
	}
}
