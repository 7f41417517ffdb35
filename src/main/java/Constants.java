/*
 * Shared constants for a 128 by 128 screen: geometry, colors, key and action codes, fonts, weapon
 * names, checkbox frames and sound players. Interface fields are implicitly public static final,
 * so the image load, font lookups and SoundPlayer construction all run once, when the interface is
 * initialized. A few players are built from byte data, and many named sound slots then point at
 * those same instances.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public interface Constants
{
	int angle270 = 270;
	int angle180 = 180;
	int angle90 = 90;
	/**
	 * bit13 and bit14 are 1 << 13 and 1 << 14, so they occupy separate bits and can be combined
	 * with | and tested with &.
	 */
	int bit13 = 8192;
	int bit14 = 16384;
	int timeoutMs = 5000;
	int screenWidth = 128;
	int screenHeight = 128;
	int blockSize = 64;
	int blockHalf = 64;
	/**
	 * maxX and maxY are the last pixel indices, one less than the 128-pixel width and height.
	 */
	int maxX = 127;
	int maxY = 127;
	Rect screenRect = new Rect(0, 0, maxX, 128);
	/**
	 * Colors are packed 0xRRGGBB integers, the form Graphics.setColor(int) takes; 0x40a0a0 is red
	 * 0x40, green 0xa0, blue 0xa0.
	 */
	int colorWhite = 0xffffff;
	int colorYellow = 0xffff00;
	int colorBlueGray = 0x40a0a0;
	int colorDarkGray = 0x202020;
	int colorGray = 0x404040;
	/**
	 * actionUp, actionLeft, actionRight and actionFire equal the Canvas game actions UP, LEFT, RIGHT
	 * and FIRE.
	 */
	int actionUp = 1;
	int actionLeft = 2;
	int stateFour = 4;
	int actionFire = 8;
	int actionRight = 5;
	/**
	 * These are the character codes of the digits 4, 6, 2, 8 and 5, which Canvas reports as key
	 * codes for the numeric keypad (KEY_NUM4 is 52).
	 */
	int keyFour = 52;
	int keySix = 54;
	int keyTwo = 50;
	int keyEight = 56;
	int keyFiveAlt = 53;
	Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	Font fontSmallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	Font fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	Font fontMediumBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	Font fontLargeBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Eight names; the Multi Fire entries x2 to x5 sit at indices 4 to 7.
	 */
	String[] weaponNames = {
		"Life or Energy",
		"Shield",
		"Rocket",
		"Mega Fire",
		"Multi Fire (x2)",
		"Multi Fire (x3)",
		"Multi Fire (x4)",
		"Multi Fire (x5)"
	};
	Image checkboxImage = Utils.loadImage("/checkboxes.png");
	/**
	 * The three frames differ only in the second argument, which steps by 15, equal to the fourth
	 * argument, so they lie side by side in the one image.
	 */
	Sprite[] checkboxFrames = new Sprite[] {
		new Sprite(checkboxImage, 0, 0, 15, 14),
		new Sprite(checkboxImage, 15, 0, 15, 14),
		new Sprite(checkboxImage, 30, 0, 15, 14)
	};

	/**
	 * Built without data; every slot assigned silentSound below shares this single instance.
	 */
	SoundPlayer silentSound = new SoundPlayer();

	/**
	 * Every data array here starts with the same six bytes and ends with 0, and each is handed,
	 * with a name, to the SoundPlayer declared after it.
	 */
	byte[] bonusData = {2, 74, 58, 64, 4, 0, 21, 22, -126, 45, 73, 102, 16, -94, 8, -79, 37, -104, 0};
	SoundPlayer bonusSound = new SoundPlayer("bonus", bonusData);
	
	byte[] clickData = {2, 74, 58, 64, 4, 0,
			13, 24,
			70, -124, -24, 90, -120, 34, -64,
			0};
	SoundPlayer clickSound = new SoundPlayer("click", clickData);
	
	byte[] dieData = {2, 74, 58, 64, 4, 0,
			47, 22,
			-125, -108, 73, 26, 17, -94, 14, 81, 36, 104,
			-125, -108, 73, 26, 32, -27, 14, 80, -27, 14, 84, -27, 78, 81, 68, 104,
			0};
	SoundPlayer dieSound = new SoundPlayer("diefish", dieData);
			
	byte[] endLevelData = {2, 74, 58, 64, 4, 0,
			81, 22,
			-125, 84, 55, 67, -108, 73, 22, 40, -115, 82, 98, -123, -40, 66,
			-124, 88, 66,
			-124, 40, 97, -124, 32, -125, 84, 57, 68, -111, 97, -118, 16,
			97, 10, 40, -116, 82, 69, -92, 40,
			-93, 16, 33, 2, 48, 73, 122,
			-111, -118, 8, -92, 0};
	SoundPlayer endLevelSound = new SoundPlayer("endlevel", endLevelData);
	
	byte[] evData = {2, 74, 58, 64, 4, 0,
			25, 22,
			-126, 48, 37, 2, 117, 43, 66, 20, 47, 83, 52, 55, 68, -111, 64,
			0};
	SoundPlayer evSound = new SoundPlayer("ev", evData);
	
	byte[] jertvaData = {2, 74, 58, 64, 4, 0,
			21, 34,
			-94, 45, 33, 4, -111, -127, 10, 16, -94, 8, -96,
			0};
	SoundPlayer jertvaSound = new SoundPlayer("jertva", jertvaData);
	
	byte[] startData = {2, 74, 58, 64, 4, 0,
			-85, 28,
			-125, -111, 73, 88, -105, 97, 104, -102, -119, -72, -112, 97, 10, 19, -118, 13, -59,
			36, -30, 86, 37, -94, 102, 38, 34, 94, 36, -104,
			-125, -111, 73, 88, -105, 97, 104, -102, -119, -72, -112, 97, 10, 19, -118, 13, -59,
			36, -30, 86, 37, -94, 102, 38, 34, 94, 36, -104,
			-125, -111, 73, 88, -105, 97, 104, -102, -119, -72, -112, 97, 10, 19, -118, 13, -59,
			36, -30, 86, 37, -94, 102, 38, 34, 94, 36, -104,
			-125, -111, 73, 88, -105, 97, 104, -102, -119, -72, -112, 97, 10, 19, -118, 13, -59,
			36, -30, 86, 37, -94, 102, 38, 34, 94, 36, -104,
			0};
	SoundPlayer startSound = new SoundPlayer("start", startData);
	
	byte[] winLevelData = {2, 74, 58, 64, 4, 0,
			33, 34,
			-126, 44, 33, 2, 20, 49, 20, -111, -118, -120, -63, 38,
			34,
			-94, 44, 89, 22, 0,
			0};
	SoundPlayer winLevelSound = new SoundPlayer("winlevel", winLevelData);
			
	byte[] fire0Data = {2, 74, 58, 64, 4, 0,
			9, 32,
			-126, 48, 35, 0,
			0};
	SoundPlayer fire0Sound = new SoundPlayer("fire0", fire0Data);
	
	byte[] fire1Data = {2, 74, 58, 64, 4, 0,
			9, 38,
			-126, -56, 44, -64,
			0};
	SoundPlayer fire1Sound = new SoundPlayer("fire1", fire1Data);
	
	byte[] fire2Data = {2, 74, 58, 64, 4, 0,
			9, 48,
			-126, 40, 44, -128,
			0};
	SoundPlayer fire2Sound = new SoundPlayer("fire2", fire2Data);
	
	/**
	 * From here on no new players are made: each slot is an alias of an instance built above, so
	 * changing one underlying array or constructor call changes every slot that points to it.
	 */
	SoundPlayer muteSound = silentSound;
	
	SoundPlayer defaultSound = startSound;
	
	SoundPlayer menuSelectSound = clickSound;
	
	SoundPlayer soundLevelStart = silentSound;
	
	SoundPlayer soundLevelComplete = winLevelSound;
	
	SoundPlayer soundGetReady = silentSound;
	
	SoundPlayer soundStart = silentSound;
	
	SoundPlayer soundDying = dieSound;
	
	SoundPlayer soundGameOver = endLevelSound;
	
	SoundPlayer soundWin = winLevelSound;
	
	SoundPlayer blankSound = silentSound;
	
	SoundPlayer soundBonus = bonusSound;
	
	SoundPlayer soundHit = clickSound;
			
	SoundPlayer hushSound = silentSound;
	
	SoundPlayer mutedSound = silentSound;
	
	SoundPlayer soundShieldHit = clickSound;
	
	SoundPlayer blipSound = clickSound;
	
	SoundPlayer idleSound = silentSound;
	
	SoundPlayer keySound = clickSound;
	
	/**
	 * Four entries with fire1Sound at both index 1 and index 2, so those two indices play the same
	 * sound.
	 */
	SoundPlayer[] soundFire = new SoundPlayer[] {fire0Sound, fire1Sound, fire1Sound, fire2Sound};

	SoundPlayer levelWonSound = winLevelSound;

	SoundPlayer letterMoveSound = clickSound;

	SoundPlayer settingsMoveSound = clickSound;

	SoundPlayer letterSelectSound = clickSound;

	SoundPlayer settingsSelectSound = clickSound;

	SoundPlayer stillSound = silentSound;

	SoundPlayer restSound = silentSound;
	
	SoundPlayer clackSound = clickSound;

	SoundPlayer menuMoveSound = fire0Sound;

	SoundPlayer soundPlayerExplode = dieSound;

	SoundPlayer soundGroundExplode = jertvaSound;

	SoundPlayer soundAirExplode = jertvaSound;

	SoundPlayer soundAlarm = evSound;
}
