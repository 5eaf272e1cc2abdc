/*
 * Drives the clicker MIDlet in a headless MicroEmulator and checks its screens, commands and
 * record store. Each test starts a fresh MIDlet through start, which also opens the MIDlet's
 * record store so tests can read and write its records directly. Screen changes arrive
 * asynchronously, so the helpers poll the display: shows waits for a title, choose selects a menu
 * entry and waits for the screen to change, and press delivers a command by label. Tests that need
 * the menu call menu first, which writes the activation record and calls startApp again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class ClickerTest {

	clicker midlet;
	RecordStore store;

	@Before
	public void start() throws Exception {
		// Runs with an in-memory record store and the system class loader, so the MIDlet fetched
		// below is of the same clicker class this test casts to and whose fields it reads.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "clicker" });
		midlet = (clicker) MIDletBridge.getCurrentMIDlet();
		// With createIfNecessary false this throws unless the MIDlet already created the store
		// while starting.
		store = RecordStore.openRecordStore("Q-clicker", false);
	}

	/** Waits for the screen with this title, as the emulator sets it asynchronously. */
	Displayable shows(String title) throws InterruptedException {
		Displayable current = null;
		for (int i = 0; i < 100; i++) {
			current = Display.getDisplay(midlet).getCurrent();
			if (current != null && title.equals(current.getTitle())) {
				return current;
			}
			Thread.sleep(50);
		}
		// The loop polls up to 100 times at 50 ms, about five seconds; if the title never appears,
		// this fails showing the expected title and the last one seen.
		assertEquals(title, current == null ? null : current.getTitle());
		return current;
	}

	void press(String label, Displayable screen) {
		// A fresh Command is never the same object as any the MIDlet added, so this only reaches a
		// handler that compares labels; type and priority carry no meaning here.
		midlet.commandAction(new Command(label, Command.ITEM, 1), screen);
	}

	/** Sets the activation record by the test's own call and resumes the MIDlet: the menu shows. */
	List menu() throws Exception {
		shows("Activation Required");
		// Record 2 holds the activation flag, which other tests read as 0 before activation; after
		// writing 1, startApp takes the menu path.
		store.setRecord(2, new byte[] { 1 }, 0, 1);
		midlet.startApp();
		return (List) shows("Q-Clicker");
	}

	Displayable choose(int index) throws Exception {
		List menu = (List) shows("Q-Clicker");
		menu.setSelectedIndex(index, true);
		midlet.commandAction(List.SELECT_COMMAND, menu);
		// Waits at most about five seconds for the screen to leave the menu; if it never does, the
		// menu itself is returned.
		for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == menu; i++) {
			Thread.sleep(50);
		}
		return Display.getDisplay(midlet).getCurrent();
	}

	String text(Displayable form, int item) {
		return ((StringItem) ((Form) form).get(item)).getText();
	}

	@Test
	public void firstStartAsksForActivationWithTheStoredKey() throws Exception {
		Displayable form = shows("Activation Required");
		StringBuilder digits = new StringBuilder();
		// Record 5 holds the key as one byte per digit, and appending each byte as a number builds
		// the four-digit string shown in item 1.
		for (byte digit : store.getRecord(5)) {
			digits.append(digit);
		}
		assertEquals(4, digits.length());
		assertEquals(digits.toString(), text(form, 1));
		assertFalse(midlet.isActivated());
		// Calling startApp again, as on resume, must keep showing the same key rather than make a
		// new one.
		midlet.startApp();
		assertEquals(digits.toString(), text(shows("Activation Required"), 1));
	}

	@Test
	public void wrongOrEmptyCodeKeepsTheActivationForm() throws Exception {
		Form form = (Form) shows("Activation Required");
		for (String code : new String[] { "1", "" }) {
			((TextField) form.get(2)).setString(code);
			press("Submit Code", form);
			// Gives the MIDlet time to react before checking that the form and the zero activation
			// flag stay unchanged.
			Thread.sleep(200);
			assertSame(form, shows("Activation Required"));
			assertEquals(0, store.getRecord(2)[0]);
		}
	}

	@Test
	public void getCodeSendsTheKeyAndShowsTheRefusal() throws Exception {
		Displayable form = shows("Activation Required");
		press("Get Code", form);
		Form countries = (Form) shows("Activation Required:");
		ChoiceGroup country = (ChoiceGroup) countries.get(0);
		assertEquals(4, country.size());
		assertTrue(text(countries, 2).startsWith("A fee may apply"));
		country.setSelectedIndex(1, true);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output, where the send path prints the message and address; the
		// finally block restores it even if a step fails.
		System.setOut(new PrintStream(printed, true));
		try {
			press("Get Code", countries);
			// The sms connection's send throws IOException, so the failure text in item 0 marks
			// that the send attempt has finished.
			for (int i = 0; i < 100 && !text(form, 0).startsWith("Could not send"); i++) {
				Thread.sleep(50);
			}
		} finally {
			System.setOut(out);
		}
		assertSame(form, shows("Activation Required"));
		assertTrue(text(form, 0).startsWith("Could not send text message"));
		assertTrue(printed.toString().contains("ACTCODE " + text(form, 1)));
		assertTrue(printed.toString().contains("sms://10002"));
		// A second Get Code reopens the country form, and Back from it must return the very same
		// activation form.
		press("Get Code", form);
		press("Back", shows("Activation Required:"));
		assertSame(form, shows("Activation Required"));
	}

	@Test
	public void activatedStartShowsTheMenu() throws Exception {
		List menu = menu();
		String[] items = { "Clicker", "Instructions", "Sound", "Credits", "Exit" };
		assertEquals(items.length, menu.size());
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], menu.getString(i));
		}
	}

	@Test
	public void clickerCountsStoresAndResumes() throws Exception {
		menu();
		ClickerCanvas canvas = (ClickerCanvas) choose(0);
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		assertArrayEquals(new byte[] { 2 }, store.getRecord(1));
		press("Back", canvas);
		assertSame(canvas, choose(0));
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		// Two presses before Back plus one after give 3, so the resumed canvas kept its count;
		// DOWN then resets it and stores one zero byte.
		assertEquals(3, canvas.unitsDigit);
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		assertArrayEquals(new byte[] { 0 }, store.getRecord(1));
		assertEquals(0, canvas.unitsDigit);

		// Record 1 keeps the counter as digits: four nines load as 9999, and one FIRE press wraps
		// every digit to 0.
		store.setRecord(1, new byte[] { 9, 9, 9, 9 }, 0, 4);
		ClickerCanvas restarted = new ClickerCanvas();
		assertEquals(9999, restarted.thousandsDigit * 1000 + restarted.hundredsDigit * 100
				+ restarted.tensDigit * 10 + restarted.unitsDigit);
		restarted.keyPressed(restarted.getKeyCode(Canvas.FIRE));
		assertEquals(0, restarted.thousandsDigit + restarted.hundredsDigit + restarted.tensDigit + restarted.unitsDigit);
		assertArrayEquals(new byte[] { 0 }, store.getRecord(1));
	}

	@Test
	public void soundSettingIsSavedAndPlaysTheClick() throws Exception {
		menu();
		ClickerCanvas canvas = (ClickerCanvas) choose(0);
		press("Back", canvas);
		Form form = (Form) choose(2);
		ChoiceGroup sound = (ChoiceGroup) form.get(0);
		assertEquals("Off", sound.getString(sound.getSelectedIndex()));
		sound.setSelectedIndex(0, true);
		press("Save", form);
		// Save closes its handle; the emulator's memory store counts no opens, so open it again.
		store = RecordStore.openRecordStore("Q-clicker", false);
		// Record 3 holds the sound setting, 1 once On is saved.
		assertEquals(1, store.getRecord(3)[0]);
		assertTrue(canvas.soundOn);
		sound = (ChoiceGroup) ((Form) choose(2)).get(0);
		assertEquals("On", sound.getString(sound.getSelectedIndex()));

		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		Player player = null;
		// Polls every millisecond for up to five seconds, since the click's player may be created
		// and released quickly.
		for (long end = System.currentTimeMillis() + 5000; player == null && System.currentTimeMillis() < end;) {
			player = canvas.player;
			Thread.sleep(1);
		}
		for (int i = 0; i < 100 && canvas.player != null; i++) {
			Thread.sleep(50);
		}
		// the emulator's Player.getState() always answers CLOSED: see instead that the end of media came back
		assertNotNull(player);
		assertNull(canvas.player);
	}

	@Test
	public void instructionsAndCreditsGoBackToTheMenu() throws Exception {
		menu();
		Displayable instructions = choose(1);
		assertTrue(text(instructions, 0).contains("Fire/Select: Add One to Counter"));
		press("Back", instructions);
		Displayable credits = choose(3);
		assertTrue(text(credits, 0).startsWith("Q-clicker 1.0"));
		press("Back", credits);
		shows("Q-Clicker");
	}

	@Test
	public void exitEndsTheMidletFromTheActivationFormAndTheMenu() throws Exception {
		press("Exit", shows("Activation Required"));
		// After Exit the bridge no longer reports this instance as the current MIDlet.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// Calls start directly to boot a new MIDlet and reopen its store, as the setup ran only
		// once for this test.
		start();
		List menu = menu();
		menu.setSelectedIndex(4, true);
		midlet.commandAction(List.SELECT_COMMAND, menu);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
