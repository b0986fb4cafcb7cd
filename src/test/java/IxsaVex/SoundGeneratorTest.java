package IxsaVex;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

public class SoundGeneratorTest {
	private DisplayAccess display;

	@Before
	public void start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "IxsaVex.SoundGenerator"});
		for (int i = 0; i < 100 && (MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null); i++) Thread.sleep(20);
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		System.out.println(Thread.currentThread() + " " + display.getCurrent());
	}

	@Test
	public void second() {
		System.out.println(screen());
	}

	@Test
	public void startShowsKeypad() throws Exception {
		System.out.println(display.getCurrent());
		System.out.println(screen());
		display.keyPressed(Canvas.KEY_NUM1);
		settle();
		System.out.println(screen());
		display.keyPressed(-1);
		settle();
		System.out.println(screen());
		Vector v = display.getCurrentUI().getCommandsUI();
		for (int i = 0; i < v.size(); i++) System.out.println(((CommandUI) v.elementAt(i)).getCommand().getLabel());
	}

	private void settle() throws InterruptedException {
		final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
		display.getDisplay().callSerially(new Runnable() {
			public void run() { latch.countDown(); }
		});
		assertTrue(latch.await(5, java.util.concurrent.TimeUnit.SECONDS));
	}

	private List<String> screen() {
		final List<String> drawn = new ArrayList<String>();
		((SoundCanvas) display.getCurrent()).paint(new Graphics() {
			public void drawString(String s, int x, int y, int anchor) { drawn.add(s); }
			public void setColor(int r, int g, int b) {}
			public void fillRect(int x, int y, int w, int h) {}
			public void drawRect(int x, int y, int w, int h) {}
		});
		return drawn;
	}
}
