/*
 * Plays a frame sequence by mapping each step to a sprite, an optional per-step transform and a
 * per-step duration. The constructor sizes bounds from every sprite; draw and the size getters use
 * the sprite chosen by the active step. advanceIfDue, when polled, moves to the next step once the
 * current step's duration has passed, and wraps at the end. Lookup and draw failures are logged
 * and become null, zero or no drawing instead of being thrown.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Frame i draws oFrames[iFrameIndexes[i]]. Times and angles are read at the same i, so they
 * need at least as many entries as the index array.
 */
public class Animation {

	/**
	 * After construction, right and bottom hold the largest width and the largest height among all
	 * sprites in oFrames, taken separately, so the two values can come from different sprites.
	 */
	public final Rect bounds = new Rect(0, 0, 0, 0);

	public static final int NO_DURATION = -1;
	/**
	 * Long.MIN_VALUE means no step has been taken yet, so the first advanceIfDue call on a timed
	 * frame advances immediately.
	 */
	private long iLastFrameTime = Long.MIN_VALUE;
	private int iActiveFrame = 0;

	public final Sprite[] oFrames;
	public final int[] iFrameIndexes;
	public final long[] iFrameTimes;
	public final int[] iAngle;

	public Animation(Sprite[] oFrames, int[] iFrameIndexes, long[] iFrameTimes) {
		this(oFrames, iFrameIndexes, iFrameTimes, null);
	}

	public Animation(Sprite[] oFrames, int[] iFrameIndexes, long[] iFrameTimes,
			int[] iAngle) {
		this.oFrames = oFrames;
		this.iFrameIndexes = iFrameIndexes;
		this.iFrameTimes = iFrameTimes;
		this.iAngle = iAngle;

		this.bounds.clear();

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
		return this.iFrameIndexes.length;
	}

	public int getCurrentFrame() {
		return this.iActiveFrame;
	}

	public Sprite getCurrentSprite() {
		return this.getSprite(this.iActiveFrame);
	}

	/**
	 * An out-of-range step or index is caught and logged, and null is returned.
	 */
	public Sprite getSprite(int iFrame) {
		Sprite oSprite = null;

		try {
			oSprite = this.oFrames[this.iFrameIndexes[iFrame]];
		} catch (Exception e) {
			Utils.log(e.toString());
			e.printStackTrace();
		}

		return oSprite;
	}

	public int getCurrentWidth() {
		int iRet = 0;
		try {
			// A failed lookup makes getSprite return null, so the dereference throws and the width
			// falls back to 0.
			iRet = getSprite(this.iActiveFrame).getWidth();
		} catch (Exception e) {
			Utils.log(e.toString()+"_iActiveFrame="+this.iActiveFrame);
			e.printStackTrace();
		}
		return iRet;
	}

	public int getWidth(int iFrame) {
		int iRet = 0;
		try {
			iRet = getSprite(iFrame).getWidth();
		} catch (Exception e) {
			Utils.log(e.toString());
			e.printStackTrace();
		}
		return iRet;
	}

	public int getCurrentHeight() {
		int iRet = 0;
		try {
			iRet = getSprite(this.iActiveFrame).getHeight();
		} catch (Exception e) {
			Utils.log(e.toString()+"_iActiveFrame="+this.iActiveFrame);
			e.printStackTrace();
		}
		return iRet;
	}

	public int getHeight(int iFrame) {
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
		this.drawFrame(this.iActiveFrame, g, iAnchor, x, y, iTrans,
				oClipRect);
	}

	public void drawFrame(int iFrame, Graphics g, int iAnchor, int x, int y,
			int iTrans, Rect oClipRect) {
		try{
			if (this.iAngle != null) {
				iTrans = Utils.combineTransform(iTrans, this.iAngle[iFrame]);
			}

			this.oFrames[this.iFrameIndexes[iFrame]].draw(g, iAnchor, x,
					y, iTrans, oClipRect);
		}catch(Exception e){
			Utils.log(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Wraps to the first step: with eight indexes, step 7 goes to 0.
	 */
	public void nextFrame() {
		if (this.iActiveFrame < (this.iFrameIndexes.length - 1)) {
			this.iActiveFrame++;
		} else {
			this.iActiveFrame = 0;
		}
	}

	public boolean isStatic() {
		return (this.iFrameTimes[this.iActiveFrame] == NO_DURATION);
	}

	/**
	 * Returns true only when it stepped. The wait is measured against the duration of the frame
	 * being left: with 10 ms and the last step at 1000, a call at 1009 does nothing and a call at
	 * 1010 advances.
	 */
	public boolean advanceIfDue() {
		boolean bRet = false;
		try{
			if (this.iFrameTimes[this.iActiveFrame] != NO_DURATION) {
				long iNow = System.currentTimeMillis();

				if (this.iLastFrameTime == Long.MIN_VALUE || (iNow - this.iLastFrameTime) >= this.iFrameTimes[this.iActiveFrame]) {
					this.iLastFrameTime = iNow;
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
