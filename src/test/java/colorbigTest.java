import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/** Runs the applet as its host does, clicks where a user clicks and reads what it paints. */
public class colorbigTest {
	static final File WEB = new File("src/main/web");
	static final int WHITE = 0xFFFFFF, BLACK = 0;
	// screen points: the mix pad's sample point, and on page 0 the house, its door, the sky and an outline
	static final int MIX_X = colorbig.i_MIX_PAD_X0 + colorbig.i_MIX_PAD_COLOR_MID_X, MIX_Y = colorbig.i_MIX_PAD_Y0 + colorbig.i_MIX_PAD_COLOR_MID_Y;
	static final int[] HOUSE = {140, 207}, DOOR = {190, 227}, SKY = {80, 57}, LINE = {65, 267};

	TestHost host;
	colorbig applet;
	Frame frame;

	interface Step { void run() throws Exception; }

	static void edt(Step step) throws Exception {
		Exception[] failed = new Exception[1];
		// invokeAndWait blocks until the step has run on the event thread; its exception is kept
		// and rethrown here so the test fails with it.
		EventQueue.invokeAndWait(() -> { try { step.run(); } catch (Exception e) { failed[0] = e; } });
		if (failed[0] != null) throw failed[0];
	}

	static BufferedImage file(String name) throws Exception { return ImageIO.read(new File(WEB, name)); }

	static int pad(int i) throws Exception {
		// The alpha byte is masked off so the value compares with screen pixels read the same way.
		return file("img/bg.gif").getRGB(colorbig.i_SMALL_PAD_MID_X[i], colorbig.i_SMALL_PAD_MID_Y[i]) & 0xFFFFFF;
	}

