/*
 * A coloring-book applet. It loads a background, a mixing pad, twelve paint tubes and the line-art
 * pages named by applet parameters, then lets the user squirt tube colors into the pad and fill
 * page regions with the pad's color. Each page is held as 8-bit indices into its own 256-entry
 * palette, so a fill rewrites one palette entry and rebuilds the page image. mouseDown handles hit
 * tests, changes shared state and sets i_Draw_State; the thread in run waits for a non-idle state,
 * plays that animation on the off-screen buffer and returns to idle. paint calls Loading_Images
 * whenever it runs while b_Loading is true, which is the case on the first paint.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.PrintJob;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;

public class colorbig extends Applet implements Runnable {

	/**
	 * Palette index that every page palette keeps black. Page preparation maps pixels whose low
	 * byte is 0 to this index, so the lines of every page share one entry.
	 */
	public static final int RESERVED_LINE_COLOR_INDEX = 125;
	/**
	 * Index 124. Page pixels that already had value 125 are moved here, so they keep a white,
	 * fillable entry apart from the lines.
	 */
	public static final int RESERVED_LINE_COLOR_REPLACEMENT_INDEX = RESERVED_LINE_COLOR_INDEX - 1;

	// applet size
	public static final int i_APPLET_W	= 620;
	public static final int i_APPLET_H	= 300;
	// page size
	public static final int i_PAGE_W		= 340;
	/**
	 * 340 x 256 = 87040 pixels, which is the length of i_TempData and by_ColorArea.
	 */
	public static final int i_PAGE_H		= 256;
	// page position
	public static final int i_PAGE_X		= 60;
	public static final int i_PAGE_Y		= 37;
	// next btn
	public static final int i_NEXT_BTN_X0	= 447;
	/**
	 * Next-button bounds; mouseDown tests them with strict comparisons, so the edges themselves do
	 * not count.
	 */
	public static final int i_NEXT_BTN_Y0	= 259;
	public static final int i_NEXT_BTN_X1	= 476;
	public static final int i_NEXT_BTN_Y1	= 287;
	// previous btn
	public static final int i_PREV_BTN_X0	= 420;
	public static final int i_PREV_BTN_Y0	= 253;
	public static final int i_PREV_BTN_X1	= 446;
	public static final int i_PREV_BTN_Y1	= 287;
	// number of color that we have...
	public static final int i_NUM_COLOR		= 12;
	public static final int i_COLOR_ADD		= 10;
	// Color pad position
	public static final int i_SMALL_PAD_COLOR_X[] = {570,546,514,479,459,447,446,458,482,512,545,568};
	public static final int i_SMALL_PAD_COLOR_Y[] = {184,207,211,204,180,154,122,96,78,67,70,92};
	// Color pad center position
	public static final int i_SMALL_PAD_MID_X[] = {579,557,522,488,465,457,456,468,494,523,555,577};
	public static final int i_SMALL_PAD_MID_Y[] = {192,217,221,213,191,163,130,105,86,76,79,100};
	// Color pad size
	public static final int i_SMALL_PAD_W = 24;
	public static final int i_SMALL_PAD_H = 24;
	// Animation color pad
	public static final int i_ANI_PAD_COLOR_X[] = {551,537,504,466,439,431,430,439,467,503,534,549};
	public static final int i_ANI_PAD_COLOR_Y[] = {168,180,185,182,170,145,109,73,54,44,50,76};
	// primary color area position
	public static final int i_BLOB1_X[] = {538,533,520,510,498,493,494,498,508,519,529,536};
	public static final int i_BLOB1_Y[] = {151,160,160,159,154,147,139,125,120,117,114,125};
	// secondary color need to use only one...
	public static final int i_BLOB2_X = 522;
	public static final int i_BLOB2_Y = 146;
	// palette tray area
	public static final int i_PAL_TRAY_X0 = 440;
	public static final int i_PAL_TRAY_Y0 = 60;
	public static final int i_PAL_TRAY_W = 173;
	public static final int i_PAL_TRAY_H = 186;
	// Mixing pad
	public static int i_MixPadArea[];
	public static final int i_MIX_PAD_X0 = 490;
	public static final int i_MIX_PAD_Y0 = 115;
	public static final int i_MIX_PAD_W = 69;
	public static final int i_MIX_PAD_H = 67;
	/**
	 * Row 24, column 24 of the pad, which is array index 24 * 69 + 24 = 1680. Its color is taken
	 * as the pad's empty color.
	 */
	public static final int i_MIX_PAD_COLOR_MID_X = 24;	// sample point inside the mix pad
	public static final int i_MIX_PAD_COLOR_MID_Y = 24;	// sample point inside the mix pad
	// clear button
	private int i_CLEAR_BTN_X0 = 567;
	private int i_CLEAR_BTN_Y0 = 123;
	private int i_CLEAR_BTN_X1 = 600;
	private int i_CLEAR_BTN_Y1 = 154;

	private PixelGrabber	pg_Grab;
	/**
	 * Shared scratch buffer. It holds the grabbed page pixels, the tray pixels (173 * 186 = 32178)
	 * and a backup of the mix pad (4623), so the page size bounds every use.
	 */
	private int				i_TempData[];	// 87040 array
	/**
	 * These point at the current page's arrays inside the palette Vectors, so fills written
	 * through them persist when the user leaves and returns to that page.
	 */
	private byte			i_Reds[];
	private byte			i_Greens[];
	private byte			i_Blues[];
	/**
	 * One palette index per page pixel, in row-major order with row length 340.
	 */
	private byte			by_ColorArea[];	// 87040 array
	/**
	 * ARGB color sampled for each tube from the background.
	 */
	private int				i_PadColor[];
	/**
	 * Current pad color. Only its low 24 bits are read when filling or blending.
	 */
	private int				i_MixPadColor;
	/**
	 * Color of the empty pad at the sample point. Put_Color_In_MixPad recolors every pad pixel
	 * that matches it.
	 */
	private int				i_MixPad_Clear_Color;
	private int				i_Cur_Coloring_Pg;
	/**
	 * Tube chosen by the last click, or -1 when none.
	 */
	private int				i_Cur_Mixing_Color = -1;

	private Image			img_Bg;
	private Image			img_ColorPage;	// the current black/white image
	private Image			img_MixPad;
	private Image			img_Header;
	private Image			img_PadColor[];
	private Image			img_Ani_PadColor[];
	private Image			img_Blob1[];	// init the color of a colorpal
	private Image			img_Blob2[];	// after trying to mix with mix pad
	private Image			img_Product_Btn;	// product page
	private Image			img_Email_Btn1;
	private Image			img_Email_Btn2;
	private Image			img_Next_Btn;		// next page
	private Image			img_Previous_Btn;	// previous page
	private Image			img_Print_Btn2;
	private Image			img_Print_Btn1;
	private Image			img_Sound_Btn;
	private Image			img_Plus_Btn;
	private Image			img_Minus_Btn;
	private Image			img_Clear_Rag;
	private Image			img_Clear_Rag_Blank;
	private Image			img_BackBuffer;
	private Graphics		g_BackGC;
	private MediaTracker	track_Tracker;

	private int				i_Num_Coloring_Pg;		// number of coloring pages
	/**
	 * True while the pad is empty. A fill then paints white, and the next tube sets the pad color
	 * directly instead of blending.
	 */
	private boolean			b_Clear_Mixing_Slot = true;

	/**
	 * Values of the Mode applet parameter, stored in i_Use_Color_Tray.
	 */
	private final int		i_USE_SOLID_COLOR			= 0;	// do not need to use mixpad
	private final int		i_USE_MIXING_COLOR			= 1;
	private final int		i_USE_MIXING_PLUS_MINUS_COLOR= 2;	

	/**
	 * Values of i_Mode. The plus/minus button toggles between them, and Add_MixPad reads them.
	 */
	private final int		i_PLUS_MODE					= 0;	
	private final int		i_MINUS_MODE				= 1;	
	private int				i_Mode;

	private int				i_Use_Color_Tray;		// use the color tray or color pallette?
	private boolean			Play_Sound = true;
	private URL				URL_Name;

	private AudioClip		sound_PgTurn;	// sound for turning page
	private AudioClip		sound_Fill;
	private AudioClip		 sound_Squirt;
	private AudioClip		sound_Btn;
	private AudioClip		sound_Clear;
	private AudioClip		sound_UnSquirt;
	/**
	 * FirstColor makes the first squirt after a clear play the squirt sound, even in minus mode.
	 * FirstColorAnim makes the first blob animation after a clear use the blob1-then-blob2 order.
	 * A clear sets both back to true.
	 */
	private boolean			FirstColor = true;
	private boolean			FirstColorAnim = true;

	Thread		Thread_Main;				// storage for thread
	/**
	 * Delay stores the next earliest wake time this far ahead, so consecutive Delay calls are
	 * spaced at least 85 ms apart.
	 */
	private long		loopInterval	= 85;	// minimum time between two delay steps, in ms
	private long		 n_Next_Time;			// timer variable
	/**
	 * Replaced by the animation_rate parameter during loading.
	 */
	private	int			i_Animation_Rate = 25;
	/**
	 * True during startup and while a page is being prepared. run stays idle, and mouseDown
	 * ignores clicks, while it is set.
	 */
	private	boolean		b_Loading = true;
	
	// which state is "it" painting.
	private int			NO_ACTIVITY			= -1;
	private int			TUBE_ANI			= 0;
	private int			PRODUCT_ANI			= TUBE_ANI + 1;
	private int			NEXT_ANI			= TUBE_ANI + 2;
	private int			PREVIOUS_ANI		= TUBE_ANI + 3;
	private int			PRINT_ANI			= TUBE_ANI + 4;
	private int			SOUND_ANI			= TUBE_ANI + 5;
	private int			CLEAR_ANI			= TUBE_ANI + 6;
	private int			MODE_ANI			= TUBE_ANI + 7;
	private int			FILLING_PAGE		= TUBE_ANI + 8;
	private int			i_Draw_State		= NO_ACTIVITY;

	// fonts
	private Font			font_F1, font_F2;

	private String				s_URL_Link = new String("");
	private boolean				b_Print = false;

	// per-page palettes
	private java.util.Vector theRedsCollection;
	private java.util.Vector theBluesCollection;
	private java.util.Vector theGreensCollection;

	/**
	 * Allocates the fixed buffers, the back buffer and the sounds. Image loading waits for the
	 * first paint.
	 */
	public void init() {
		i_TempData = new int[i_PAGE_W * i_PAGE_H];	// 87040 array
		by_ColorArea = new byte[i_PAGE_W * i_PAGE_H];
		i_PadColor = new int [i_NUM_COLOR];
		i_MixPadArea = new int[i_MIX_PAD_W * i_MIX_PAD_H];

		showStatus("Prepare for back buffer..");
		img_BackBuffer = createImage(i_APPLET_W,i_APPLET_H);
		g_BackGC = img_BackBuffer.getGraphics();

		i_Cur_Coloring_Pg = 0;
		Loading_Sound();

		repaint();
	}

	/**
	 * Creates the animation thread only if none is running, so a repeated start does not add a
	 * second loop.
	 */
	public void start() {
		if (Thread_Main == null) {
			Thread_Main = new Thread(this);
			Thread_Main.start();
		}
	}

	/**
	 * Clearing Thread_Main also ends the while condition in run.
	 */
	public void stop() {
		if (Thread_Main != null) {
			Thread_Main.stop();
			Thread_Main = null;
		}
	}

	/**
	 * Animation loop. It waits until loading is done and a state is pending, redraws the scene,
	 * plays that state's frames with Delay between them, then returns to idle.
	 */
	public void run() {
		while (Thread_Main != null) {
			// Each pass sleeps at least 30 ms, and longer if the spacing set by the previous Delay
			// has not yet elapsed.
			do {												// wait while loading
				Delay(30);										// or while there is
			} while(b_Loading || i_Draw_State == NO_ACTIVITY);	// nothing to draw

			Paint_All();

			// Four frames: the tube squirt, the blob, the restored pad, and the second blob. Then
			// Change_MixPad updates the pad color.
			if ( (i_Draw_State == TUBE_ANI) && (i_Cur_Mixing_Color >= 0) ) {
				// paint the animation color
				g_BackGC.drawImage(img_Ani_PadColor[i_Cur_Mixing_Color], 
								   i_ANI_PAD_COLOR_X[i_Cur_Mixing_Color], i_ANI_PAD_COLOR_Y[i_Cur_Mixing_Color], this);
				repaint();
				Delay(i_Animation_Rate);

				// paint the color blob
				if ( ((i_Use_Color_Tray == i_USE_MIXING_PLUS_MINUS_COLOR) && (i_Mode==i_MINUS_MODE)) && !FirstColorAnim) {
					g_BackGC.drawImage(img_Blob2[i_Cur_Mixing_Color], i_BLOB2_X, i_BLOB2_Y, this);
				}
				else {
					g_BackGC.drawImage(img_Blob1[i_Cur_Mixing_Color], i_BLOB1_X[i_Cur_Mixing_Color], i_BLOB1_Y[i_Cur_Mixing_Color], this);
				}
				repaint();
				Delay(i_Animation_Rate);

				// restore the mix pad
				g_BackGC.drawImage(img_MixPad, i_MIX_PAD_X0, i_MIX_PAD_Y0, this);
				repaint();
				Delay(i_Animation_Rate);

				// restore the blob
				if ( ((i_Use_Color_Tray == i_USE_MIXING_PLUS_MINUS_COLOR) && (i_Mode==i_MINUS_MODE)) && !FirstColorAnim) {
					g_BackGC.drawImage(img_Blob1[i_Cur_Mixing_Color], i_BLOB1_X[i_Cur_Mixing_Color], i_BLOB1_Y[i_Cur_Mixing_Color], this);
				}
				else {
					g_BackGC.drawImage(img_Blob2[i_Cur_Mixing_Color], i_BLOB2_X, i_BLOB2_Y, this);
					FirstColorAnim = false;
				}
				repaint();
				Delay(i_Animation_Rate);

				// Paint_All must come before Change_MixPad, because Change_MixPad draws the new
				// pad image over the freshly painted scene.
				Paint_All();
				Change_MixPad();
			}
			else if ( i_Draw_State == PRODUCT_ANI 
			||		  i_Draw_State == NEXT_ANI 
			||		  i_Draw_State == PREVIOUS_ANI 
			||		  i_Draw_State == PRINT_ANI 
			||		  i_Draw_State == CLEAR_ANI ) 
			{
				// Each button state draws its pressed image once, and the repaint after the if
				// chain shows it.
				if ( i_Draw_State == PRODUCT_ANI ) g_BackGC.drawImage(img_Product_Btn, 559, 249, this);
				else if ( i_Draw_State == NEXT_ANI) g_BackGC.drawImage(img_Next_Btn, 450, 259, this);
				else if ( i_Draw_State == PREVIOUS_ANI) g_BackGC.drawImage(img_Previous_Btn, 423, 259, this);
				else if ( i_Draw_State == PRINT_ANI) g_BackGC.drawImage(img_Print_Btn2, 2, 245, this);
				else if ( i_Draw_State == CLEAR_ANI ) {
					// Blanks the rag's resting spot, then draws the rag moved 62 pixels left to
					// show a wipe.
					g_BackGC.drawImage(img_Clear_Rag_Blank, 565, 123, this);
					repaint();
					g_BackGC.drawImage(img_Clear_Rag, 503, 123, this);
				}

				repaint();
				Delay(i_Animation_Rate);

				if ( i_Draw_State == CLEAR_ANI ) {
					// Resets the pad to its empty color. The masking keeps only the three color
					// bytes, for example 0xFFE0E0E0 becomes 0x00E0E0E0.
					i_MixPadColor = i_MixPad_Clear_Color;
					i_MixPadColor =	(((i_MixPadColor & 0x00ff0000) >> 16) << 16) + (((i_MixPadColor & 0x0000ff00) >> 8) << 8) + (i_MixPadColor & 0x000000ff);
					Put_Color_In_MixPad(i_MixPadColor);
					if (b_Clear_Mixing_Slot == false) {
						b_Clear_Mixing_Slot = true;
					}
					// With no tube selected and the empty flags set again, the next squirt sets
					// the pad directly and plays the squirt sound.
					i_Cur_Mixing_Color = -1;
					g_BackGC.drawImage(img_MixPad, i_MIX_PAD_X0, i_MIX_PAD_Y0, this);
					FirstColorAnim = true;
					FirstColor = true;
				}
				Paint_All();
				repaint();
			}

			// go to no activity state
			i_Draw_State = NO_ACTIVITY;

		}
	}

	// delay for a while....
	public void Delay(int Milli) {
		try {
			Thread.sleep(Math.max(Milli, n_Next_Time - System.currentTimeMillis()));
		}
		catch (InterruptedException e) {
		}
		n_Next_Time = System.currentTimeMillis() + loopInterval;
	}
		

	/**
	 * While loading, draws a centered wait message into the back buffer and shows it, then loads
	 * everything on this paint call. Otherwise it just copies the back buffer to the screen.
	 */
	public void paint(Graphics g) {
		//第一次loading時，畫面顯示為“Please wait”
		if (b_Loading) {
			Dimension d = size();

			g_BackGC.setColor(Color.white);
			g_BackGC.fillRect(0, 0, d.width, d.height);

			String s1 = "Please wait";
			String s2 = "Loading...";
			font_F1 = new Font("TimesRoman", Font.BOLD, 28);
			font_F2 = new Font("Helvetica", Font.PLAIN , 16);
			FontMetrics fm1 = g.getFontMetrics(font_F1);
			FontMetrics fm2 = g.getFontMetrics(font_F2);

			// Centers the first line. For a 620-wide applet and text 150 wide, x = (620 - 150) / 2
			// = 235.
			int nString1X = (d.width - fm1.stringWidth(s1)) / 2;
			int nString1Y = (d.height - fm1.getHeight()) / 2 + fm1.getAscent();
			int nString2X = (d.width - fm2.stringWidth(s2)) / 2;
			// The second line sits at a quarter of the height, y = 75 for a height of 300.
			int nString2Y = (d.height ) / 4;

			Print_Loading_Msg(g_BackGC, s1, s2, nString1X, nString1Y, nString2X, nString2Y);

			g.drawImage(img_BackBuffer, 0, 0, this);

			// Blocks this paint call until every image is tracked and the first page is prepared.
			Loading_Images();
		
			return;
		}
		else {
			g.drawImage(img_BackBuffer, 0, 0, this);
		}
	}

	/**
	 * Rebuilds the whole scene in layer order: background, header, pad, page, then the optional
	 * buttons and the rag. This covers any animation frames left on the buffer.
	 */
	public void Paint_All() {
		g_BackGC.drawImage(img_Bg, 0, 0, this);
		g_BackGC.drawImage(img_Header, 235, 0, this);
		g_BackGC.drawImage(img_MixPad, i_MIX_PAD_X0, i_MIX_PAD_Y0, this);
		g_BackGC.drawImage(img_ColorPage, i_PAGE_X, i_PAGE_Y, this);
		if (Play_Sound) {
			g_BackGC.drawImage(img_Sound_Btn, 6, 133, this);
		}

		// Plus or Minus Button
		if ( i_Use_Color_Tray == i_USE_MIXING_PLUS_MINUS_COLOR ) {
			if ( i_Mode == i_PLUS_MODE ) g_BackGC.drawImage(img_Plus_Btn, 505, 264, this);
			else g_BackGC.drawImage(img_Minus_Btn, 505, 264, this);
		}

		if (b_Print) {
			g_BackGC.drawImage(img_Print_Btn1, 2, 245, this);
		}

		g_BackGC.drawImage(img_Clear_Rag, 565, 123, this);
		repaint();
	}

	/**
	 * Painting straight from the back buffer, with no background clear first.
	 */
	public void update(Graphics g) { paint(g); }

	/**
	 * Hit tests run in a fixed order, and only the first match acts. The method returns false only
	 * when a click is ignored during an animation or while loading.
	 */
	public boolean mouseDown(Event evt, int x, int y) {
	
		// if playing animation then can't do this 
		if ( (i_Draw_State != NO_ACTIVITY ) || b_Loading) return (false);
	
		// if previous fill sound was not end, then stop it.
		Stop_All_Sound();

 		// next btn
		if ((x > i_NEXT_BTN_X0) && (y > i_NEXT_BTN_Y0) &&
		    (x < i_NEXT_BTN_X1) && (y < i_NEXT_BTN_Y1)) {
		 	Play_Sound(sound_PgTurn);

			// Wraps forward: with 3 pages, page 2 goes to page 0.
			i_Cur_Coloring_Pg++;
			i_Cur_Coloring_Pg %= i_Num_Coloring_Pg;
 			
			// load page and prepare it
			Loading_Preparing_Coloring_Pg(i_Cur_Coloring_Pg);
			i_Draw_State = NEXT_ANI;
			return (true);
		}
		// prev btn
		else
		if ((x > i_PREV_BTN_X0) && (y > i_PREV_BTN_Y0) &&
		    (x < i_PREV_BTN_X1) && (y < i_PREV_BTN_Y1)) {
		 	Play_Sound(sound_PgTurn);

			i_Cur_Coloring_Pg--;
			// Wraps backward from page 0 to the last page.
			if (i_Cur_Coloring_Pg < 0) i_Cur_Coloring_Pg = i_Num_Coloring_Pg - 1;

			// load page and prepare it
			Loading_Preparing_Coloring_Pg(i_Cur_Coloring_Pg);
			i_Draw_State = PREVIOUS_ANI;
			return (true);
		}
		// color tray area
		else 
		if ( (x > i_PAL_TRAY_X0) && (y > i_PAL_TRAY_Y0) && 
		     (x < i_PAL_TRAY_X0 + i_PAL_TRAY_W) && (y < i_PAL_TRAY_Y0 + i_PAL_TRAY_H) ) {
			// The rag lies inside the tray, so it is tested before the tube lookup.
			if ((x >= i_CLEAR_BTN_X0) && (y >= i_CLEAR_BTN_Y0) &&
				(x <= i_CLEAR_BTN_X1) && (y <= i_CLEAR_BTN_Y1) ) {
					Play_Sound(sound_Clear);
					i_Draw_State = CLEAR_ANI;
			}
			else {
				// Sets i_Cur_Mixing_Color, or sets it to -1 on a miss. A miss inside the tray
				// starts no animation.
				Find_Color_Index(x, y);
				if (i_Cur_Mixing_Color >= 0) i_Draw_State = TUBE_ANI;
			}
		}
		// color page area
		else
		if ((x >= i_PAGE_X) && (y >= i_PAGE_Y) && 
		    (x <= i_PAGE_X + i_PAGE_W) && (y <= i_PAGE_Y + i_PAGE_H)) {
			// Converts the click to page coordinates, then draws the rebuilt page image at once,
			// without going through run.
			Fill_Color_Area(x - i_PAGE_X, y - i_PAGE_Y);	// color filling
			g_BackGC.drawImage(img_ColorPage, i_PAGE_X, i_PAGE_Y, this);
			repaint();
		}
		// Print button
		else
		if ((x >= 0) && (y >= 250) && (x <= 50) && (y <= 295) && b_Print) {
			Play_Sound(sound_Btn);
			i_Draw_State = PRINT_ANI;

			// print the colored page through the frame that holds the applet
			Component c = this;
			while (!(c instanceof Frame)) c = c.getParent();
			// A null job means the user cancelled, and nothing is printed.
			PrintJob pj = getToolkit().getPrintJob((Frame) c, "colorbig", null);
			if (pj != null) {
				Graphics g = pj.getGraphics();
				g.drawImage(img_ColorPage, 0, 0, this);
				g.dispose();
				pj.end();
			}
		}
		// Product button
		else
		if ((x >= 558) && (y >= 256) && (x <= 618) && (y <= 295)) {
			Play_Sound(sound_Btn);
			i_Draw_State = PRODUCT_ANI;

			URL url;
			try {
				url = new URL(s_URL_Link);
			}
			catch (Exception e) {
				url = null;
			}
			if (url != null) {
				getAppletContext().showDocument(url, "_blank");
			}
		}
		// Sound button
		else
		if ((x >= 6) && (y >= 133) && (x <= 40) && (y <= 165)) {
			// Plays the click directly, so the click is heard whether the sound setting is on or
			// off before the toggle.
			sound_Btn.play();
			if (Play_Sound == true) {
				Play_Sound = false;
			}
			else {
				Play_Sound = true;
			}
			i_Draw_State = SOUND_ANI;
		}
		else
		// plus/minus button
		if ((x >= 505) && (y >= 267) && (x <= 537) && (y <= 298) && (i_Use_Color_Tray == i_USE_MIXING_PLUS_MINUS_COLOR)) {
			Play_Sound(sound_Btn);
			if (i_Mode == i_PLUS_MODE) i_Mode = i_MINUS_MODE;
			else i_Mode = i_PLUS_MODE;
			Paint_All();
			repaint();
		}

		return (true);
	}

	////////////////////////////////////////////////////////////////////////////
	// Loading utilities
	////////////////////////////////////////////////////////////////////////////
	public void Print_Loading_Msg(Graphics g, String s1, String s2, int nString1X, int nString1Y, int nString2X, int nString2Y) {
		g.setColor(Color.black);
		g.setFont(font_F1);
		g.drawString(s1, nString1X, nString1Y);
		g.setFont(font_F2);
		g.drawString(s2, nString2X, nString2Y);
	}

	/**
	 * Reads the applet parameters, builds one white palette per page, loads every image under
	 * tracker id 0 and waits for them all. It then samples the tube colors and prepares the
	 * current page. Numeric parameters go through Integer.parseInt, which throws
	 * NumberFormatException if a parameter is absent or not a number.
	 */
	public void Loading_Images() {
		showStatus("Reading html tag");

		s_URL_Link = getParameter("Link");
		i_Animation_Rate = Integer.parseInt(getParameter("animation_rate"));	

		i_Num_Coloring_Pg = Integer.parseInt(getParameter("Total_Coloring_Page"));
		// Vectors sized to the page count; element i holds page i's palette channel.
		theRedsCollection = new java.util.Vector(i_Num_Coloring_Pg);
		theBluesCollection = new java.util.Vector(i_Num_Coloring_Pg);
		theGreensCollection = new java.util.Vector(i_Num_Coloring_Pg);
		
		for (int i=0; i<i_Num_Coloring_Pg; i++) {
			theRedsCollection.addElement(new byte[256]);
			theBluesCollection.addElement(new byte[256]);
			theGreensCollection.addElement(new byte[256]);
			
			initPalette(i);
		}
		// Background file
		String Bg_File = getParameter("Bg_File");
		// 0 uses solid tube colors, 1 blends tube colors in the pad, and 2 also offers the
		// plus/minus toggle. Both blending modes start in plus mode.
		i_Use_Color_Tray = Integer.parseInt(getParameter("Mode"));
		if ( (i_Use_Color_Tray == i_USE_MIXING_COLOR) || (i_Use_Color_Tray == i_USE_MIXING_PLUS_MINUS_COLOR) ) {
			i_Mode = i_PLUS_MODE;
		}

		// Header image
		String s_Header_Img = getParameter("Header_Img");

		// Print button
 		int i_print = Integer.parseInt(getParameter("Print"));
		if ( i_print == 1) b_Print = true;
			
		showStatus("Loading Image.. Please wait");

		// Every image shares id 0, so one waitForID(0) covers them all. Later page images are also
		// added under id 0.
		track_Tracker = new MediaTracker(this);

		// Loading Background image
		img_Bg = getImage(getDocumentBase(), Bg_File);
		track_Tracker.addImage(img_Bg, 0);

		// Loading Mixing Pad
		img_MixPad = getImage(getDocumentBase(), "img/mixpad.gif");
		track_Tracker.addImage(img_MixPad, 0);

		img_Header = getImage(getDocumentBase(), s_Header_Img);
		track_Tracker.addImage(img_Header, 0);

		img_Email_Btn1 = getImage(getDocumentBase(), "img/btn_email1.gif");
		track_Tracker.addImage(img_Email_Btn1, 0);
		img_Email_Btn2 = getImage(getDocumentBase(), "img/btn_email2.gif");
		track_Tracker.addImage(img_Email_Btn2, 0);

		img_Product_Btn = getImage(getDocumentBase(), "img/btn_product.gif");
		track_Tracker.addImage(img_Product_Btn, 0);

		img_Next_Btn = getImage(getDocumentBase(), "img/btn_next.gif");
		track_Tracker.addImage(img_Next_Btn, 0);

		img_Previous_Btn = getImage(getDocumentBase(), "img/btn_previous.gif");
		track_Tracker.addImage(img_Previous_Btn, 0);

		img_Print_Btn1 = getImage(getDocumentBase(), "img/btn_print1.gif");
		track_Tracker.addImage(img_Print_Btn1, 0);

		img_Print_Btn2 = getImage(getDocumentBase(), "img/btn_print2.gif");
		track_Tracker.addImage(img_Print_Btn2, 0);

		img_Sound_Btn = getImage(getDocumentBase(), "img/btn_sound.gif");
		track_Tracker.addImage(img_Sound_Btn, 0);
		
		// Load Plus or Minus button
		if ( i_Use_Color_Tray == i_USE_MIXING_PLUS_MINUS_COLOR ) {
			img_Plus_Btn= getImage(getDocumentBase(), "img/btn_plus.gif");
			track_Tracker.addImage(img_Plus_Btn, 0);
			img_Minus_Btn= getImage(getDocumentBase(), "img/btn_minus.gif");
			track_Tracker.addImage(img_Minus_Btn, 0);
		}

		// Clear rag
		img_Clear_Rag = getImage(getDocumentBase(), "img/clr_rag.gif");
		track_Tracker.addImage(img_Clear_Rag, 0);
		img_Clear_Rag_Blank = getImage(getDocumentBase(), "img/clr_rag_blank.gif");
		track_Tracker.addImage(img_Clear_Rag_Blank, 0);

		img_Ani_PadColor = new Image[i_NUM_COLOR];
		img_Blob1 = new Image[i_NUM_COLOR];
		img_Blob2 = new Image[i_NUM_COLOR];

		// Three images per tube, named by the tube index.
		for (int i = 0; i < i_NUM_COLOR; i++) {
			img_Ani_PadColor[i] = getImage(getDocumentBase(), "img/tube_" + i + ".gif");
			track_Tracker.addImage(img_Ani_PadColor[i], 0);

			img_Blob1[i] = getImage(getDocumentBase(), "img/blob" + i + ".gif");
			track_Tracker.addImage(img_Blob1[i], 0);

			img_Blob2[i] = getImage(getDocumentBase(), "img/blob_" + i + ".gif");
			track_Tracker.addImage(img_Blob2[i], 0);
		}

		showStatus("Wait until all images are fully loaded");
		try { track_Tracker.waitForID(0); } catch (InterruptedException e) { showStatus("The loading process was interupted"); }

		// Preparing for the color 
		Loading_Saving_Color_Pal();

		// Preparing for the coloring page
		Loading_Preparing_Coloring_Pg(i_Cur_Coloring_Pg);

		b_Loading = false;
		Paint_All();
	}

	////////////////////////////////////////////////////////////////////////////
	// Sound utilities
	////////////////////////////////////////////////////////////////////////////
	public void Loading_Sound() {
		try {
			URL_Name = getCodeBase();
		}
		catch (Exception e) {
			showStatus("Can't get URL..");
		}
		sound_PgTurn = getAudioClip(URL_Name, "sound/page_turn.au");
		Play_Sound(sound_PgTurn);
		sound_PgTurn.stop();

		sound_Fill = getAudioClip(URL_Name, "sound/fill.au");
		Play_Sound(sound_Fill);
		sound_Fill.stop();

		sound_Squirt = getAudioClip(URL_Name, "sound/squirt.au");
		Play_Sound(sound_Squirt);
		sound_Squirt.stop();

		sound_UnSquirt = getAudioClip(URL_Name, "sound/unsquirt.au");
		Play_Sound(sound_UnSquirt);
		sound_UnSquirt.stop();

		sound_Clear= getAudioClip(URL_Name, "sound/clear.au");
		Play_Sound(sound_Clear);
		sound_Clear.stop();

		sound_Btn = getAudioClip(URL_Name, "sound/button_click.au");
		Play_Sound(sound_Btn);
		sound_Btn.stop();
	}

	public void Stop_All_Sound() {
		sound_Fill.stop();
		sound_PgTurn.stop();
		sound_Squirt.stop();
		sound_UnSquirt.stop();
		sound_Clear.stop();
		sound_Btn.stop();
	}

	/**
	 * Silent while any animation state is pending. mouseDown therefore calls it before setting the
	 * new state.
	 */
	public void Play_Sound(AudioClip c) {
		if (i_Draw_State != NO_ACTIVITY  || !Play_Sound) return;

		c.play();
	}

	////////////////////////////////////////////////////////////////////////////
	// Color and Mixing pad utilities
	////////////////////////////////////////////////////////////////////////////
	public void Loading_Saving_Color_Pal() {
		// grab the mix pad pixels and remember its clear color
		pg_Grab = new PixelGrabber(img_MixPad, 0,0,i_MIX_PAD_W,i_MIX_PAD_H, i_MixPadArea, 0, i_MIX_PAD_W);
		try { pg_Grab.grabPixels(); } catch (InterruptedException e) { 
			showStatus("Can't do PixelGrabber for mixpad area"); 
		}
		i_MixPad_Clear_Color = i_MixPadArea[i_MIX_PAD_COLOR_MID_Y * i_MIX_PAD_W + i_MIX_PAD_COLOR_MID_X];

		
		showStatus("Store the basic 12 colors");
		// Grabs only the tray rectangle, so tube points are converted to tray-relative offsets
		// below.
		pg_Grab = new PixelGrabber(img_Bg, i_PAL_TRAY_X0, i_PAL_TRAY_Y0, i_PAL_TRAY_W, i_PAL_TRAY_H, i_TempData, 0, i_PAL_TRAY_W);
		try { pg_Grab.grabPixels(); } catch (InterruptedException e) { 
			showStatus("Can't do PixelGrabber for color page"); 
		}
		int i_offset_x = 1, i_temp_index;
		for (int i = 0; i < i_NUM_COLOR; i++) {
			i_offset_x = i_SMALL_PAD_MID_X[i] - i_PAL_TRAY_X0;
			i_temp_index = i_offset_x + i_PAL_TRAY_W * (i_SMALL_PAD_MID_Y[i] - i_PAL_TRAY_Y0);
			i_PadColor[i] = i_TempData[i_temp_index];
		}
	}
	

	/**
	 * Loads page Page_No, turns its pixels into palette indices, attaches that page's palette and
	 * builds the displayed indexed image. b_Loading is set during this work so clicks and
	 * animations wait.
	 */
	public void Loading_Preparing_Coloring_Pg(int Page_No) {
		// Set the loading flag
		b_Loading = true;
		
		String s_ColorPage_Name = new String("");
		
		// copy the picture into the array for processing 
		s_ColorPage_Name = getParameter("page_" + Page_No);

		img_ColorPage = getImage(getDocumentBase(), s_ColorPage_Name);
		track_Tracker.addImage(img_ColorPage, 0);

		showStatus("Wait until all images are fully loaded");
		try { track_Tracker.waitForID(0); } catch (InterruptedException e) {
			showStatus("The loading process was interupted"); 
		}

		showStatus("Prepare Color area");
		pg_Grab = new PixelGrabber(img_ColorPage, 0, 0, i_PAGE_W, i_PAGE_H, i_TempData, 0, i_PAGE_W);
		try { pg_Grab.grabPixels(); } catch (InterruptedException e) { 
			showStatus("Can't do PixelGrabber for color page"); 
		}

		int i_max = i_PAGE_W * i_PAGE_H;
		for (int i = 0; i < i_max; i++) {
			// Uses the low (blue) byte of each ARGB pixel as the index. Black 0xFF000000 gives 0,
			// which becomes 125; white gives 255 and stays 255.
			by_ColorArea[i] = (byte) (i_TempData[i] & 0x000000FF);
			if (by_ColorArea[i] == 0) {
				by_ColorArea[i] = RESERVED_LINE_COLOR_INDEX;
			} else if (by_ColorArea[i] == RESERVED_LINE_COLOR_INDEX) {
				by_ColorArea[i] = RESERVED_LINE_COLOR_REPLACEMENT_INDEX;
			}
		}

		// Picks the palette by i_Cur_Coloring_Pg rather than Page_No. Both callers pass the
		// current page, so the two match.
		retrievePaletteForCurrentColorPage();
		
		showStatus("Filling image");
		// The image reflects the palette as it is at this moment. Fill_Color_Area therefore
		// rebuilds it after changing an entry.
		img_ColorPage = createImage(new MemoryImageSource(i_PAGE_W, i_PAGE_H, new IndexColorModel(8, 256, i_Reds, i_Greens, i_Blues), by_ColorArea, 0, i_PAGE_W));
		track_Tracker.addImage(img_ColorPage, 0);
		try { track_Tracker.waitForID(0); } catch (InterruptedException e) { 
			showStatus("Can't add image (createImage) to tracker"); 
		}
		showStatus("Coloring");

		// Reset the loading flag
		b_Loading = false;
	}
	
	/**
	 * Points the working channel arrays at the current page's palette, so later fills write into
	 * that page's stored palette.
	 */
	public void retrievePaletteForCurrentColorPage()
	{
		i_Reds = (byte[]) theRedsCollection.elementAt(i_Cur_Coloring_Pg);
		i_Greens = (byte[]) theGreensCollection.elementAt(i_Cur_Coloring_Pg);
		i_Blues = (byte[]) theBluesCollection.elementAt(i_Cur_Coloring_Pg);
	}
	
	/**
	 * Sets all 256 entries to white except index 125, which is black. A new page shows black lines
	 * on white regions.
	 */
	public void initPalette(int pageNum)
	{
		byte[] theReds = (byte[]) theRedsCollection.elementAt(pageNum);
		byte[] theBlues = (byte[]) theBluesCollection.elementAt(pageNum);
		byte[] theGreens = (byte[]) theGreensCollection.elementAt(pageNum);
		
		for (int i = 0; i < 256; i++) {
			theReds[i] = (byte) 255;
			theGreens[i] = (byte) 255;
			theBlues[i] = (byte) 255;
		}
		theReds[RESERVED_LINE_COLOR_INDEX] = 0;
		theGreens[RESERVED_LINE_COLOR_INDEX] = 0;
		theBlues[RESERVED_LINE_COLOR_INDEX] = 0;
	}

	/**
	 * Finds the first tube box that strictly contains the click. It records that tube and plays
	 * squirt in plus mode, or on the first color after a clear, and unsquirt otherwise.
	 */
	public void Find_Color_Index(int x, int y) {
		int i_color;
		int i_new = -1;
		i_Cur_Mixing_Color = -1;
		
		for	(i_color = 0; i_color < i_NUM_COLOR; i_color++) {
			if ( (x > i_SMALL_PAD_COLOR_X[i_color]) && (y > i_SMALL_PAD_COLOR_Y[i_color]) &&
			     (x < i_SMALL_PAD_COLOR_X[i_color] + i_SMALL_PAD_W) &&
			     (y < i_SMALL_PAD_COLOR_Y[i_color] + i_SMALL_PAD_H) ) {
				i_new = i_color;
				break;
			}
		}

		if ( i_new >= 0 ) {
			i_Cur_Mixing_Color = i_new;

			if ( (i_Mode == i_PLUS_MODE) || FirstColor ) {
				Play_Sound(sound_Squirt);
				FirstColor = false;

			}
			else Play_Sound(sound_UnSquirt);
		}
	}

	/**
	 * Recolors the palette entry of the clicked pixel. Every pixel sharing that index changes
	 * together, so regions are the distinct index values of the source page. For example, a pad
	 * color of 0x00FF8000 sets that entry to 255/128/0. Index 0 is skipped.
	 */
	public void Fill_Color_Area(int x, int y) {
		int i_color;
 		

		if ( ( x >= i_PAGE_W) || (y >= i_PAGE_H) ) return;
		
		// palette indices are unsigned
		i_color = by_ColorArea[x + y * i_PAGE_W] & 0xFF;
		if (i_color == 0) return;

 		int wRed;
 		int wGreen;
 		int wBlue;
 		 						
		// An empty pad fills with white, which erases the region.
		if ( b_Clear_Mixing_Slot ) {
		  	wRed = 0xFF;
			wGreen = 0xFF;
			wBlue = 0xFF;
			
			Play_Sound(sound_Clear);
		}
		else {
			wRed=((i_MixPadColor & 0x00FF0000)>>16);
			wGreen=((i_MixPadColor & 0x0000FF00)>>8);
			wBlue=i_MixPadColor&0x000000FF;

	 	 	Play_Sound(sound_Fill);
		}		

		i_Reds[i_color] = (byte) (wRed & 0xFF);
		i_Greens[i_color] = (byte) (wGreen & 0xFF);
		i_Blues[i_color] = (byte) (wBlue & 0xFF);
		img_ColorPage = createImage(new MemoryImageSource(i_PAGE_W, i_PAGE_H, new IndexColorModel(8, 256, i_Reds, i_Greens, i_Blues), by_ColorArea, 0, i_PAGE_W));
		// Uses tracker id 1 and removes the image after the wait, so later waits on id 1 do not
		// include old page images.
		track_Tracker.addImage(img_ColorPage, 1);
		try { track_Tracker.waitForID(1); } catch (InterruptedException e) { 
		}
		track_Tracker.removeImage(img_ColorPage, 1);
	}

	/**
	 * Moves each pad channel one tenth of the way toward the sample, with integer division. With
	 * mix R 200 and sample 50, R becomes 200 - 15 = 185. A gap under 10 gives no change.
	 */
	public void Add_MixPad(int sample_color) {
		int wMixingR, wMixingG, wMixingB;
		int wSampleR, wSampleG, wSampleB;
		int wDifferentR, wDifferentG, wDifferentB;

		// spliting
		wSampleR = (sample_color & 0x00FF0000) >> 16;
		wSampleG = (sample_color & 0x0000FF00) >> 8;
		wSampleB = sample_color & 0x000000FF;

		wMixingR = (i_MixPadColor & 0x00FF0000) >> 16;
		wMixingG = (i_MixPadColor & 0x0000FF00) >> 8;
		wMixingB = i_MixPadColor & 0x000000FF;

		// 判斷要做加法還是減法
		if (i_Mode == i_MINUS_MODE) {
			// Minus mode reflects the sample around the current mix and clamps it to 0..255, so
			// the pad moves away from the tube's color. With mix 100 and sample 160, the target is
			// 40, and R becomes 100 - 6 = 94.
			wSampleR =  2 * wMixingR - wSampleR;
			wSampleG =  2 * wMixingG - wSampleG;
			wSampleB =  2 * wMixingB - wSampleB;
			if ( wSampleR<0 ) wSampleR = 0;
				else if ( wSampleR>0xFF ) wSampleR = 0xFF;
			if ( wSampleG<0 ) wSampleG = 0;
				else if ( wSampleG>0xFF ) wSampleG = 0xFF;
			if ( wSampleB<0 ) wSampleB = 0;
				else if ( wSampleB>0xFF ) wSampleB = 0xFF;
		}		
		

		// 決定顏色要增加或判斷
		wDifferentR = wMixingR - wSampleR;
		wDifferentG = wMixingG - wSampleG;
		wDifferentB = wMixingB - wSampleB;

		// -----------------------
		if (wDifferentR > 0) {
			// A channel below 10 that should fall snaps to 0.
			if ( wMixingR >= 10 ) wMixingR -= ((wMixingR - wSampleR)/10);
			else wMixingR = 0;
		}
		else
		if (wDifferentR < 0) {
			// A channel at 245 or above that should rise snaps to 255.
			if ( wMixingR < 245) wMixingR += ((wSampleR - wMixingR)/10);
			else wMixingR = 255;
		}

		// -----------------------
		if (wDifferentG > 0) {
		 	if ( wMixingG >= 10 ) wMixingG -= ((wMixingG - wSampleG)/10);
			else wMixingG = 0;
			}
		else
		if (wDifferentG < 0) {
			if ( wMixingG < 245 ) wMixingG += ((wSampleG - wMixingG)/10);
			else wMixingG = 255;
		}

		// -----------------------	
		if (wDifferentB > 0) {
			if ( wMixingB >= 10 ) wMixingB -= ((wMixingB - wSampleB)/10);
			else wMixingB = 0;
		}
		else
		if (wDifferentB < 0) {
			if ( wMixingB < 245) wMixingB += ((wSampleB - wMixingB)/10);
			else wMixingB = 255;
		}

		// 合併顏色並列表
		i_MixPadColor = (wMixingR << 16) + (wMixingG << 8) + wMixingB;
		Put_Color_In_MixPad(i_MixPadColor);		// Temp. Color showed
	}


	/**
	 * Called after the tube animation. An empty pad takes the tube color directly and is marked
	 * filled; the blending modes mix the tube color in; solid mode replaces the pad color.
	 */
	public void Change_MixPad() {
		if (i_Cur_Mixing_Color < 0) return;

		if (b_Clear_Mixing_Slot) {	// 空瓶先清空就完成
			i_MixPadColor = i_PadColor[i_Cur_Mixing_Color];
			Put_Color_In_MixPad(i_PadColor[i_Cur_Mixing_Color]);
			b_Clear_Mixing_Slot = false;
		}
		else if ( i_Use_Color_Tray == i_USE_MIXING_COLOR || i_Use_Color_Tray == i_USE_MIXING_PLUS_MINUS_COLOR ) {
			Add_MixPad(i_PadColor[i_Cur_Mixing_Color]);
		}
		else 
			Put_Color_In_MixPad(i_PadColor[i_Cur_Mixing_Color]);

		g_BackGC.drawImage(img_MixPad, i_MIX_PAD_X0, i_MIX_PAD_Y0, this);
		repaint();
	}


	/**
	 * Builds a pad image where every pixel whose RGB equals the empty color shows new_color with
	 * its own alpha kept. It then restores the original pixels, so each call starts from the empty
	 * pad. The pad backup reuses the first 4623 entries of i_TempData.
	 */
	public void Put_Color_In_MixPad(int new_color) {
		int wColorR, wColorG, wColorB;
		// clear color
		int wClearR, wClearG, wClearB;
		int wAlpha;

		wColorR = (new_color & 0x00FF0000) >> 16;
		wColorG = (new_color & 0x0000FF00) >> 8;
		wColorB = new_color & 0x000000FF;
		
		int i_max = i_MIX_PAD_W * i_MIX_PAD_H;
		for (int i = 0; i < i_max; i++) {
			i_TempData[i] = i_MixPadArea[i];
			// The signed shift gives a negative value for opaque pixels, but shifting it back left
			// by 24 restores the same top byte.
			wAlpha = (i_MixPadArea[i] & 0xFF000000) >> 24;

			wClearR = (i_MixPad_Clear_Color & 0x00FF0000) >> 16;
			wClearG = (i_MixPad_Clear_Color & 0x0000FF00) >> 8;
			wClearB = i_MixPad_Clear_Color & 0x000000FF;

			// Look if this is the bottle position
			if ((((i_MixPadArea[i] & 0x00FF0000) >> 16 == wClearR))
			&&	 ((i_MixPadArea[i] & 0x0000FF00) >> 8 == wClearG)
			&&	 ((i_MixPadArea[i] & 0x000000FF) == wClearB)) {

				// Only pixels that match the empty color are recolored; the pad outline and every
				// other pixel keep their colors.
				i_MixPadArea[i] = (wAlpha << 24) | (wColorR << 16) | (wColorG << 8) | wColorB;
			}
		}

		// adding image
		img_MixPad = createImage(new MemoryImageSource(i_MIX_PAD_W, i_MIX_PAD_H, i_MixPadArea, 0, i_MIX_PAD_W));
		// Waits on tracker id 1 so the new pad image is ready before run draws it.
		track_Tracker.addImage(img_MixPad, 1);
		try { track_Tracker.waitForID(1); } catch (InterruptedException e) { 
			showStatus("Can't add image (createImage) to tracker"); 
		}

		// Restore the original mix pad pixels
		for (int i = 0; i < i_max; i++) {
			// Puts back the untouched pixels. Without this, the next call would find no pixels
			// matching the empty color.
			i_MixPadArea[i] = i_TempData[i];
		}

		// Becomes the base for the next blend and the color used by the next fill.
		this.i_MixPadColor = new_color;	// Brand new mixing color
	}
}
