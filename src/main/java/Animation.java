import javax.microedition.lcdui.Graphics;

/**
 * Frame i draws m2_oFrames[m6_iFrameIndexes[i]]. Times and angles are read at the same i, so they
 * need at least as many entries as the index array.
 */
public class Animation {

	public final Rect bounds = new Rect(0, 0, 0, 0);

	public static final int NO_DURATION = -1;
	private long m5_iLastFrameTime = Long.MIN_VALUE;
	private int m6_iActiveFrame = 0;

	public final Sprite[] m2_oFrames;
	public final int[] m6_iFrameIndexes;
	public final long[] m5_iFrameTimes;
	public final int[] m6_iAngle;

	public Animation(Sprite[] oFrames, int[] iFrameIndexes, long[] iFrameTimes) {
		this(oFrames, iFrameIndexes, iFrameTimes, null);
	}

	public Animation(Sprite[] oFrames, int[] iFrameIndexes, long[] iFrameTimes,
			int[] iAngle) {
		this.m2_oFrames = oFrames;
		this.m6_iFrameIndexes = iFrameIndexes;
		this.m5_iFrameTimes = iFrameTimes;
		this.m6_iAngle = iAngle;

		this.bounds.clear();

		// Right and bottom become the largest sprite width and height, counting sprites that no
		// index uses.
		for (int i = 0; i < oFrames.length; ++i) {
			Rect r = oFrames[i].drawRect;

			if (r.getWidth() > this.bounds.right) {
				this.bounds.right = r.getWidth();
			}

			if (r.getHeight() > this.bounds.bottom) {
				this.bounds.bottom = r.getHeight();
			}
		}
	}

	public int getFrameCount() {
		return this.m6_iFrameIndexes.length;
	}

	public int getCurrentFrame() {
		return this.m6_iActiveFrame;
	}

	public Sprite getCurrentSprite() {
		return this.getSprite(this.m6_iActiveFrame);
	}

	public Sprite getSprite(int iFrame) {
		Sprite oSprite = null;

		// An out-of-range frame is logged and yields null.
		try {
			oSprite = this.m2_oFrames[this.m6_iFrameIndexes[iFrame]];
		} catch (Exception e) {
			Utils.log(e.toString());
			e.printStackTrace();
		}

		return oSprite;
	}

	public int getCurrentDamage() {
		int iRet = 0;
		// A null sprite raises an exception that is caught here, so the result is 0.
		try {
			iRet = getSprite(this.m6_iActiveFrame).getWidth();
		} catch (Exception e) {
			Utils.log(e.toString()+"_iActiveFrame="+this.m6_iActiveFrame);
			e.printStackTrace();
		}
		return iRet;
	}

	public int getDamage(int iFrame) {
		int iRet = 0;
		try {
			iRet = getSprite(iFrame).getWidth();
		} catch (Exception e) {
			Utils.log(e.toString());
			e.printStackTrace();
		}
		return iRet;
	}

	public int getCurrentRadius() {
		int iRet = 0;
		try {
			iRet = getSprite(this.m6_iActiveFrame).getHeight();
		} catch (Exception e) {
			Utils.log(e.toString()+"_iActiveFrame="+this.m6_iActiveFrame);
			e.printStackTrace();
		}
		return iRet;
	}

	public int getRadius(int iFrame) {
		int iRet = 0;
		try {
			iRet = getSprite(iFrame).getHeight();
		} catch (Exception e) {
			Utils.log(e.toString());
			e.printStackTrace();
		}
		return iRet;
	}

	public void draw(Graphics g, int iAnchor, int x, int y, int iTrans,
			Rect oClipRect) {
		this.drawFrame(this.m6_iActiveFrame, g, iAnchor, x, y, iTrans,
				oClipRect);
	}

	public void drawFrame(int iFrame, Graphics g, int iAnchor, int x, int y,
			int iTrans, Rect oClipRect) {
		try{
			if (this.m6_iAngle != null) {
				iTrans = Utils.combineTransform(iTrans, this.m6_iAngle[iFrame]);
			}

			this.m2_oFrames[this.m6_iFrameIndexes[iFrame]].draw(g, iAnchor, x,
					y, iTrans, oClipRect);
		}catch(Exception e){
			Utils.log(e.toString());
			e.printStackTrace();
		}
	}

	public void nextFrame() {
		// Past the last frame this wraps to 0; a single-frame animation stays at 0.
		if (this.m6_iActiveFrame < (this.m6_iFrameIndexes.length - 1)) {
			this.m6_iActiveFrame++;
		} else {
			this.m6_iActiveFrame = 0;
		}
	}

	public boolean isStatic() {
		return (this.m5_iFrameTimes[this.m6_iActiveFrame] == NO_DURATION);
	}

	public boolean advanceIfDue() {
		boolean bRet = false;
		try{
			// A frame timed NO_DURATION (-1) is never left by this method.
			if (this.m5_iFrameTimes[this.m6_iActiveFrame] != NO_DURATION) {
				long iNow = System.currentTimeMillis();

				// The first call advances at once. Testing for MIN_VALUE keeps iNow - MIN_VALUE
				// from overflowing. Later calls wait for the current frame's own time.
				if (this.m5_iLastFrameTime == Long.MIN_VALUE || (iNow - this.m5_iLastFrameTime) >= this.m5_iFrameTimes[this.m6_iActiveFrame]) {
					this.m5_iLastFrameTime = iNow;
					this.nextFrame();
					bRet = true;
				}
			}
		}catch(Exception ex){
			Utils.log(ex.toString());
			ex.printStackTrace();
		}
		return bRet;
	}
}