	/** Starts the applet with the start file's parameters, each name-value pair given here in place of its own. */
	void open(String... params) throws Exception {
		host = new TestHost(WEB);
		// Arguments come in name-value pairs, so an odd count throws on the last name.
		for (int i = 0; i < params.length; i += 2) host.params.put(params[i], params[i + 1]);
		applet = new colorbig();
		applet.setStub(host);
		applet.setSize(colorbig.i_APPLET_W, colorbig.i_APPLET_H);
		frame = new Frame();
		frame.add(applet);
		// Makes the frame displayable without showing it, so the applet can create its offscreen
		// images.
		frame.addNotify();
		// the host's first paint loads everything
		edt(() -> { applet.init(); applet.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics()); });
		applet.start();
	}

	@After
	public void close() {
		// Runs after every test, so each test starts from a new host, applet and frame.
		applet.stop();
		frame.dispose();
	}

	boolean click(int x, int y) throws Exception {
		boolean[] taken = new boolean[1];
		edt(() -> taken[0] = applet.mouseDown(null, x, y));
		return taken[0];
	}

	boolean click(int[] point) throws Exception { return click(point[0], point[1]); }

	/** Waits until the animation has ended: until a click on nothing is taken again. */
	void settle() throws Exception {
		// While an animation runs the applet refuses clicks, and a click at 0, 0 hits nothing, so
		// the first accepted click marks the end.
		for (int i = 0; !click(0, 0); i++) {
			// 400 tries at 25 ms each allow about ten seconds.
			assertTrue("animation never ends", i < 400);
			Thread.sleep(25);
		}
	}

	void pick(int i) throws Exception {
		assertTrue(click(colorbig.i_SMALL_PAD_MID_X[i], colorbig.i_SMALL_PAD_MID_Y[i]));
		settle();
	}

	BufferedImage screen() throws Exception {
		BufferedImage shot = new BufferedImage(colorbig.i_APPLET_W, colorbig.i_APPLET_H, BufferedImage.TYPE_INT_RGB);
		edt(() -> applet.paint(shot.getGraphics()));
		return shot;
	}

	int at(int x, int y) throws Exception { return screen().getRGB(x, y) & 0xFFFFFF; }

	int at(int[] point) throws Exception { return at(point[0], point[1]); }

	int mix() throws Exception { return at(MIX_X, MIX_Y); }

	int empty() throws Exception { return file("img/mixpad.gif").getRGB(colorbig.i_MIX_PAD_COLOR_MID_X, colorbig.i_MIX_PAD_COLOR_MID_Y) & 0xFFFFFF; }

	/** Whether the screen shows the named picture at x, y. */
	boolean shows(String name, int x, int y) throws Exception {
		BufferedImage picture = file(name), shot = screen();
		int w = picture.getWidth(), h = picture.getHeight();
		// Each pixel must match exactly, alpha byte included.
		return Arrays.equals(picture.getRGB(0, 0, w, h, null, 0, w), shot.getRGB(x, y, w, h, null, 0, w));
	}

	int[] page() throws Exception {
		return screen().getRGB(colorbig.i_PAGE_X, colorbig.i_PAGE_Y, colorbig.i_PAGE_W, colorbig.i_PAGE_H, null, 0, colorbig.i_PAGE_W);
	}

	/** Whether the page on screen is the named page, white with its outlines black. */
	boolean showsPage(String name) throws Exception {
		BufferedImage source = file(name);
		int[] shown = page();
		for (int i = 0; i < shown.length; i++) {
			// A source pixel with a blue byte of 0 counts as outline, and every other pixel must
			// show white. Index i is the pixel at x = i % width, y = i / width.
			boolean line = (source.getRGB(i % colorbig.i_PAGE_W, i / colorbig.i_PAGE_W) & 0xFF) == 0;
			if ((shown[i] & 0xFFFFFF) != (line ? BLACK : WHITE)) return false;
		}
		return true;
	}

	@Test
	public void startShowsPadsMixPadAndFirstPage() throws Exception {
		open();
		BufferedImage shot = screen();
		for (int i = 0; i < colorbig.i_NUM_COLOR; i++) {
			assertEquals(pad(i), shot.getRGB(colorbig.i_SMALL_PAD_MID_X[i], colorbig.i_SMALL_PAD_MID_Y[i]) & 0xFFFFFF);
		}
		assertTrue(shows("img/mixpad.gif", colorbig.i_MIX_PAD_X0, colorbig.i_MIX_PAD_Y0));
		assertTrue(showsPage("pages/page_0.gif"));
	}

	@Test
	public void pickPutsThePadColourInTheMixPad() throws Exception {
		open("Mode", "0");
		pick(3);
		assertEquals(pad(3), mix());
		pick(8);
		assertEquals(pad(8), mix());
	}

	@Test
	public void mixMovesATenthTowardTheNewPad() throws Exception {
		open("Mode", "1");
		pick(0);	// red (255, 0, 0)
		pick(9);	// violet (128, 0, 255)
		assertEquals(0xF30019, mix());	// (255 - 12, 0, 0 + 25)
	}

	@Test
	public void plusMinusButtonSwitchesAndMinusMovesAway() throws Exception {
		open();
		assertTrue(shows("img/btn_plus.gif", 505, 264));
		click(510, 280);
		assertTrue(shows("img/btn_minus.gif", 505, 264));
		pick(1);	// orange (255, 128, 0), straight into the empty pad
		pick(8);	// blue (0, 0, 255): green moves away from its 0, the rest are held at the ends
		assertEquals(0xFF8C00, mix());	// (255, 128 + 12, 0)
		click(510, 280);
		assertTrue(shows("img/btn_plus.gif", 505, 264));
	}

	@Test
	public void fillPaintsTheClickedRegionOnly() throws Exception {
		open();
		pick(0);
		click(HOUSE);
		assertEquals(pad(0), at(HOUSE));
		assertEquals(WHITE, at(DOOR));
		assertEquals(WHITE, at(SKY));
		assertEquals(BLACK, at(LINE));
	}

	@Test
	public void ragEmptiesTheMixPadAndTheNextFillIsWhite() throws Exception {
		open();
		pick(0);
		click(HOUSE);
		assertTrue(click(580, 140));
		settle();
		assertEquals(empty(), mix());
		click(HOUSE);
		assertEquals(WHITE, at(HOUSE));
		pick(8);	// the emptied pad takes the next pick as it is
		assertEquals(pad(8), mix());
	}

	@Test
	public void pagesTurnBothWaysAndKeepTheirColours() throws Exception {
		open();
		pick(0);
		click(HOUSE);
		click(460, 273);	// next
		settle();
		assertTrue(showsPage("pages/page_1.gif"));
		click(460, 273);	// next, past the last page
		settle();
		// After turning away and back, page 0 still shows the red fill made before the first turn.
		assertEquals(pad(0), at(HOUSE));
		assertEquals(BLACK, at(LINE));
		click(430, 270);	// previous, before the first page
		settle();
		assertTrue(showsPage("pages/page_1.gif"));
	}

	@Test
	public void soundButtonHidesAndShowsItsPicture() throws Exception {
		open();
		assertTrue(shows("img/btn_sound.gif", 6, 133));
		click(20, 150);
		settle();
		assertFalse(shows("img/btn_sound.gif", 6, 133));
		click(20, 150);
		settle();
		assertTrue(shows("img/btn_sound.gif", 6, 133));
	}

	@Test
	public void productOpensTheLinkInANewWindow() throws Exception {
		open();
		click(580, 280);
		settle();
		// The Link value from the start file must be handed to the host once, with target
		// "_blank".
		assertEquals(Arrays.asList(host.params.get("Link") + " _blank"), host.shown);
	}

	@Test
	public void linkThatIsNoUrlOpensNothing() throws Exception {
		open("Link", "no address");
		click(580, 280);
		settle();
		assertTrue(host.shown.isEmpty());
	}

	@Test
	public void mixingStepTakesAnIntegerTenthSnapsAtTheEndsAndMinusIsClamped() throws Exception {
		open();
		edt(() -> { applet.Put_Color_In_MixPad(0x05FA64); applet.Add_MixPad(0x00FF07); applet.Paint_All(); });
		assertEquals(0x00FF5B, mix());	// 5 snaps to 0, 250 to 255, 100 - 93 / 10 = 91
		click(510, 280);	// minus: the pad colour is reflected around the mix and held in 0..255
		edt(() -> { applet.Put_Color_In_MixPad(0x64C81E); applet.Add_MixPad(0xA06464); applet.Paint_All(); });
		// The pad colour (160, 100, 100), reflected around the mix (100, 200, 30), gives (40, 300,
		// -40), which is clamped to (40, 255, 0).
		assertEquals(0x5ECD1B, mix());	// toward (40, 255, 0): (94, 205, 27)
	}

	@Test
	public void fillAtThePageSizeDoesNothing() throws Exception {
		open();
		pick(0);
		int[] before = page();
		// Each of these two points is one step past the page's last column or last row, so neither
		// lies on the page.
		click(colorbig.i_PAGE_X + colorbig.i_PAGE_W, SKY[1]);
		click(SKY[0], colorbig.i_PAGE_Y + colorbig.i_PAGE_H);
		assertTrue(Arrays.equals(before, page()));
	}

	@Test
	public void clicksBetweenPadsOrDuringAnAnimationStartNothing() throws Exception {
		open();
		assertTrue(click(445, 65));	// in the tray, on no pad
		// Accepted at once, which shows the click between pads started no animation.
		assertTrue(click(0, 0));	// no animation started
		assertEquals(empty(), mix());
		assertTrue(click(colorbig.i_SMALL_PAD_MID_X[0], colorbig.i_SMALL_PAD_MID_Y[0]));
		// Refused, because the animation from the first pick is still running. The mix check below
		// confirms that pad 8's colour never reached the pad.
		assertFalse(click(colorbig.i_SMALL_PAD_MID_X[8], colorbig.i_SMALL_PAD_MID_Y[8]));
		settle();
		assertEquals(pad(0), mix());
	}
}
