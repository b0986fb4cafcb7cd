package IxsaVex;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.midlet.MIDlet;

/** 
 * Холст интерфейса программы.
 * Отображает клавиатуру 4x3 с названиями нот,
 * сведения об установках (октава, полутоны, действие)
 * и воспроизводит ноты при нажатии клавиш.
 */
public final class SoundCanvas extends Canvas {
	private static final int   BUF_LENGTH = 200; //Размер массива интервалов

	static final int shortDuration = 220;
	static final int longDuration = 480;
	static final int diatonic = 0; //Диатонический ряд CDEFGAB 
	static final int chromatic = 1; //Хроматический ряд CC#DD#EFF#GG#A 
	static final int piano = 0;  //Инструменты
	static final int organ = 19; //Инструменты
	static final int tone = -1;  //Инструменты
	static final int cdeNaming = 1; //Использовать нотацию C D E 
	static final int doRemiNaming = 0; //Использовать нотацию Do Re Mi 

	private int 	width; //Ширина холста 
	private int 	height; //Высота холста
	private int 	selectedKey = -1; //Нажатая клавиша 
	private int	 	basePitch = 72; //Начальная нота (MIDI)
	private int 	notePitch = 72; //Текущая нота (MIDI)
	private int 	lastKeyCode = 0; //Код клавиши
	private int 	octaveShift = 0; //Сдвиг на октаву (в полутонах)
	private int 	semitoneShift =0; //Сдвиг на полутон
	private int 	volume = 80; //Громкость
	private int 	noteNaming = cdeNaming; //Ноты DoReMi (Do Re Mi)/CDE (C D E)
	private boolean	sharps = true; //Знаки диез или бемоль
	private String	actionText = ""; //Информация о действиях 

	private int[] scaleIntervals; //Соответствие клавиш интервалам ряда
	private String[] noteNames; //Названия нот

	private boolean 	showingHelp = false; //Показать подсказку 
	private boolean 	showingAbout = false; //Показать сведения о программе 
	private String		errorText = "";
	private MIDlet 		midlet;

	private Player 		player; 
	private int 		instrument = tone; //Программа MIDI (-1 - тон телефона)


	/**
	 * Конструктор класса SoundCanvas.
	 * @param m ссылка на вызывающее приложение (Main class)
	 */
	public SoundCanvas(MIDlet m) {
		midlet = m;
		width = getWidth();
		height = getHeight();
		// Twenty name slots and 200 interval slots; only names 0..12 and intervals 0..11 are
		// written.
		noteNames = new String[BUF_LENGTH/10];
		scaleIntervals = new int[BUF_LENGTH];
		player = null;
		// This must follow the array allocation.
		setNoteNaming(cdeNaming);
		setScale(diatonic);
	}

	/**
	 * Установить инструмент (или использовать тон телефона).
	 */
	public final void setInstrument (int i) {
		instrument = i;
	}

	/**
	 * Установить знаки на диез или бемоль.
	 */
	public final void setSharps (boolean s) {
		applyNoteNames (noteNaming, s);
	}

	/**
	 * Установить нотацию (cde/doremi).
	 */
	public final void setNoteNaming (int a) {
		applyNoteNames (a, sharps);
	}

	/**
	 * Настроить нотацию на знаки (и установить сами знаки).
	 */
	private void applyNoteNames (int n, boolean s) {
		sharps = s;
		noteNaming = n;
		// Only naming values 0 and 1 are handled; any other value leaves the previous names in
		// place.
		if (n == doRemiNaming  && s == true) {
			noteNames[0] = "Do";
			noteNames[1] = "Do#";
			noteNames[2] = "Re";
			noteNames[3] = "Re#";
			noteNames[4] = "Mi";
			noteNames[5] = "Fa";
			noteNames[6] = "Fa#";
			noteNames[7] = "Sol";
			noteNames[8] = "Sol#";
			noteNames[9] = "La";
			noteNames[10] = "La#";
			noteNames[11] = "Si";
			// Slot 12 repeats slot 0 as the note an octave up.
			noteNames[12] = "Do";
		}
		if (n == doRemiNaming &&  s == false) {
			noteNames[0] = "Do";
			noteNames[1] = "Reb";
			noteNames[2] = "Re";
			noteNames[3] = "Mib";
			noteNames[4] = "Mi";
			noteNames[5] = "Fa";
			noteNames[6] = "Solb";
			noteNames[7] = "Sol";
			noteNames[8] = "Lab";
			noteNames[9] = "La";
			noteNames[10] = "Sib";
			noteNames[11] = "Si";
			noteNames[12] = "Do";
		}
		if (n == cdeNaming &&  s == true) {
			noteNames[0] = "C";
			noteNames[1] = "C#";
			noteNames[2] = "D";
			noteNames[3] = "D#";
			noteNames[4] = "E";
			noteNames[5] = "F";
			noteNames[6] = "F#";
			noteNames[7] = "G";
			noteNames[8] = "G#";
			noteNames[9] = "A";
			noteNames[10] = "A#";
			noteNames[11] = "B";
			noteNames[12] = "C";
		}
		if ( n == cdeNaming && s == false) {
			noteNames[0] = "C";
			noteNames[1] = "Db";
			noteNames[2] = "D";
			noteNames[3] = "Eb";
			noteNames[4] = "E";
			noteNames[5] = "F";
			noteNames[6] = "Gb";
			noteNames[7] = "G";
			noteNames[8] = "Ab";
			noteNames[9] = "A";
			noteNames[10] = "Bb";
			noteNames[11] = "B";
			noteNames[12] = "C";
		}
	}

