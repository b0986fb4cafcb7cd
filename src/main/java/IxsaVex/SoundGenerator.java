package IxsaVex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/** 
 * Основной класс программы.
 * Программа ориентирована в первую очередь на телефоны с 12-клавишной раскладкой.
 * В хроматическом ряду (без сдвигов) клавиши соответствуют нотам:
 * 1 = До (Do), C
 * 2 = До диез (Do#, Reb), C# or Db
 * 3 = Ре (Re), D 
 * 4 = Ре диез (Re#, Mib), D# or Eb
 * 5 = Ми (Mi), E
 * 6 = Фа (Fa), F
 * 7 = Фа диез (Fa#, Solb), F# or Gb
 * 8 = Соль (Sol), G
 * 9 = Соль диез (Sol#, Lab), G# or Ab
 * * = Ля (La), A
 * 0 = Ля диез (La#, Sib), A# or Bb
 * # = Си (Si), B
 * Left   = Перемещение на полутон вниз.
 * Right  = Перемещение на полутон вверх. 
 * Up     = Перемещение на октаву вверх. 
 * Down   = Перемещение на октаву вниз. 
 */
public class SoundGenerator extends MIDlet
implements CommandListener{


	//== Атрибуты класса =======================================================
	private Display display;
	private Command
	exitCommand = new Command ("Exit", Command.EXIT, 1),
	helpCommand = new Command("Help", Command.ITEM, 1),
	aboutCommand = new Command ("About", Command.ITEM, 1),
	useDoReMiCommand = new Command ("Use: Do Re Mi", Command.ITEM, 1),
	useCDECommand = new Command ("Use: C D E", Command.ITEM, 1),
	sharpsCommand = new Command ("Accidentals: #", Command.ITEM, 1),
	flatsCommand = new Command ("Accidentals: b", Command.ITEM, 1),
	diatonicCommand = new Command ("Scale: Diatonic", Command.ITEM, 1),
	chromaticCommand = new Command ("Scale: Chromatic", Command.ITEM, 1),
	pianoCommand = new Command ("Instrument: Piano", Command.ITEM, 1),
	organCommand = new Command ("Instrument: Organ", Command.ITEM, 1),
	toneCommand = new Command ("Instrument: Tone (Phone)", Command.ITEM, 1),
	volumeUpCommand = new Command ("Volume <+>", Command.ITEM, 1),
	volumeDownCommand = new Command ("Volume <->", Command.ITEM, 1),
	longDurationCommand = new Command ("Duration Long", Command.ITEM, 1),
	shortDurationCommand = new Command ("Duration Short", Command.ITEM, 1);

	private SoundCanvas soundCanvas;

	//== Методы класса =========================================================

	/**
	 * Конструктор класса программы.
	 */
	public SoundGenerator() {
	}

	/**
	 * Метод начала работы программы.
	 * Метод вызывается виртульной машиной - 
	 * по умолчанию пользовательский интерфейс не предусмотрен.
	 * Создает основной интерфейс приложения.
	 */
	public void startApp() {
		// Each call builds a new canvas, so settings reset to the canvas defaults whenever the
		// platform starts or resumes the MIDlet.
		soundCanvas = new SoundCanvas(this);
		soundCanvas.addCommand (exitCommand);
		soundCanvas.addCommand (helpCommand);
		soundCanvas.addCommand (aboutCommand);
		soundCanvas.addCommand (useDoReMiCommand);
		soundCanvas.addCommand (useCDECommand);
		soundCanvas.addCommand (sharpsCommand);
		soundCanvas.addCommand (flatsCommand);
		soundCanvas.addCommand (diatonicCommand);
		soundCanvas.addCommand (chromaticCommand);
		soundCanvas.addCommand (toneCommand);
		soundCanvas.addCommand (pianoCommand);
		soundCanvas.addCommand (organCommand);
		soundCanvas.addCommand (volumeUpCommand);
		soundCanvas.addCommand (volumeDownCommand);
		soundCanvas.addCommand (longDurationCommand);
		soundCanvas.addCommand (shortDurationCommand);
		soundCanvas.setCommandListener(this);
		// The display must be fetched for this MIDlet before the canvas can be shown.
		display = Display.getDisplay(this);
		display.setCurrent(soundCanvas);
	}

	/**
	 * Закрывает проигрыватель MIDI.
	 * Метод вызывается виртульной машиной 
	 * для приостановки работы при свернутом приложении.
	 */
	public void pauseApp() {
		soundCanvas.closePlayer();
	}

	/**
	 * Закрывает проигрыватель MIDI.
	 * Метод вызывается виртульной машиной 
	 * для завершения работы и выгрузки приложения.
	 */
	public void destroyApp(boolean unconditional) {
		// The platform may destroy the MIDlet before startApp has made the canvas.
		if (soundCanvas != null)
			soundCanvas.closePlayer();
	}

	/**
	 * Обработчик пользовательских событий.
	 * Выход и выбор команд пользователем.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Commands are compared by identity, so only the exact instances added in startApp are
		// recognised.
		if (command == this.exitCommand) {
			// The platform does not call destroyApp when the MIDlet ends itself with
			// notifyDestroyed, so it is called here first.
			destroyApp(true);
			notifyDestroyed();
		} else if (command == this.volumeUpCommand) { 
			// Steps of 10 from the initial 80; changeVolume clamps the result to 20..100.
			soundCanvas.changeVolume(+10);
		} else if (command == this.volumeDownCommand) { 
			soundCanvas.changeVolume(-10);
		} else if (command == longDurationCommand) { 
			// Duration only affects the phone tone; MIDI notes sound until the key is released.
			soundCanvas.setDuration(SoundCanvas.longDuration);
		} else if (command == shortDurationCommand) { 
			soundCanvas.setDuration(SoundCanvas.shortDuration);
		} else if (command == helpCommand) {
			soundCanvas.showHelp();
		} else if (command == aboutCommand) {
			soundCanvas.showAbout();
		} else if (command == useDoReMiCommand) {
			// Naming changes redraw the key labels; volume and duration setters repaint by
			// themselves.
			soundCanvas.setNoteNaming (SoundCanvas.doRemiNaming);
			soundCanvas.repaint();
		} else if (command == useCDECommand) {
			soundCanvas.setNoteNaming (SoundCanvas.cdeNaming);
			soundCanvas.repaint();
		} else if (command == sharpsCommand) {
			soundCanvas.setSharps (true);
			soundCanvas.repaint();
		} else if (command == flatsCommand) {
			soundCanvas.setSharps (false);
			soundCanvas.repaint();
		} else if (command == diatonicCommand) {
			soundCanvas.setScale(SoundCanvas.diatonic);
			soundCanvas.repaint();
		} else if (command == chromaticCommand) {
			soundCanvas.setScale(SoundCanvas.chromatic);
			soundCanvas.repaint();
		} else if (command == pianoCommand) {
			// The value is passed as the MIDI program number to setProgram on each key press.
			soundCanvas.setInstrument(SoundCanvas.piano);
		 	soundCanvas.repaint();
		} else if (command == organCommand) {
			soundCanvas.setInstrument(SoundCanvas.organ);
		 	soundCanvas.repaint();
		} else if (command == toneCommand) {
			// The tone selects Manager.playTone instead of MIDI.
			soundCanvas.setInstrument(SoundCanvas.tone);
		 	soundCanvas.repaint();
		} else if (command == List.SELECT_COMMAND) {
		}
	}
}
