/*
 * Runs the whole game on one full-screen canvas. The constructor starts a thread in run(), which
 * first calls repaint until paint has counted splashTimer down to zero. It then switches between a
 * menu phase that calls MenuScreen.update and a level phase that calls GameCanvas.update,
 * repainting every 65 ms. paint draws whichever screen is current. Both screens share the KeyState
 * fed by keyPressed and keyReleased. The furthest stage is kept in RecordStorage at field
 * startLevel, read once at startup and rewritten whenever it grows.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MainCanvas extends FullCanvas implements Runnable {
	public static MainCanvas instance;

	public static final byte IMG_A=0;
	public static final byte IMG_BONUS_HEART=1;
	public static final byte IMG_E2=2;
	public static final byte IMG_E5=3;
	public static final byte IMG_E6=4;
	public static final byte IMG_GO=5;
	public static final byte IMG_INTRO_SPRITE=6;
	public static final byte IMG_LOGO=7;
	public static final byte IMG_MEN1=8;
	public static final byte IMG_P1=9;
	public static final byte IMG_P2=10;
	public static final byte IMG_P3=11;
	public static final byte IMG_ROLE1=12;
	public static final byte IMG_ROLE2=13;
	public static final byte IMG_SHADOW=14;
	public static final byte IMG_SPLASH=15;
	public static final byte IMG_SWORD=16;
	public static final byte IMG_TILE_01=17;
	public static final byte IMG_TILE_02=18;
	public static final byte IMG_TILE_03=19;
	public static final byte IMG_TILE_04=20;
	public static final byte IMG_WOMEN1=21;
	public static final byte IMG_BAR=22;

	game midlet;
	MenuScreen menuScreen;
	TextResources textRes;
	KeyState keys;
	GameCanvas levelScreen;

	/**
	 * carryFlag carries MenuScreen.flashState from one screen to the next. screenReady is false
	 * while run swaps screens, so paint draws neither screen during the swap.
	 */
	boolean carryFlag, screenReady;

	/**
	 * startLevel is the index into RecordStorage.intFields where progress is saved and read.
	 */
	private static int startLevel=1,initialPhase=2;

	int currentLevel;
	private static final int BASE_SIZE=24;
	Image images[];
	/**
	 * Counts paint calls during the splash sequence: paint lowers it from 40, and run waits until
	 * it reaches zero.
	 */
	int splashTimer;
        InputStream stream;

	public MainCanvas(game m)
	{
		super();
		instance=this;
		images=new Image[6];
		stream= null;
		splashTimer=40;

			menuScreen=null;
			textRes=new TextResources(128,128);
			keys=new KeyState();
			levelScreen=null;
			System.gc();
			carryFlag=true;
			screenReady=false;
			currentLevel=0;

		midlet=m;
		new Thread(this).start();
	}

	public void keyPressed(int keyCode)
	{
		keys.pressKey(keyCode);
	}

	public void keyReleased(int keyCode)
	{
		keys.releaseKey(keyCode);
	}

	protected final void hideNotify()
	{
	}
	protected final void showNotify()
	{
		// Coming back into view during a level puts GameCanvas into its menu with menuState 0.
		if (levelScreen!=null){
			GameCanvas.menuState=0; GameCanvas.inMenu=true;
		}
	}

	


	public void run()
	{

		boolean running=true,inFirstPhase=true,inSecondPhase=false;

		// keep repainting until the splash screens are done
		while (splashTimer!=0){
		repaint();
                    sleep(50);
		}

		int level=0;

			// The saved progress also sets the level value that run compares against
			// GameCanvas.stage later.
			level=loadSetting(startLevel);
			menuScreen=new MenuScreen(128,128,level,keys,textRes);
			menuScreen.flashState=carryFlag;
			screenReady=true;

		while (running) {
			while (inFirstPhase) {
				if (MenuScreen.quitRequested) {running=false; inFirstPhase=false;}
				if (menuScreen!=null){
					// update returns false when the menu is finished: either quit was requested,
					// or a game starts with optionIndex as the level and mode plus one as the
					// phase.
					if (!menuScreen.update()) {
						if (MenuScreen.quitRequested) {midlet.exit();running=false; inFirstPhase=false;}
						else {
							// Cleared before the menu is dropped and set again only once the
							// GameCanvas exists, so paint skips drawing while the swap is in
							// progress.
							screenReady=false;
							inFirstPhase=false;
							int levelIndex=menuScreen.optionIndex;
							int phase=menuScreen.mode;
							carryFlag=menuScreen.flashState;
							menuScreen=null;
							System.gc();

							levelScreen=new GameCanvas(levelIndex,phase+1,128,128,keys,textRes,carryFlag,null,this);
							currentLevel=levelIndex;
							screenReady=true;
							inSecondPhase=true;
						}
					}
				}

				repaint();
				sleep(65);
			}
			while (inSecondPhase) {
				if (levelScreen!=null) {
					// remember the furthest stage reached
					if (GameCanvas.stage-1>level) {
						// For example, stage 3 with a saved value of 1 stores 2. The write happens
						// only when the value grows.
						level=GameCanvas.stage-1;
						saveProgress(level,startLevel);
					}
					// A false update with roundWon keeps the level screen and frees only
					// unitSprite. Any other ending drops the level and rebuilds the menu, which
					// opens in state 7 or 10 (chosen by GameCanvas.menuState) when deathShown is
					// set.
					if (!levelScreen.update()) {
						if (levelScreen.roundWon) {
							levelScreen.unitSprite=null;
							System.gc();
						} else {
							boolean deathShown=levelScreen.deathShown;
							levelScreen.tileMap=null;
							levelScreen=null;
							System.gc();
							inFirstPhase=true;
							inSecondPhase=false;
							menuScreen=new MenuScreen(176,208,level,keys,textRes);
							if (deathShown) {
								if (GameCanvas.menuState==0) menuScreen.state=7;
								else menuScreen.state=10;
							}

						}

					}
					if (levelScreen!=null) {
						// Winning at stage 4 also ends the level phase; the menu opens in state 9
						// and keeps the carried flash flag.
						if (GameCanvas.stage==4&&levelScreen.roundWon) {
							levelScreen.tileMap=null;
							levelScreen=null;
							System.gc();
							inFirstPhase=true;
							inSecondPhase=false;
							menuScreen=new MenuScreen(176,208,level,keys,textRes);
							menuScreen.flashState=carryFlag;
							menuScreen.state=9;
						}
					}
				}
				repaint();
				sleep(65);
			}
		}

		midlet.exit();
	}
	/**
	 * Sets the one int field and flushes, so only that dirty record is rewritten.
	 */
	void saveProgress(int level,int startlevel) {
		RecordStorage cfg=new RecordStorage();
		cfg.setInt(startlevel,level);
		cfg.flush();
		cfg=null;
		System.gc();
	}
	int loadSetting(int startlevel) {
		int level=0;
		RecordStorage cfg=new RecordStorage();
		level=cfg.intFields[startlevel];
		cfg=null;
		System.gc();
		return level;
	}



	public void paint(Graphics g) {

		// The splash or screen drawing below still runs after this text is drawn.
		if (MenuScreen.exitRequested){
			g.setColor(0);
			g.fillRect(0,0,176,208);
			g.setColor(0xFFFFFF);
			g.drawString("正在加载……",64,100,Graphics.TOP|Graphics.HCENTER);
		}
		// These checks run before the decrement. At 40 the splash image is drawn, at 20 the logo
		// on white, and the intro sprite on black on the call that drops the timer to 10.
		if (splashTimer==40) {
			Sprite lf=new Sprite(IMG_SPLASH,1,1,true);
			lf.drawAt(g,0,0);
			lf=null;
			System.gc();
		}
		if (splashTimer==20) {
			g.setColor(0xFFFFFF);
			g.fillRect(0,0,176,208);
			Sprite lf=new Sprite(IMG_LOGO,1,1,true);
			lf.drawAt(g,0,0);
			lf=null;
			System.gc();
		}
		if (splashTimer!=0)
		{
			splashTimer-- ;
			if (splashTimer==10)
			{
				Sprite lf=new Sprite(IMG_INTRO_SPRITE,1,1,true);
				g.setColor(0);
				g.fillRect(0,0,176,208);
				lf.drawAt(g,0,0);
				lf=null;
				System.gc();
			}
			// While the countdown runs, paint returns before any screen is drawn.
			return;

		}
		if (!screenReady) return;
		// The game thread may drop either screen at any time, so each is read once.
		MenuScreen menu=menuScreen;
		GameCanvas level=levelScreen;
		if (menu!=null) menu.paint(g);
		if (level!=null) level.render(g);
	}

	/**
	 * An id outside the switch leaves file null, so the path becomes "/res/null". A failed load
	 * returns null because the IOException is swallowed, and Sprite.load catches the exception
	 * that follows when it reads the size.
	 */
	public Image getImage(byte a)
	{
		Image ret=null;
		String file=null;


		switch (a)
		{

			case IMG_A: file="a.png"; break;
			case IMG_BONUS_HEART: file="bonus_coeur.png"; break;
			case IMG_E2: file="e2.png"; break;
			case IMG_E5: file="e5.png"; break;
			case IMG_E6: file="e6.png"; break;
			case IMG_GO: file="go.png"; break;
			case IMG_INTRO_SPRITE: file="introscreen_sprite.png"; break;
			case IMG_LOGO: file="logo.png"; break;
			case IMG_MEN1: file="men1.png"; break;
			case IMG_P1: file="p1.png"; break;
			case IMG_P2: file="p2.png"; break;
			case IMG_P3: file="p3.png"; break;
			case IMG_ROLE1: file="role1.png"; break;
			case IMG_ROLE2: file="role2.png"; break;
			case IMG_SHADOW: file="shadow.png"; break;
			case IMG_SPLASH: file="splash.png"; break;
			case IMG_SWORD: file="sword.png"; break;
			case IMG_TILE_01: file="tile_01.png"; break;
			case IMG_TILE_02: file="tile_02.png"; break;
			case IMG_TILE_03: file="tile_03.png"; break;
			case IMG_TILE_04: file="tile_04.png"; break;
			case IMG_WOMEN1: file="women1.png"; break;
			case IMG_BAR: file="bar.png"; break;
		}//end of switch

		try
		{
			ret=Image.createImage("/res/"+file);
		}
		catch (IOException ex) { }

		return ret;
	}



	/**
	 * An interrupt only ends the sleep early.
	 */
	public void sleep(int ms)
	{
		try
		{Thread.sleep(ms);}
		catch (InterruptedException ex) { }
	}


}