	/**
	 * Показать информацию.
	 */
	public final void showHelp () {
		showingHelp = true; 
		repaint();
	}

	/**
	 * Показать сведения о программе.
	 */
	public final void showAbout () {
		showingAbout = true; 
		repaint();
	}

	//** Установить иные значения

	/**
	* Установить громкость.
	*/
	public final void changeVolume (int dv) {
		volume += dv;
		// The volume is clamped to 20..100, so from 80 it reaches 100 after two raises and 20
		// after six lowerings.
		if (volume > 100) volume = 100;
		if (volume < 20) volume = 20;
		repaint();
	}

	/**
	 * Установить продолжительность звучания.
	 */
	public final void setDuration (int d) {
		this.noteDuration = d;
		repaint();
	}

	int noteDuration = longDuration;

	//** Метод отрисовки на холсте

	/** 
	 * Относительное горизонтальное перемещение.
	 * @param x в тысячных долях ширины
	 * @return в пикселях экрана 
	 */
	private int scaleX (int x) {
		// Per-mille of the width. With width 240, scaleX(333) = 79.
		return (x * width) / 1000;
	}

	/** 
	 * Относительное вертикальное перемещение.
	 * @param y в тысячных долях высоты
	 * @return в пикселях экрана 
	 */
	private int scaleY (int y) {
		return (y * height) / 1000;
	}

	/**
	 * Нарисовать на холсте (основной метод).
	 */
	public final void paint(Graphics gr) {

		// Область экрана
		gr.setColor (75, 150, 225);
		gr.fillRect (0, 0, scaleX(1000), scaleY(1000));

		// Область состояния
		gr.setColor (64, 128, 196);
		gr.fillRect (0, scaleY(800), scaleX(1000), scaleY(1000));

		// Ячейки клавиатуры
		gr.setColor(0, 0, 128);
		gr.drawRect (1, 1, scaleX(1000)-2, scaleY(1000)-2);
		gr.drawRect (scaleX(333), 1, scaleX(333), scaleY(1000)-2);
		gr.drawRect (1, scaleY(200), scaleX(1000)-2, scaleY(200));
		gr.drawRect (1, scaleY(600), scaleX(1000)-2, scaleY(200));
		gr.drawRect (0, 0, scaleX(1000), scaleY(800));

		// Клавиатура
		for (int i=0; i<4; i++)
			for (int j=0; j<3; j++)	{
				// The index i*3+j follows keyToIndex: the bottom row *, 0, # maps to 9, 10, 11.
				if (selectedKey == (i*3+j)) {
					gr.setColor(85, 170, 255);
					gr.fillRect (scaleX(j*333)+2, scaleY(i*200)+2, scaleX(333)-3, scaleY(200)-3);
				}
				gr.setColor(255, 255, 255);
				// Only rows 0..2 get digit labels; the bottom row symbols are drawn below.
				if (i < 3) gr.drawString (String.valueOf(i*3+j+1), scaleX(333)+scaleX(333)*j, scaleY(200)+scaleY(200)*i, Graphics.RIGHT|Graphics.BOTTOM);
				gr.setColor (128, 0, 0);
				// Adding 120 (ten octaves) keeps the sum non-negative so % 12 yields 0..11.
				// Example: interval 4, octave +24, semitone +1 gives 72+4+24+1+120 = 221, and 221
				// % 12 = 5, which is F or Fa.
				gr.drawString (noteNames[(basePitch+scaleIntervals[i*3+j] +octaveShift + semitoneShift+120) % 12], scaleX(166)+scaleX(333)*j, scaleY(20)+scaleY(200)*i, Graphics.HCENTER|Graphics.TOP);
			}
		gr.setColor(255, 255, 255);
		gr.drawString ("*", scaleX(333)+scaleX(333)*0, scaleY(200)+scaleY(200)*3, Graphics.RIGHT|Graphics.BOTTOM);
		gr.drawString ("0", scaleX(333)+scaleX(333)*1, scaleY(200)+scaleY(200)*3, Graphics.RIGHT|Graphics.BOTTOM);
		gr.drawString ("#", scaleX(333)+scaleX(333)*2, scaleY(200)+scaleY(200)*3, Graphics.RIGHT|Graphics.BOTTOM);

		// Текстовые поля
		gr.setColor (255, 255, 0);
		gr.drawString ("Octave", scaleX(166), scaleY(800), Graphics.HCENTER|Graphics.TOP);
		gr.drawString ("Semitone", scaleX(834), scaleY(800), Graphics.HCENTER|Graphics.TOP);
		gr.drawString ("Action", scaleX(500), scaleY(800), Graphics.HCENTER|Graphics.TOP);
		gr.setColor (0, 0, 64);
		// octaveShift is kept in semitones, so it is shown divided by 12.
		gr.drawString (String.valueOf(octaveShift/12), scaleX(166), scaleY(890), Graphics.HCENTER|Graphics.TOP);
		gr.drawString (String.valueOf(semitoneShift), scaleX(834), scaleY(890), Graphics.HCENTER|Graphics.TOP);
		gr.drawString (actionText, scaleX(500), scaleY(890), Graphics.HCENTER|Graphics.TOP);

		if (showingHelp)drawHelpOverlay(gr);
		if (showingAbout)drawAboutOverlay(gr);
		if (errorText != null && errorText.length() > 0) {
			gr.setColor (196, 0, 0);
			gr.drawString (errorText, scaleX(500), scaleY(100), Graphics.HCENTER|Graphics.TOP);
		}

	}

