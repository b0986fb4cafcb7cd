// Stand-in for the phone's MIDIControl (JSR-135), which MicroEmulator lacks: the members SoundCanvas calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
	void setProgram(int channel, int bank, int program);
	void shortMidiEvent(int type, int data1, int data2);
}