	/**
	 * Режим отображения информации.
	 */
	private void drawHelpOverlay (Graphics gr) {
		gr.setColor (120, 120, 0);
		gr.drawRect (2, 2, scaleX(1000)-4, scaleY(800)-4);
		gr.setColor (220, 220, 0);
		gr.fillRect (2, 2, scaleX(1000)-4, scaleY(800)-4);
		gr.setColor (90, 90, 0);
		gr.drawString ("OCTAVE UP: up key", scaleX(500), scaleY(50), Graphics.HCENTER|Graphics.TOP);
		gr.drawString ("OCTAVE DOWN: down key", scaleX(500), scaleY(150), Graphics.HCENTER|Graphics.TOP);
		gr.drawString ("SEMITONE UP: right key", scaleX(500), scaleY(250), Graphics.HCENTER|Graphics.TOP);
		gr.drawString ("SEMITONE DOWN: left key", scaleX(500), scaleY(350), Graphics.HCENTER|Graphics.TOP);
		// The flag is cleared once drawn, so the overlay lasts only until the next repaint.
		showingHelp = false;
	} 

	/**
	 * Режим отображения о приложении.
	 */
	private void drawAboutOverlay (Graphics gr) {
		gr.setColor (120, 120, 0);
		gr.drawRect (2, 2, scaleX(1000)-4, scaleY(800)-4);
		gr.setColor (220, 220, 0);
		gr.fillRect (2, 2, scaleX(1000)-4, scaleY(800)-4);
		gr.setColor (90, 90, 0);
		gr.drawString ("SoundGenerator", scaleX(500), scaleY(50), Graphics.HCENTER|Graphics.TOP);
		gr.drawString ("Version 1.0", scaleX(500), scaleY(150), Graphics.HCENTER|Graphics.TOP);
		gr.drawString ("by SampleSoft", scaleX(500), scaleY(250), Graphics.HCENTER|Graphics.TOP);
		gr.drawString ("contact@samplesoft.example", scaleX(500), scaleY(350), Graphics.HCENTER|Graphics.TOP);
		// Shown only for one paint, like the help overlay.
		showingAbout = false;
	} 

	//** Методы обработки нажатий

	//** Отпускание клавиши - снятие ноты MIDI
	public final void keyReleased(int keyCode) {
		// Phone tones are timed by playTone, so they have no note-off.
		if(instrument == tone) return;
		int note = keyToInterval(keyCode);
		// The pitch is computed as in keyPressed so the release silences the same note, as long as
		// no shift changed in between.
		notePitch = basePitch + note + octaveShift + semitoneShift;
	
		try {
			MIDIControl midi = getMidiControl();
			if (note >= 0) {
				// A Note On with velocity 0 acts as Note Off in MIDI and ends the note started in
				// keyPressed.
				midi.shortMidiEvent(0x90,notePitch, 0);
			}
		} catch (Exception ae) { 
			errorText=ae.getMessage();
		};
	}

	//** Нажатие клавиши: сдвиги и воспроизведение ноты
	public final void keyPressed(int keyCode) {
		actionText ="";
		lastKeyCode = keyCode; 
		// Negative codes are taken as arrow keys: -1 up, -2 down, -3 left, -4 right. The checks
		// keep octaveShift within -24..24 in steps of 12 and semitoneShift within -12..12.
		if (lastKeyCode == -1 && octaveShift <= 12) {
			octaveShift += 12;
			actionText="OCTV+";
		}
		if (lastKeyCode == -2 && octaveShift >= -12) {
			octaveShift -= 12;
			actionText="OCTV-";
		}
		if (lastKeyCode == -4 && semitoneShift < 12) {
			semitoneShift ++;
			actionText="TRANSP+";
		}
		if (lastKeyCode == -3 && semitoneShift > -12) {
			semitoneShift--;
			actionText = "TRANSP-";
		}
		// Arrow keys give -1, which removes the key highlight.
		selectedKey = keyToIndex(lastKeyCode);
		int note;
		if ((note = keyToInterval(lastKeyCode)) >= 0) {
			actionText="TONE";
		}
		notePitch = basePitch + note + octaveShift + semitoneShift;

		if (instrument > tone) {
			try {
				MIDIControl midi = getMidiControl();
				// Without a MIDI control the canvas falls back to the phone tone, and the check at
				// the tone branch still plays this key press.
				if(midi == null) {
					Alert al = new Alert("Error","MIDI Controls not supported", null, AlertType.WARNING); 
					Display.getDisplay(midlet).setCurrent(al, this);
					instrument = tone;
				} else {
					// Channel 0, with -1 meaning the default bank.
					midi.setProgram (0, -1, instrument);
					if (note >= 0) {
						// 0x90 is Note On on channel 0, and 127 is the full velocity.
						midi.shortMidiEvent(0x90,notePitch, 127);
						Thread.sleep(10);
					}
				}
			} catch (Exception ae) {
				// Any MIDI failure switches to the phone tone for this and later presses.
				errorText = " Error:" + ae.getMessage();
				instrument = tone;
				}
		}

		if (instrument == tone && note >= 0) {
			try {
				// notePitch is a MIDI note number, noteDuration is in milliseconds and volume is
				// within 20..100.
				Manager.playTone (notePitch, noteDuration, volume);
			} catch (MediaException ex) {
				errorText=ex.getMessage();
			}
		}
		repaint();
	}

	/* Установить ряд */
	public final void setScale (int scaleMode) {
		if (scaleMode == diatonic) {
			scaleIntervals[0] = 0;
			scaleIntervals[1] = 2;
			scaleIntervals[2] = 4;
			scaleIntervals[3] = 5;
			scaleIntervals[4] = 7;
			scaleIntervals[5] = 9;
			scaleIntervals[6] = 11;
			// The diatonic row runs past the octave. For example, key 8 is 12, the upper C, and
			// key * is 16, the E above it.
			scaleIntervals[7] = 12;
			scaleIntervals[8] = 14;
			scaleIntervals[9] = 16;
			scaleIntervals[10] = 17;
			scaleIntervals[11] = 19;
		}
		if (scaleMode == chromatic) {
			for(int i = 0; i < 12; i++)
				scaleIntervals[i] = i;
		}
	}
	
	private int keyToInterval (int keyCode) {
		int index;
		if ((index = keyToIndex(keyCode)) >= 0)
			return scaleIntervals[index];
		// -1 marks a key that plays no note.
		return -1;
	}

	private static int keyToIndex (int keyCode) {
		// This relies on KEY_NUM1..KEY_NUM9 being consecutive codes, which gives indexes 0..8.
		if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
			return keyCode - Canvas.KEY_NUM1;
		} else
			if (keyCode == Canvas.KEY_STAR) { 
				return 9;
			} else 
				if(keyCode == Canvas.KEY_NUM0) {
					return 10;
				} else
					if (keyCode == Canvas.KEY_POUND) {
						return 11;
					}
		return -1;
	}

	/**
	 * The player is created and prefetched once and then reused for every note.
	 */
	private MIDIControl getMidiControl() throws Exception {
		if (player == null){
			player = Manager.createPlayer("device://midi");
			player.prefetch();
		}
		return 	(MIDIControl)player.getControl("javax.microedition.media.control.MIDIControl");
	}

	/**
	 * Закрыть проигрыватель MIDI; следующая нота MIDI создаст его заново.
	 */
	public final void closePlayer() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
