/*
 * Provides an abstract Android View that lays out a grid of squares, caches their bitmaps, draws
 * them in layers, and runs tile animations and touch dragging for game subclasses. defineGrid
 * builds gridDefinition, indexed [row][column]. refreshGridPositions, called from onSizeChanged,
 * scales and centres the squares and collects those with an id into importantSquares, which
 * drawing and most animation steps walk. The load*Image methods map drawable ids to slots in one
 * shared bitmap cache and store the slot indexes on squares, and onDraw reads them back. A
 * setupAnimation* call records timing in the m_animate* fields and starts RefreshHandler, which
 * calls animationUpdate each frame until the animation ends and control passes to the subclass
 * hooks and mActivityHandler.
 */
package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class GridBaseView3 extends View {

	// Access Modes -----------------------------------------------------------------------------
	public static final int MODE_GAMEPLAY = 0;
	/**
	 * animationUpdate runs only in MODE_ANIMATING, or in MODE_GAMEPLAY for a passive animation.
	 * onTouchEvent handles presses only in MODE_GAMEPLAY, so MODE_LOCKED stops both ticks and
	 * input.
	 */
	public static final int MODE_ANIMATING = 1;
	public static final int MODE_LOCKED = 2;

	/**
	 * Type codes stored in m_animationType. animationUpdate branches on them and adds the code to
	 * MESSAGE_ANIMATION_COMPLETE_MOVE to form the completion message, so each type must keep the
	 * same value as its MESSAGE_ANIMATION_COMPLETE_* partner.
	 */
	public static final int ANIMATION_MOVE = 0;
	public static final int ANIMATION_FRAME = 1;
	public static final int ANIMATION_ALPHA = 2;
	public static final int ANIMATION_CUSTOM = 3;
	public static final int ANIMATION_MOVE_DROP = 4;
	public static final int ANIMATION_MOVE_MULTI = 5;
	public static final int ANIMATION_MOVE_MULTI_SHIFT = 6;
	public static final int ANIMATION_SCALE = 7;
	public static final int ANIMATION_MOVE_MULTI_OFFSET = 8;

	/**
	 * Layer selectors passed as frameType. Frame animations load base images for
	 * ANIMATION_FRAME_BASE, highlight images for ANIMATION_FRAME_HIGHLIGHT and floater images for
	 * any other value. Alpha animations change baseAlpha for BASE, extraAlpha for EXTRA and
	 * floaterAlpha otherwise.
	 */
	public static final int ANIMATION_FRAME_BASE = ANIMATION_FRAME;
	public static final int ANIMATION_FRAME_FLOATER = 0;
	public static final int ANIMATION_FRAME_HIGHLIGHT = 2;
	public static final int ANIMATION_FRAME_EXTRA = 3;

	/**
	 * Sent to mActivityHandler when a non-passive animation ends with no follow-up. For example, a
	 * finished ANIMATION_SCALE (7) sends what = 0 + 7, which is MESSAGE_ANIMATION_COMPLETE_SCALE.
	 */
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE = 0;
	public static final int MESSAGE_ANIMATION_COMPLETE_FRAME = 1;
	public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA = 2;
	public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM = 3;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP = 4;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI = 5;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_SHIFT = 6;
	public static final int MESSAGE_ANIMATION_COMPLETE_SCALE = 7;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_OFFSET = 8;
	/**
	 * Used only on mRedrawHandler's own queue and never sent to mActivityHandler. RefreshHandler
	 * acts on no other what value.
	 */
	public static final int MESSAGE_REFRESH = 5;

	public static final int FRAMES_OF_PIECE_ANIM = 15;
	/**
	 * Marks mActivePointerId as tracking no finger. Multi-touch moves are ignored while it holds
	 * this value.
	 */
	public static final int INVALID_POINTER_ID = -1;

	// External data
	protected boolean mHasFocus;
	protected short mDragStartX;
	protected short mDragStartY;
	/**
	 * Holds a floater type when mFloaterTypeBasedMovement is set, and a square id otherwise. -1
	 * means nothing is highlighted. onDraw compares it with each square's floaterTypeID when
	 * deciding which highlights to draw.
	 */
	public short mHighlightedID = -1;
	protected boolean mPieceSelected = false;
	/**
	 * Indexed [row][column] by defineGrid. It holds every square, including those with id -1, and
	 * hit testing and the nearest-square search visit all of them.
	 */
	protected GridSquareBase[][] gridDefinition;
	/**
	 * Holds only squares whose id is not -1 and is rebuilt at the end of each
	 * refreshGridPositions. onDraw and the animation steps visit only these, so a square marked
	 * beingAnimated but missing here never moves or draws.
	 */
	protected GridSquareBase[] importantSquares;
	/**
	 * When set, selecting a piece marks every square with the same floaterTypeID as animated, so
	 * they all drag together.
	 */
	protected boolean mFloaterTypeBasedMovement = false;
	protected boolean mRotate90Degrees;
	protected int mActivePointerId = INVALID_POINTER_ID;

	// Animation
	protected int m_animateMoveStartShiftX;
	/**
	 * The four m_animateMove*Shift fields hold start and end pixel offsets. Move animations add an
	 * eased fraction of the end offset to the start offset. Drop animations fall from the start Y
	 * until they reach the end Y.
	 */
	protected int m_animateMoveStartShiftY;
	protected int m_animateMoveEndShiftX;
	protected int m_animateMoveEndShiftY;
	protected float m_animateRotateStart;
	protected float m_animateRotateEnd;
	protected float m_animateScaleStartX;
	protected float m_animateScaleStartY;
	protected float m_animateScaleEndX;
	protected float m_animateScaleEndY;
	/**
	 * A frame's progress is (now - m_animateTimeStart) / m_animateTimeDuration, capped at 1. Drop
	 * and offset animations end early by setting the duration to 0.
	 */
	protected long m_animateTimeStart;
	protected long m_animateTimeDuration;
	protected int[] m_animateFrameDrawableIDs;
	protected int m_animateFrameType;
	/**
	 * -1 repeats forever, a positive value counts the extra passes left, and 0 stops after one
	 * pass. ANIMATION_MOVE and ANIMATION_MOVE_MULTI never repeat, whatever this holds.
	 */
	protected int m_animateFrameRepeats;
	protected int m_animateAlphaStart;
	protected int m_animateAlphaEnd;
	/**
	 * Negated on each repeat. Alpha animations read -1 as running from the end value back to the
	 * start value, which gives a ping-pong fade.
	 */
	protected int m_animationDirection;
	/**
	 * Set once the elapsed time reaches the end. The completion steps run on the next
	 * animationUpdate call, not the current one.
	 */
	protected boolean m_animateDone;
	protected int m_animationType;
	protected float m_animateMoveDropSpeedScaler;
	/**
	 * Milliseconds between RefreshHandler ticks. Drop and frame animations also use it as the unit
	 * when they count frames.
	 */
	protected long m_animationFrameTime = 20L;
	/**
	 * A passive animation leaves viewAccessMode at MODE_GAMEPLAY, so touches keep working. When it
	 * ends, it calls no subclass move hooks and sends no message.
	 */
	protected boolean m_animationPassive;

	// Threading
	public int viewAccessMode = MODE_GAMEPLAY;

	// Variables for spacial positioning
	protected boolean mViewInitialised = false;
	/**
	 * Last size passed to onSizeChanged. onSizeChanged and onDraw both do nothing while
	 * mViewInitialised is false.
	 */
	protected int mControlWidth = 0;
	protected int mControlHeight = 0;

	// Current touch event
	protected int m_movesMadeThisDrag = 0;
	protected short mCurrentPointerX = 0;
	protected short mCurrentPointerY = 0;
	protected long mCurrentPointerTime = 0L;
	protected float mCurrentPointerPressure = 0.0f;
	/**
	 * Pointer position inside the hit square as a percentage of the square's size.
	 * getSquareFromPointer writes it and resets it to 0 on a miss.
	 */
	protected short m_selectionPctX;
	protected short m_selectionPctY;
	/**
	 * Centre of the nearest square minus the pointer position, written by
	 * getSquareFromPointer_Clostest.
	 */
	protected int m_relativeX_Closest;
	protected int m_relativeY_Closest;
	protected long mPointerDownTime = 0L;
	protected long mPointerUpTime = 0L;

	// Configuration
	protected boolean mDraggingAllowed = true;
	/**
	 * When false, a press on a piece that gameSpecificIsLegalDragTarget rejects drops the
	 * selection at once.
	 */
	protected boolean mKeepSelectionAfterPointerPress = false;
	/**
	 * Returned from onTouchEvent when input is ignored or a press misses every piece.
	 */
	protected boolean mTouchBooleanOnConsume = true;
	/**
	 * When set, a finished passive animation calls refreshBoardState(false).
	 */
	protected boolean mAutoRefreshAfterPassiveAnim = false;
	/**
	 * When set, a finished non-passive animation leaves viewAccessMode and the board refresh to
	 * whoever receives the completion message.
	 */
	protected boolean mTopLevelDealsWithEndAnimation = false;

	// Variables for sizing and positions
	protected int mGridWidth = 0;
	/**
	 * Total pixel size of the laid-out grid, summed from the first row's widths and the first
	 * column's heights. The background and foreground bitmaps are built at this size.
	 */
	protected int mGridHeight = 0;
	
	// Variables for bitmap assets
	protected short mBitmapCount = 0;
	/**
	 * These arrays are sized in field initialisers, which run inside this constructor before a
	 * subclass's own fields are set. getMaxBitmaps must therefore return its value without relying
	 * on subclass state. mDrawableRefArray holds the drawable id each slot was built from and acts
	 * as the cache key.
	 */
	protected Bitmap[] mBitmapArray = new Bitmap[getMaxBitmaps()];
	protected int[] mDrawableRefArray = new int[getMaxBitmaps()];
	protected short[] mSquareTypeRefArray = new short[getMaxBitmaps()];
	/**
	 * Grid-sized layers drawn under and over the squares. Each load method builds its bitmap only
	 * while the field is null.
	 */
	protected Bitmap mBitmapBackground = null;
	protected Bitmap mBitmapBackground2 = null;
	protected Bitmap mBitmapForeground = null;
	/**
	 * Shared by every draw call in onDraw, which sets its alpha before each bitmap.
	 */
	protected final Paint mPaint = new Paint();

	// Callback
	protected Handler mActivityHandler;
	/**
	 * Schedules animation ticks through the standard Handler queue. handlerCleanUp sets it to
	 * null, and every scheduling call checks for null first.
	 */
	protected RefreshHandler mRedrawHandler = new RefreshHandler();

	/**
	 * Turns each MESSAGE_REFRESH into one animationUpdate call. A running animation reschedules
	 * itself through sleep on each tick.
	 */
	public class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MESSAGE_REFRESH) {animationUpdate();}
		}

		/**
		 * Removes any pending refresh before posting, so at most one tick is queued however often
		 * this is called.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(MESSAGE_REFRESH);
			sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
		}
	}

	// Basic layout
	public GridBaseView3(Context context) {super(context);}
	public GridBaseView3(Context context, AttributeSet attrs) {super(context, attrs);	}
	public GridBaseView3(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);}

	// Default methods
	public void InitGridBaseView(Handler theHandler) {mActivityHandler = theHandler;}
	public abstract void refreshBoardState(boolean redrawOnly);
	public abstract void onSizeChangedSpecific(int w, int h);
	public abstract boolean isGameOver();
	public abstract boolean gameSpecificIsLegalDragTarget(int squareID);
	public abstract int gameSpecificDragFunction(short x, short y);
	public abstract int gameSpecificFinishDrag(short x, short y);
	public abstract boolean gameSpecificGetNextAnimation();
	public abstract boolean gameSpecificMakeMove(boolean fastTrack);
	public abstract void postAnimationRefreshBoardState(boolean justAnimationChanged);
	public abstract int getMaxBitmaps();
	public boolean inputNotAllowInEndGame() { return true; }
	public void postRefreshGridPositionsSpecific(int areaSizeX, int areaSizeY) { return; }
	/**
	 * Order matters. Drag and animation state is cleared while the redraw handler still exists,
	 * then the handler's queue is emptied and the handler dropped, then all cached bitmaps are
	 * recycled.
	 */
	public void cleanUpGridBaseView() {clearAllDraggingAndAnimation(); handlerCleanUp(); clearAllBitmaps(); mActivityHandler = null;}
	public void handlerCleanUp() {if(mRedrawHandler != null) { mRedrawHandler.removeCallbacksAndMessages(null); mRedrawHandler = null; }}
	/**
	 * Clears each square's temporary data and invalidates its area. defineGrid must have run
	 * first.
	 */
	public void clearGridSquareTempData() {for(int x=0; x<gridDefinition.length; x++) {for(int y=0; y<gridDefinition[x].length; y++) { GridSquareBase gsb = gridDefinition[x][y]; gsb.clearGridSquare_Temporary(); invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));}}}
	public boolean getRenderHighlightsLast() {return false;}
	public boolean getRenderHighlightsAlways() {return false;}
	public boolean getRenderHighlightsOnAnim() {return false;}
	public boolean getIgnoreSelectedPieceForHighlights() {return false;}
	/**
	 * Highlights show only while the view has focus and is outside touch mode, that is, during key
	 * or trackball navigation.
	 */
	public boolean getRenderHighlights() {if (isInTouchMode() || !mHasFocus) { return(false); } else { return(true); }}

	/**
	 * Rows may differ in length here, but refreshGridPositions reads widths only from row 0 and
	 * heights only from column 0.
	 */
	public void defineGrid(short[][] squareIDs, short[][] estateX, short[][] estateY) {
		gridDefinition = new GridSquareBase[squareIDs.length][];
		for(int y=0; y<squareIDs.length; y++) { gridDefinition[y] = new GridSquareBase[squareIDs[y].length]; }
		for(int y=0; y<squareIDs.length; y++) {for(int x=0; x<squareIDs[y].length; x++) {
			// Passes each new square its id, its column and row, and its estate values, which
			// refreshGridPositions later turns into pixel sizes.
			gridDefinition[y][x] = new GridSquareBase(squareIDs[y][x], (short)x, (short)y, estateX[y][x], estateY[y][x]);
		}}
	}

	/**
	 * Clears the current selection first, so a press that misses every floater leaves nothing
	 * selected. Returns false during game over or when no floater was hit.
	 */
	public boolean selectPieceFromPointer(short viewX, short viewY) {
		if(isGameOver()) {return false;}
		mHighlightedID = -1; mPieceSelected = false; GridSquareBase gsb = getSquareFromPointer(viewX, viewY);
		if(gsb != null && gsb.floaterTypeID != -1) {
			// With type-based movement, every square sharing the floater type is marked animated.
			// Otherwise only the touched square is marked.
			if(mFloaterTypeBasedMovement) { mHighlightedID = gsb.floaterTypeID; setBeingAnimated_FloatType(mHighlightedID); } 
			else 						  { mHighlightedID = gsb.id; setBeingAnimated_SquareID(mHighlightedID); }
			// Resets the drag counters and invalidates the selected floaters at zero shift, so the
			// selection is redrawn at once.
			m_movesMadeThisDrag = 0; mPieceSelected = true; mDragStartX = viewX; mDragStartY = viewY; setDragShift(0,0,0.0f,false); return(true);
		}		
		return(false);
	}

	/**
	 * Linear search by squared distance from the pointer to each square's centre; on a tie the
	 * first square found is kept. Example: a centre at (240,240) and a pointer at (200,270) give
	 * relative (40,-30) and a d2 of 2500. If no distance beats the starting 99999999, the first
	 * square is returned with relative values of 0.
	 */
	public GridSquareBase getSquareFromPointer_Clostest (short pointerX, short pointerY) {
		GridSquareBase closestGSB = gridDefinition[0][0]; m_relativeX_Closest = 0; m_relativeY_Closest = 0; long bestD2 = 99999999L;
		for(int x=0; x<gridDefinition.length; x++) {for(int y=0; y<gridDefinition[x].length; y++) {
			GridSquareBase gsb = gridDefinition[x][y]; 
			int relativeX = (gsb.posX + (gsb.sizeX / 2)) - pointerX; int relativeY = (gsb.posY + (gsb.sizeY / 2)) - pointerY;
			long d2 = (relativeX*relativeX) + (relativeY*relativeY); 
			if (d2 < bestD2) { m_relativeX_Closest = relativeX; m_relativeY_Closest = relativeY; bestD2 = d2; closestGSB = gridDefinition[x][y]; }
		}}	return(closestGSB);
	}

	/**
	 * Returns the first square whose half-open rectangle contains the point, so a shared edge
	 * belongs to the right or lower square. Returns null when no square does.
	 */
	public GridSquareBase getSquareFromPointer(short pointerX, short pointerY) {
		m_selectionPctX = 0; m_selectionPctY = 0; 
		for(int x=0; x<gridDefinition.length; x++) {for(int y=0; y<gridDefinition[x].length; y++) {
			if (pointerX >= gridDefinition[x][y].posX && pointerX < gridDefinition[x][y].posX+gridDefinition[x][y].sizeX
			 && pointerY >= gridDefinition[x][y].posY && pointerY < gridDefinition[x][y].posY+gridDefinition[x][y].sizeY) {
				int relativeX = (pointerX-gridDefinition[x][y].posX); int relativeY = (pointerY-gridDefinition[x][y].posY); 
				// Example: posX 100, sizeX 160 and pointerX 140 give relativeX 40, and 40*100/160
				// = 25 percent.
				m_selectionPctX = (short)(relativeX * 100 / gridDefinition[x][y].sizeX); m_selectionPctY = (short)(relativeY * 100 / gridDefinition[x][y].sizeY); 
				return(gridDefinition[x][y]);
			}
		}}	return(null);
	}

	/**
	 * Each setter copies a full [row][column] table onto the existing squares. The table must
	 * match gridDefinition's shape, or an index exception is thrown.
	 */
	public void setGridIDs(short[][] IDs) { for(int x=0; x<gridDefinition.length; x++) {for(int y=0; y<gridDefinition[x].length; y++) { gridDefinition[x][y].id = IDs[x][y]; }}}
	public void setGridBackImages(short[][] gridIDs) { for(int x=0; x<gridDefinition.length; x++) {for(int y=0; y<gridDefinition[x].length; y++) { gridDefinition[x][y].baseImageID = gridIDs[x][y]; }}}
	public void setGridFloatImages(short[][] gridIDs) { for(int x=0; x<gridDefinition.length; x++) {for(int y=0; y<gridDefinition[x].length; y++) { gridDefinition[x][y].floaterImageID = gridIDs[x][y]; }}}
	public void setGridEstateX(short[][] estateX) { for(int x=0; x<gridDefinition.length; x++) {for(int y=0; y<gridDefinition[x].length; y++) { gridDefinition[x][y].estateX = estateX[x][y]; }}}
	public void setGridEstateY(short[][] estateY) { for(int x=0; x<gridDefinition.length; x++) {for(int y=0; y<gridDefinition[x].length; y++) { gridDefinition[x][y].estateY = estateY[x][y]; }}}

	// -----------------------------------------------------------------------------------------
	public void refreshGridPositions(int viewSizeX, int viewSizeY) {

		// Skips layout for zero or negative sizes, which leaves the earlier positions and bitmaps
		// untouched.
		if(viewSizeX <= 0 || viewSizeY <= 0) {return;}
		int maxSizeX; int maxSizeY;
		// When rotated, the grid is laid out against swapped view axes.
		if(mRotate90Degrees) {maxSizeX = viewSizeY; maxSizeY = viewSizeX;} else {maxSizeX = viewSizeX; maxSizeY = viewSizeY;}
		// Cached bitmaps were drawn at the old square sizes, so all are dropped. Images must be
		// reloaded after each layout.
		clearAllBitmaps();

		// Calculate the ideal sizes of gird squares
		// Basic sizes from total x size and total y size
		float xSpacing; float ySpacing; int baseAreaX = 0; int baseAreaY = 0;
		for(int y=0; y<gridDefinition.length; y++) {baseAreaY += gridDefinition[y][0].estateY;}
		for(short x=0; x<gridDefinition[0].length; x++) {baseAreaX += gridDefinition[0][x].estateX;}
		// Pixels per estate unit on each axis. The smaller of the two is used for both, so the
		// grid fits and squares keep their proportions. Example: a 480x800 view with 3 columns and
		// 4 rows of estate 1 gives 160 and 200, so 160 is used and each square is 160x160.
		xSpacing = (float)maxSizeX / (float)baseAreaX;
		ySpacing = (float)maxSizeY / (float)baseAreaY;

		// Adjust spacing so the squares fix within the canvas area
		if(ySpacing < xSpacing) {xSpacing = ySpacing;} 
		else {ySpacing = xSpacing;}

		// Apply spacings to the horizontal and vertical grids
		for(int y=0; y<gridDefinition.length; y++) {for(short x=0; x<gridDefinition[y].length; x++) {
			gridDefinition[y][x].sizeX = (short)(gridDefinition[y][x].estateX*xSpacing); gridDefinition[y][x].sizeY = (short)(gridDefinition[y][x].estateY*ySpacing);
			gridDefinition[y][x].extraSizeX = gridDefinition[y][x].sizeX; gridDefinition[y][x].extraSizeY = gridDefinition[y][x].sizeY;
			gridDefinition[y][x].customSizeX = gridDefinition[y][x].sizeX; gridDefinition[y][x].customSizeY = gridDefinition[y][x].sizeY;
		}}

		// Sum totals - but with (new) grid sq sizes
		mGridHeight = 0; mGridWidth = 0;
		// Continuing the example, the width is 3*160 = 480 and the height is 4*160 = 640.
		for(int y=0; y<gridDefinition.length; y++) { mGridHeight += gridDefinition[y][0].sizeY; }
		for(short x=0; x<gridDefinition[0].length; x++) { mGridWidth += gridDefinition[0][x].sizeX; }

		// Centre grid squares
		int halfAreaX = maxSizeX / 2; int halfGridX = mGridWidth / 2; int blankSizeX = halfAreaX - halfGridX;
		// Offsets that centre the grid. In the example, the horizontal offset is 480/2 - 480/2 = 0
		// and the vertical offset is 800/2 - 640/2 = 80.
		int halfAreaY = maxSizeY / 2; int halfGridY = mGridHeight/ 2; int blankSizeY = halfAreaY - halfGridY;

		// Add up the true positions (center the squares)
		if(mRotate90Degrees) {
			// Rotated layout: rows run right to left from the right edge and columns run bottom to
			// top. The last square therefore sits top-left, which is where onDraw places the
			// background and foreground bitmaps.
			short startY = (short)blankSizeY;
			for(int y=0; y<gridDefinition.length; y++) {short startX = 0; for(short x=0; x<gridDefinition[y].length; x++) {
				gridDefinition[y][x].posX = (short)(maxSizeY-startY - gridDefinition[y][x].sizeY); 
				gridDefinition[y][x].posY = (short)((maxSizeX-blankSizeX)- startX - gridDefinition[y][x].sizeX);
				startX += gridDefinition[y][x].sizeX;
			} startY += gridDefinition[y][0].sizeY;}
		} else {
			short startY = (short)blankSizeY;
			// Unrotated layout places squares left to right and top to bottom from the centring
			// offset. Each row advances by its first square's height.
			for(int y=0; y<gridDefinition.length; y++) {short startX = (short)blankSizeX; for(short x=0; x<gridDefinition[y].length; x++) {
				gridDefinition[y][x].posX = startX; gridDefinition[y][x].posY = startY; startX += gridDefinition[y][x].sizeX;
			} startY += gridDefinition[y][0].sizeY;}
		}

		// Let subclasses adjust the positions
		postRefreshGridPositionsSpecific(maxSizeX, maxSizeY);

		// Finally set the important squares (those with an id)
		int count = 0; for(int y=0; y<gridDefinition.length; y++) {for(short x=0; x<gridDefinition[y].length; x++) {if(gridDefinition[y][x].id != -1) {count++;}}}
		// Two passes: first count the squares whose id is not -1, then fill importantSquares in
		// row order. Ids set after this call do not change membership until the next layout.
		importantSquares = new GridSquareBase[count]; count = 0; for(int y=0; y<gridDefinition.length; y++) {for(short x=0; x<gridDefinition[y].length; x++) {if(gridDefinition[y][x].id != -1) {importantSquares[count] = gridDefinition[y][x]; count++;}}}
	}

	// -----------------------------------------------------------------------------------------
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Size changes that arrive before mViewInitialised is set are ignored entirely, including
        // the stored size.
        if(mViewInitialised) {
	    	mControlWidth = width; mControlHeight = height; mRotate90Degrees = false; 
	    	setFocusable(true);
	    	// Subclass sizing runs first, then layout, which also empties the bitmap cache, then
	    	// refreshBoardState(false) over the new positions.
	    	onSizeChangedSpecific(width, height); refreshGridPositions(width, height);
	    	refreshBoardState(false);
        }
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Recorded for getRenderHighlights. The full invalidate redraws the view so highlights
		// appear or disappear.
		mHasFocus = gainFocus;
		invalidate();
	}

	/**
	 * Cancels any pending tick, drops the selection and returns every floater to its square with
	 * no rotation. Squares that were moved or animated are flagged needsRendering so the next draw
	 * repaints them.
	 */
	public void clearAllDraggingAndAnimation() {
		if(mRedrawHandler != null) { mRedrawHandler.removeCallbacksAndMessages(null); }
		m_movesMadeThisDrag = 0; mPieceSelected = false;
		for(int x=0; x<gridDefinition.length; x++) {for(int y=0; y<gridDefinition[x].length; y++) {
			if(gridDefinition[x][y].beingAnimated || gridDefinition[x][y].floaterShiftX != 0 || gridDefinition[x][y].floaterShiftY != 0) {gridDefinition[x][y].needsRendering = true;}
			gridDefinition[x][y].beingAnimated = false; gridDefinition[x][y].floaterShiftX = 0; gridDefinition[x][y].floaterShiftY = 0; gridDefinition[x][y].floaterRotation = 0; 
		}} invalidate();
	}

	/**
	 * Both lookups return the first matching important square, or null. They need
	 * refreshGridPositions to have built importantSquares.
	 */
	public GridSquareBase getSquareOfFloaterID(short floaterID) {for(int i=0; i<importantSquares.length; i++) {if(importantSquares[i].floaterTypeID == floaterID) {return(importantSquares[i]);}} return(null);}
	public GridSquareBase getSquareOfSquareID(short squareID) {for(int i=0; i<importantSquares.length; i++) {if(importantSquares[i].id == squareID) {return(importantSquares[i]);}} return(null);}
	/**
	 * Searches every square, not only the important ones, so it also finds ids set after layout.
	 * Passing -1 matches the first square that has no id.
	 */
	public GridSquareBase getSquare(int squareID) {for(int x=0; x<gridDefinition.length; x++) {for(int y=0; y<gridDefinition[x].length; y++) {if(gridDefinition[x][y].id == squareID) {return(gridDefinition[x][y]);}}} return(null);}
	/**
	 * Takes column then row, checks both bounds, and returns null outside the grid.
	 */
	public GridSquareBase getSquareFromGridPos(int x, int y) {if(y<gridDefinition.length && y>=0 && x<gridDefinition[y].length && x>=0) { return(gridDefinition[y][x]); } else { return(null); }}
	public void setViewAccessMode(int newMode) {viewAccessMode = newMode;}

	/**
	 * Flips the selection only while something is highlighted, and returns the resulting state.
	 */
	public boolean toggleSelectPiece() {
		if(mHighlightedID >= 0) { mPieceSelected = !mPieceSelected; }
		return(mPieceSelected);
	}

	/**
	 * Moves all beingAnimated squares together, from the start offset to the start plus the end
	 * offset, while rotating from beginAngle to endAngle. The first tick comes one frame time
	 * after this call.
	 */
	public void setupAnimation(int startX, int startY, int endX, int endY, float beginAngle, float endAngle, int frameCount, int frameTime) {
		viewAccessMode = MODE_ANIMATING; m_animationPassive = false; m_animationType = ANIMATION_MOVE; m_animationFrameTime = frameTime; m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = startX; m_animateMoveStartShiftY = startY;
		m_animateMoveEndShiftX = endX; m_animateMoveEndShiftY = endY;
		m_animateRotateStart = beginAngle; m_animateRotateEnd = endAngle;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		// Example: 15 frames of 20 ms give a 300 ms animation.
		m_animateTimeDuration = frameCount * frameTime;
		if(mRedrawHandler != null) {mRedrawHandler.sleep(m_animationFrameTime);}
	}

	public void setupAnimation_Drop(int startX, int startY, int endX, int endY, float speedFactor, int frameTime) {
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_DROP;
		m_animationFrameTime = frameTime;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = startX; 
		m_animateMoveStartShiftY = startY;
		m_animateMoveEndShiftX = endX; 
		m_animateMoveEndShiftY = endY;
		m_animateRotateStart = 0.0f; 
		m_animateRotateEnd = 0.0f;
		m_animateMoveDropSpeedScaler = speedFactor;		
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		// A drop ends when every square has landed, so this duration is only a ceiling: 10000
		// frames, which is 200 seconds at 20 ms frames.
		m_animateTimeDuration = frameTime * 10000;
		if(mRedrawHandler != null) {mRedrawHandler.sleep(m_animationFrameTime);}
	}

	/**
	 * Drops one square toward another. The end offset is the difference in their positions, e.g.
	 * from y 80 to y 560 gives an end Y offset of 480.
	 */
	public void setupAnimation_Drop_Auto(int squareID_Start, int squareID_End, float speedFactor, int frameTime) {
		setBeingAnimated_SquareID(squareID_Start); GridSquareBase gsb1 = getSquare(squareID_Start); GridSquareBase gsb2 = getSquare(squareID_End);
		if(gsb1 == null || gsb2 == null) { return; }
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_DROP;
		m_animationFrameTime = frameTime;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = 0; 
		m_animateMoveStartShiftY = 0;
		m_animateMoveEndShiftX = gsb2.posX - gsb1.posX; 
		m_animateMoveEndShiftY = gsb2.posY - gsb1.posY;
		m_animateRotateStart = 0.0f; 
		m_animateRotateEnd = 0.0f;
		m_animateMoveDropSpeedScaler = speedFactor;		
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = frameTime * 10000;
		if(mRedrawHandler != null) {mRedrawHandler.sleep(m_animationFrameTime);}
	}

	/**
	 * Moves one square onto another square's position with eased motion. It sets the starting
	 * rotation immediately, so the very first frame is already turned.
	 */
	public void setupAnimation_Auto(int squareID_Start, int squareID_End, float beginAngle, float endAngle, int frameCount, int frameTime) {
		setBeingAnimated_SquareID(squareID_Start); 
		GridSquareBase gsb1 = getSquare(squareID_Start);
		GridSquareBase gsb2 = getSquare(squareID_End);
		if(gsb1 == null || gsb2 == null) { return; }
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE;
		m_animationFrameTime = frameTime;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = 0; 
		m_animateMoveStartShiftY = 0;
		m_animateMoveEndShiftX = gsb2.posX - gsb1.posX; 
		m_animateMoveEndShiftY = gsb2.posY - gsb1.posY;
		m_animateRotateStart = beginAngle; 
		m_animateRotateEnd = endAngle;
		gsb1.floaterRotation = m_animateRotateStart;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = frameCount * frameTime;
		if(mRedrawHandler != null) {mRedrawHandler.sleep(m_animationFrameTime);}
	}

	/**
	 * Per-square targets come from animShiftX and animShiftY, which the setBeingAnimated_FromTo*
	 * methods set beforehand. This call only sets mode and timing.
	 */
	public void setupAnimation_Multi(int frameCount, int frameTime) {
		viewAccessMode = MODE_ANIMATING; m_animationPassive = false; m_animationType = ANIMATION_MOVE_MULTI; m_animationFrameTime = frameTime; m_animateFrameRepeats = 0;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = frameCount * frameTime;
		if(mRedrawHandler != null) {mRedrawHandler.sleep(m_animationFrameTime);}
	}

	/**
	 * Like setupAnimation_Multi, but each square's shift is animStart plus the eased shift, which
	 * the FromTo_Reverse setter is built around.
	 */
	public void setupAnimation_Multi_Shift(int frameCount, int frameTime) {
		viewAccessMode = MODE_ANIMATING; m_animationPassive = false; m_animationType = ANIMATION_MOVE_MULTI_SHIFT; m_animationFrameTime = frameTime; m_animateFrameRepeats = 0;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = frameCount * frameTime;
		if(mRedrawHandler != null) {mRedrawHandler.sleep(m_animationFrameTime);}
	}

	/**
	 * Each square starts after its frameAnimOffset, given in hundredths of the animation length.
	 * The animation keeps running until the last square arrives.
	 */
	public void setupAnimation_Multi_Offset(int frameCount, int frameTime) {
		viewAccessMode = MODE_ANIMATING; m_animationPassive = false; m_animationType = ANIMATION_MOVE_MULTI_OFFSET; m_animationFrameTime = frameTime; m_animateFrameRepeats = 0;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = frameCount * frameTime;
		if(mRedrawHandler != null) {mRedrawHandler.sleep(m_animationFrameTime);}
	}

	/**
	 * Passive mode keeps input enabled. The first step runs at once instead of waiting one frame
	 * time.
	 */
	public void setupAnimation_Scale(float scaleStartX, float scaleStartY, float scaleEndX, float scaleEndY, int frameCount, int frameTime, boolean passive) {
		m_animationPassive = passive;
		if(m_animationPassive) { viewAccessMode = MODE_GAMEPLAY; } else { viewAccessMode = MODE_ANIMATING; } 
		m_animationType = ANIMATION_SCALE; m_animationFrameTime = frameTime; m_animateFrameRepeats = 0; m_animationDirection = 1;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = frameCount * frameTime;
		m_animateScaleStartX = scaleStartX; m_animateScaleStartY = scaleStartY;
		m_animateScaleEndX = scaleEndX; m_animateScaleEndY = scaleEndY;
		animationUpdate();
	}

	public void setupAnimation_Frame(int[] drawableIDs, int frameOffset0, int frameType, int repeatsMinusOne, int frameTime, boolean passive) {
		m_animationPassive = passive;
		if(m_animationPassive) { viewAccessMode = MODE_GAMEPLAY; } else { viewAccessMode = MODE_ANIMATING; } 
		m_animationType = ANIMATION_FRAME; m_animateFrameType = frameType; m_animationFrameTime = frameTime; m_animateFrameRepeats = repeatsMinusOne;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		// The length covers frames 0 to the last, plus the offset. Example: 5 drawables, offset 0
		// and 40 ms frames give 160 ms, so the last frame shows just as the animation ends.
		m_animateTimeDuration = (drawableIDs.length-1+frameOffset0) * frameTime;
		m_animateFrameDrawableIDs = drawableIDs;
		animationUpdate();
	}

	public void setupAnimation_Alpha(int startAlpha, int endAlpha, int frameType, int frameCount, int repeatsMinusOne, int frameTime, boolean passive) {
		m_animationPassive = passive;
		if(m_animationPassive) { viewAccessMode = MODE_GAMEPLAY; } else { viewAccessMode = MODE_ANIMATING; } 
		m_animationType = ANIMATION_ALPHA; m_animateFrameType = frameType; m_animationFrameTime = frameTime; m_animateFrameRepeats = repeatsMinusOne; m_animationDirection = 1;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = frameCount * frameTime;
		m_animateAlphaStart = startAlpha; m_animateAlphaEnd = endAlpha;
		animationUpdate();
	}

	/**
	 * One animation tick. It works out progress, restarts repeating animations, then either
	 * finishes a completed animation or advances the active type and schedules the next tick.
	 */
	public void animationUpdate() {
		// Returns unless the view is animating, or is in gameplay with a passive animation.
		// MODE_LOCKED, or a stray tick after a non-passive finish, therefore does nothing.
		if(viewAccessMode != MODE_ANIMATING && (viewAccessMode != MODE_GAMEPLAY || !m_animationPassive)) {return;}
		// Example: 120 ms into a 300 ms animation gives t = 0.4. rawT stays unclamped for the
		// offset type, which needs values above 1.
		long elapsedTime = SystemClock.uptimeMillis(); float rawT = (float)(elapsedTime - m_animateTimeStart) / (float)m_animateTimeDuration; float t = rawT; if(t > 1.0f) {t = 1.0f;}
		
		// Restart looping animations once their time has run out
		long endTime = m_animateTimeStart + m_animateTimeDuration;
		if(elapsedTime >= endTime) {
			// Example: repeats of 2 run three passes, and -1 never stops. Each restart flips
			// m_animationDirection and restarts the clock.
			if(m_animationType != ANIMATION_MOVE && m_animationType != ANIMATION_MOVE_MULTI) {
				boolean loop = false; if(m_animateFrameRepeats == -1) {loop = true;}
				if(m_animateFrameRepeats > 0) {m_animateFrameRepeats--; loop = true;}
				if(loop) { m_animateDone = false; m_animateTimeStart = elapsedTime; m_animationDirection = -m_animationDirection; elapsedTime = SystemClock.uptimeMillis(); t = (float)(elapsedTime - m_animateTimeStart) / (float)m_animateTimeDuration; if(t > 1.0f) {t = 1.0f;} }
			}
		}

		// Finish the animation, or step it on by one frame
		if(m_animateDone) {
			// Non-passive completion applies the move, then asks the subclass for a follow-up.
			// Only when there is none does it send the completion message and, unless the top
			// level owns the ending, return to gameplay. No tick is scheduled in this branch, so
			// the loop continues only if a setup method runs again.
			if(!m_animationPassive) {
				gameSpecificMakeMove(false);
				if(!gameSpecificGetNextAnimation()) {
					// The message code is MESSAGE_ANIMATION_COMPLETE_MOVE plus the type, e.g. 0 +
					// 4 for a drop.
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE + m_animationType));
					if(!mTopLevelDealsWithEndAnimation) {viewAccessMode = MODE_GAMEPLAY; postAnimationRefreshBoardState(false);}
				}
			}	else {
				// A passive animation simply hands control back to gameplay, with an optional full
				// refresh.
				viewAccessMode = MODE_GAMEPLAY;	if(mAutoRefreshAfterPassiveAnim) {refreshBoardState(false);} 
			}
		}	else {
			if(m_animationType == ANIMATION_MOVE) {
				double t_newT = t;
				// Ease-in-out curve: (sin(pi*t - pi/2) + 1) / 2 maps 0 to 0, 0.25 to about 0.146,
				// 0.5 to 0.5 and 1 to 1.
				t_newT = (Math.sin((Math.PI*t_newT)-(Math.PI*0.5d))+1) / 2;
				int nextX = (int) (t_newT * m_animateMoveEndShiftX); int nextY = (int) (t_newT * m_animateMoveEndShiftY); int rotation = (int) ((m_animateRotateEnd - m_animateRotateStart) * t_newT);
				boolean rotationNeedsUpdating = (m_animateRotateEnd - m_animateRotateStart) != 0.0f;
				// Caps each offset at the end offset's size, so the piece never moves past its
				// target.
				if(Math.abs(nextX) > Math.abs(m_animateMoveEndShiftX)) {nextX = m_animateMoveEndShiftX;} if(Math.abs(nextY) > Math.abs(m_animateMoveEndShiftY)) {nextY = m_animateMoveEndShiftY;}
				// Rotation uses the same eased fraction. A rotating piece passes true, so
				// setDragShift widens the dirty area to cover the turned corners.
				setDragShift(m_animateMoveStartShiftX+nextX, m_animateMoveStartShiftY+nextY, m_animateRotateStart+rotation, rotationNeedsUpdating);
			}		else if(m_animationType == ANIMATION_MOVE_MULTI) {
				double t_newT = t;
				t_newT = (Math.sin((Math.PI*t_newT)-(Math.PI*0.5d))+1) / 2;
				for(int x=0; x<importantSquares.length; x++) {
					if(importantSquares[x].beingAnimated) {
						// Each animated square follows its own animShift with the shared eased
						// fraction, capped at its target.
						int nextX = (int) ((float)importantSquares[x].animShiftX*t_newT); int nextY = (int) ((float)importantSquares[x].animShiftY*t_newT);
						if(Math.abs(nextX) > Math.abs(importantSquares[x].animShiftX)) {nextX = importantSquares[x].animShiftX;} if(Math.abs(nextY) > Math.abs(importantSquares[x].animShiftY)) {nextY = importantSquares[x].animShiftY;}
						setDragShift_Single(importantSquares[x],nextX,nextY,true);
					}
				}
			}	else if(m_animationType == ANIMATION_MOVE_MULTI_SHIFT) {
				double t_newT = t;
				t_newT = (Math.sin((Math.PI*t_newT)-(Math.PI*0.5d))+1) / 2;
				for(int x=0; x<importantSquares.length; x++) {
					if(importantSquares[x].beingAnimated) {
						int nextX = (int) ((float)importantSquares[x].animShiftX*t_newT); int nextY = (int) ((float)importantSquares[x].animShiftY*t_newT);
						if(Math.abs(nextX) > Math.abs(importantSquares[x].animShiftX)) {nextX = importantSquares[x].animShiftX;}
						if(Math.abs(nextY) > Math.abs(importantSquares[x].animShiftY)) {nextY = importantSquares[x].animShiftY;}
						// Adds animStart, so a square set up by setBeingAnimated_FromTo_Reverse
						// begins away from its slot and slides back to zero shift.
						setDragShift_Single(importantSquares[x],importantSquares[x].animStartX+nextX,importantSquares[x].animStartY+nextY,true);
					}
				}
			}
			else if(m_animationType == ANIMATION_MOVE_DROP) {
				boolean allLanded = true;
				for(int x=0; x<importantSquares.length; x++) {
					if(importantSquares[x].beingAnimated) {
						// The drop distance grows with the square of the frames passed since this square's offset
						int dropTime = (int)((elapsedTime - m_animateTimeStart) / m_animationFrameTime) - importantSquares[x].frameAnimOffset;
						if(dropTime < 0) { dropTime = 0; }
						float dropSpeed = (float)dropTime * m_animateMoveDropSpeedScaler;
						int yDrop = (int)(dropSpeed * dropSpeed);
						// Once the drop reaches the end offset, the square is snapped there. Any
						// square still falling keeps the animation running.
						if(m_animateMoveStartShiftY + (float)yDrop >= m_animateMoveEndShiftY) {
							setDragShift_Single(importantSquares[x],m_animateMoveStartShiftX,m_animateMoveEndShiftY,true);						
						}	else {
							setDragShift_Single(importantSquares[x],m_animateMoveStartShiftX,m_animateMoveStartShiftY + yDrop,false);
							allLanded = false;
						}
					}
				}
				// A zero duration makes the end check below pass on this tick.
				if(allLanded) {m_animateTimeDuration = 0;}
			}		else if(m_animationType == ANIMATION_MOVE_MULTI_OFFSET) {
				boolean allDone = true; for(int x=0; x<importantSquares.length; x++) {
					if(importantSquares[x].beingAnimated) {
						// Example: an offset of 50 starts the square at rawT 0.5 and finishes it
						// at rawT 1.5.
						float frameANimOffsetZeroOne = (float)importantSquares[x].frameAnimOffset / 100.0f;
						float localFrame = rawT - frameANimOffsetZeroOne; if(localFrame < 0) {localFrame = 0;} else if(localFrame > 1.0f) {localFrame=1.0f;}
					  // While any square is short of its end, elapsedTime is later set to zero, so
					  // the end check cannot pass even after the base duration.
					  if(localFrame < 1.0f) {allDone = false;}
					  double t_newT = localFrame;
					  t_newT = (Math.sin((Math.PI*t_newT)-(Math.PI*0.5d))+1) / 2;
					  int nextX = (int) ((float)importantSquares[x].animShiftX*t_newT); int nextY = (int) ((float)importantSquares[x].animShiftY*t_newT);
					  if(Math.abs(nextX) > Math.abs(importantSquares[x].animShiftX)) {nextX = importantSquares[x].animShiftX;} if(Math.abs(nextY) > Math.abs(importantSquares[x].animShiftY)) {nextY = importantSquares[x].animShiftY;}
					  setDragShift_Single(importantSquares[x],nextX,nextY,true);
					}
				}
				// Keep running until every offset square has arrived
				if(allDone) {m_animateTimeDuration = 0;} else {elapsedTime = 0;}
			}
			else if(m_animationType == ANIMATION_FRAME) {
				for(int x=0; x<importantSquares.length; x++) {
					if(importantSquares[x].beingAnimated) {	
						// Frame index is the frames elapsed plus the square's offset, so a
						// negative offset delays the square. Indexes outside the array load
						// nothing.
						int frame = (int)((elapsedTime - m_animateTimeStart) / m_animationFrameTime) + importantSquares[x].frameAnimOffset;
						if(frame >= 0 && frame < m_animateFrameDrawableIDs.length) {
							if(m_animateFrameType == ANIMATION_FRAME_BASE) { loadBaseImage(importantSquares[x].id, m_animateFrameDrawableIDs[frame], Bitmap.Config.ARGB_8888); }
								else if(m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT) { loadHighlightImage(importantSquares[x].id, m_animateFrameDrawableIDs[frame]); 
								} else { loadFloaterImage(importantSquares[x].id, m_animateFrameDrawableIDs[frame], importantSquares[x].floaterTypeID, Bitmap.Config.ARGB_8888); }
						}
					}
				}
			}
			else if(m_animationType == ANIMATION_ALPHA) {
				// Reverse passes mirror the amount. Example: 0 to 255 at t 0.25 gives 63 on the
				// forward pass and 192 on the way back.
				int newAlpha = (int)(t * (float)(m_animateAlphaEnd-m_animateAlphaStart)); if(m_animationDirection == -1) {newAlpha = (m_animateAlphaEnd-m_animateAlphaStart)-newAlpha;}
				for(int x=0; x<importantSquares.length; x++) { 
					if(importantSquares[x].beingAnimated) {	
						if(m_animateFrameType == ANIMATION_FRAME_BASE) { importantSquares[x].baseAlpha = (short)(m_animateAlphaStart+newAlpha); }
						else if(m_animateFrameType == ANIMATION_FRAME_EXTRA) { importantSquares[x].extraAlpha = (short)(m_animateAlphaStart+newAlpha); }
						else { importantSquares[x].floaterAlpha = (short)(m_animateAlphaStart+newAlpha); }
						// Each changed square invalidates only its own area.
						invalidate(importantSquares[x].posX, importantSquares[x].posY, importantSquares[x].posX+importantSquares[x].sizeX, importantSquares[x].posY+importantSquares[x].sizeY);
					}
				}
			}
			else if(m_animationType == ANIMATION_SCALE) {
				// Linear, not eased: scaling from 1.0 to 2.0 at t 0.5 gives 1.5.
				float scaleX = m_animateScaleStartX + (m_animateScaleEndX - m_animateScaleStartX) * t;
				float scaleY = m_animateScaleStartY + (m_animateScaleEndY - m_animateScaleStartY) * t;
				for(int x=0; x<importantSquares.length; x++) { 
					if(importantSquares[x].beingAnimated) {	
						importantSquares[x].scaleX = scaleX;
						importantSquares[x].scaleY = scaleY;
						invalidate(importantSquares[x].posX, importantSquares[x].posY, importantSquares[x].posX+importantSquares[x].sizeX, importantSquares[x].posY+importantSquares[x].sizeY);
					}
				}
			}
			// Schedules the next tick only while the animation is not done. The completion branch
			// schedules none.
			if(mRedrawHandler != null) { mRedrawHandler.sleep(m_animationFrameTime); }	
		}
		
		// Check if this animation is finished yet
		if(elapsedTime >= m_animateTimeStart + m_animateTimeDuration) { m_animateDone = true; }
	}

	/**
	 * For drop and frame animations the offset counts frames; for the offset animation it counts
	 * hundredths of the length.
	 */
	public void setFrameAnimOffset_SquareID(int squareID, int frameOffset) { 
		GridSquareBase gsb = getSquare(squareID); if(gsb != null) { gsb.frameAnimOffset = (short)frameOffset; } 
	}

	public void setBeingAnimated_SquareID(int squareID) { 
		GridSquareBase gsb = getSquare(squareID); if(gsb != null) { gsb.beingAnimated = true; } 
	}

	/**
	 * Clears every other square's flag, unlike setBeingAnimated_SquareID, which adds to the
	 * existing marks.
	 */
	public void setBeingAnimated_FloatType(short floatType) {
		for(int x=0; x<gridDefinition.length; x++) {for(int y=0; y<gridDefinition[x].length; y++) {
			gridDefinition[x][y].beingAnimated = false;
			if(gridDefinition[x][y].floaterTypeID == floatType) { gridDefinition[x][y].beingAnimated = true; }
		}}
	}
	/**
	 * The shift is the position difference, e.g. from x 0 to x 160 gives animShiftX 160.
	 */
	public void setBeingAnimated_FromTo (int squareID_Start, int squareID_End) {
		GridSquareBase gsb1 = getSquare(squareID_Start); GridSquareBase gsb2 = getSquare(squareID_End);
		if(gsb1 != null && gsb2 != null) {
			gsb1.beingAnimated = true; gsb1.animStartX = gsb1.posX; gsb1.animStartY = gsb1.posY; 
			gsb1.animShiftX = (short)(gsb2.posX - gsb1.animStartX); gsb1.animShiftY = (short)(gsb2.posY - gsb1.animStartY);
		}
	}
	public void setBeingAnimated_FromToXY (int squareID_Start, int x, int y) {
		GridSquareBase gsb1 = getSquare(squareID_Start);
		if(gsb1 != null) {
			gsb1.beingAnimated = true; gsb1.animStartX = gsb1.posX; gsb1.animStartY = gsb1.posY; 
			gsb1.animShiftX = (short)(x - gsb1.animStartX); gsb1.animShiftY = (short)(y - gsb1.animStartY);
		}
	}
	/**
	 * Animates the destination square: it starts at the source's offset and shifts back to its own
	 * slot. Example: source x 0 and destination x 160 give animStartX -160 and animShiftX 160.
	 */
	public void setBeingAnimated_FromTo_Reverse (int squareID_Start, int squareID_End) {
		GridSquareBase gsb1 = getSquare(squareID_Start); GridSquareBase gsb2 = getSquare(squareID_End);
		if(gsb1 != null && gsb2 != null) {
			gsb2.beingAnimated = true; gsb2.animStartX = (short)(gsb1.posX - gsb2.posX); gsb2.animStartY = (short)(gsb1.posY - gsb2.posY); 
			gsb2.animShiftX = (short)(-gsb2.animStartX); gsb2.animShiftY = (short)(-gsb2.animStartY);
		}
	}
	/**
	 * Moves the square's stored position to (x, y) and sets a shift back to its old position. The
	 * new position stays until layout runs again.
	 */
	public void setBeingAnimated_FromToXY_Reverse (int squareID_Start, int x, int y) {
		GridSquareBase gsb1 = getSquare(squareID_Start);
		if(gsb1 != null) {
			gsb1.beingAnimated = true; gsb1.animStartX = (short)x; gsb1.animStartY = (short)y; 
			gsb1.animShiftX = (short)(gsb1.posX - x); gsb1.animShiftY = (short)(gsb1.posY - y);
			gsb1.posX = gsb1.animStartX; gsb1.posY = gsb1.animStartY;
		}
	}
	public void setBeingAnimated_FromXYToXY (int squareID_Start, int x0, int y0, int x1, int y1) {
		GridSquareBase gsb1 = getSquare(squareID_Start); 
		if(gsb1 != null) { gsb1.beingAnimated = true; gsb1.animStartX = (short)x0; gsb1.animStartY = (short)y0; gsb1.animShiftX = (short)(x1 - gsb1.animStartX); gsb1.animShiftY = (short)(y1 - gsb1.animStartY); }
	}

	// -----------------------------------------------------------------------------------------
	public void clearBeingAnimated() {for(int x=0; x<gridDefinition.length; x++) { for(int y=0; y<gridDefinition[x].length; y++) {
		gridDefinition[x][y].beingAnimated = false;
	}}}

	/**
	 * Applies one shift and rotation to every animated square. It invalidates the union of their
	 * old and new areas, so both the vacated pixels and the newly covered ones are redrawn.
	 */
	public void setDragShift(int x, int y, float rotation, boolean dragStart) {
		int dirtyX0 = 9999; int dirtyY0 = 9999; int dirtyX1 = 0; int dirtyY1 = 0; 
		for(int i=0; i<importantSquares.length; i++) { GridSquareBase gsb = importantSquares[i];
			if(gsb.beingAnimated) {
				int newX0 = gsb.posX; int newY0 = gsb.posY; int rawsizeX = gsb.sizeX; int rawsizeY = gsb.sizeY; int adjustSizeX = rawsizeX; int adjustSizeY = rawsizeY;
				if(dragStart) {
					// Widen the dirty area to a square 10/7 of the larger side
					int adjustSize;
					if(rawsizeX > rawsizeY) { adjustSize = rawsizeX; } else { adjustSize = rawsizeY; }
					// Example: a 70x56 square gives 100, so the area grows by 30 and 44 and is
					// recentred by 15 and 22. 10/7 is just above the square root of 2, so a square
					// turned by any angle stays inside.
					int newAdjustX = ((10 * adjustSize) / 7) - rawsizeX;
					int newAdjustY = ((10 * adjustSize) / 7) - rawsizeY;
					newX0 -= newAdjustX / 2; newY0 -= newAdjustY / 2; 
					adjustSizeX = (10 * adjustSize) / 7; adjustSizeY = adjustSizeX;
				}
				// Grows the box to include the square's old shifted area.
				if(newX0 + gsb.floaterShiftX < dirtyX0) {dirtyX0 = newX0 + gsb.floaterShiftX;}
				if(newY0 + gsb.floaterShiftY < dirtyY0) {dirtyY0 = newY0 + gsb.floaterShiftY;}
				if(newX0 + gsb.floaterShiftX + adjustSizeX > dirtyX1) { dirtyX1 = newX0 + gsb.floaterShiftX + adjustSizeX; }
				if(newY0 + gsb.floaterShiftY + adjustSizeY > dirtyY1) { dirtyY1 = newY0 + gsb.floaterShiftY + adjustSizeY; }
				gsb.floaterShiftX = (short) x; gsb.floaterShiftY = (short) y; gsb.floaterRotation = rotation;
				// Grows the box again to include the new shifted area.
				if(newX0 + gsb.floaterShiftX < dirtyX0) {dirtyX0 = newX0 + gsb.floaterShiftX;}
				if(newY0 + gsb.floaterShiftY < dirtyY0) {dirtyY0 = newY0 + gsb.floaterShiftY;}
				if(newX0 + gsb.floaterShiftX + adjustSizeX > dirtyX1) { dirtyX1 = newX0 + gsb.floaterShiftX + adjustSizeX; }
				if(newY0 + gsb.floaterShiftY + adjustSizeY > dirtyY1) { dirtyY1 = newY0 + gsb.floaterShiftY + adjustSizeY; }
			}
		}
		invalidate(dirtyX0, dirtyY0, dirtyX1, dirtyY1);
	}

	public void setDragShift_Single(GridSquareBase gsb, int x, int y, boolean dragStart) {
		// Skips squares that are not animated, and skips a zero shift unless dragStart is set. The
		// shift is applied with rotation reset to 0.
		if(!gsb.beingAnimated) {return;} if(x == 0 && y == 0 && !dragStart) {return;}
		// The dirty box starts from the old area. The 9999 and 0 starting values give way to any
		// real coordinate below 9999 or above 0.
		int oldX0 = gsb.posX; oldX0 += gsb.floaterShiftX; int dirtyX0 = 9999; if(oldX0 < 9999) {dirtyX0 = oldX0;}
		int oldY0 = gsb.posY; oldY0 += gsb.floaterShiftY; int dirtyY0 = 9999; if(oldY0 < 9999) {dirtyY0 = oldY0;}
		int oldX1 = gsb.posX; oldX1 += gsb.floaterShiftX; oldX1 += gsb.sizeX; int dirtyX1 = 0; if(oldX1 > 0) {dirtyX1 = oldX1;}
		int oldY1 = gsb.posY; oldY1 += gsb.floaterShiftY; oldY1 += gsb.sizeY; int dirtyY1 = 0; if(oldY1 > 0) {dirtyY1 = oldY1;}
		gsb.floaterShiftX = (short) x; gsb.floaterShiftY = (short) y; gsb.floaterRotation = 0.0f;
		oldX0 = gsb.posX; oldX0 += gsb.floaterShiftX; if(oldX0 < dirtyX0) {dirtyX0 = oldX0;}
		oldY0 = gsb.posY; oldY0 += gsb.floaterShiftY; if(oldY0 < dirtyY0) {dirtyY0 = oldY0;}
		oldX1 = gsb.posX; oldX1 += gsb.floaterShiftX; oldX1 += gsb.sizeX; if(oldX1 > dirtyX1) {dirtyX1 = oldX1;}
		oldY1 = gsb.posY; oldY1 += gsb.floaterShiftY; oldY1 += gsb.sizeY; if(oldY1 > dirtyY1) {dirtyY1 = oldY1;}
		invalidate(dirtyX0, dirtyY0, dirtyX1, dirtyY1);
	}

	/**
	 * Cache lookup keyed only by drawable id. A hit returns the existing slot even if it was built
	 * at another size. Otherwise the drawable is rendered at the given size into the next slot, or
	 * -1 is returned once all getMaxBitmaps slots are used.
	 */
	public int getBitmapIndex(int xsize, int ysize, int drawableID) {
		for(int x=0; x<mBitmapCount; x++) {
			if(mDrawableRefArray[x] == drawableID) {return(x);}
		}
		if(mBitmapCount < getMaxBitmaps()) {
			Drawable d = this.getContext().getResources().getDrawable(drawableID);
			Bitmap b = Bitmap.createBitmap(xsize, ysize, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(b); d.setBounds(0, 0, xsize, ysize); d.draw(c);  
			mBitmapArray[mBitmapCount] = b;
			mDrawableRefArray[mBitmapCount] = drawableID;
			mBitmapCount++;
			return(mBitmapCount-1);
		}		
		return(-1);
	}

	/**
	 * Same cache, but sized from the square: extra sizes take precedence over custom sizes, which
	 * take precedence over the square's size. Returns -1 when the cache is full or the square is
	 * missing.
	 */
	public int getBitmapIndex(int squareID, int drawableID, Bitmap.Config conf, boolean extra, boolean custom) {
		for(int x=0; x<mBitmapCount; x++) {
			if(mDrawableRefArray[x] == drawableID) {return(x);}
		}
		if(mBitmapCount < getMaxBitmaps()) {
			GridSquareBase gsb = getSquare(squareID); if(gsb == null) { return(-1); }
			Drawable d = this.getContext().getResources().getDrawable(drawableID);
			int xsize = gsb.sizeX; int ysize = gsb.sizeY; 
			if(extra) { xsize = gsb.extraSizeX; ysize = gsb.extraSizeY; } else if(custom) { xsize = gsb.customSizeX; ysize = gsb.customSizeY; }
			Bitmap b = Bitmap.createBitmap(xsize, ysize, conf); Canvas c = new Canvas(b); d.setBounds(0, 0, xsize, ysize); d.draw(c);  
			mBitmapArray[mBitmapCount] = b;
			mDrawableRefArray[mBitmapCount] = drawableID;
			mBitmapCount++;
			return(mBitmapCount-1);
		}		
		return(-1);
	}
	
	/**
	 * Centre-crops theBitmap to the square's size, using drawableID only as the cache key.
	 * Example: 400x200 into 100x100 scales to 200x100 and crops from x 50.
	 */
	public int getBitmapIndex_Custom(int squareID, int drawableID, boolean extra, Bitmap theBitmap) {
		for(int x=0; x<mBitmapCount; x++) {
			if(mDrawableRefArray[x] == drawableID) {return(x);}
		}
		if(mBitmapCount < getMaxBitmaps()) {
			GridSquareBase gsb = getSquare(squareID); if(gsb == null) { return(-1); }
			int targetSizeX = gsb.sizeX; int targetSizeY = gsb.sizeY;  
			if(extra) { targetSizeX = gsb.extraSizeX; targetSizeY = gsb.extraSizeY; }
			float aspectRatio = (float)theBitmap.getWidth() / (float)theBitmap.getHeight();
			int width = targetSizeX; int height = targetSizeY; int x = 0; int y = 0; Bitmap scaledBitmap;
			if (aspectRatio > ((float)targetSizeX / (float)targetSizeY)) {
			    height = targetSizeY;    
			    width = (int)((float)height * aspectRatio);      
			    scaledBitmap = Bitmap.createScaledBitmap(theBitmap, width, height, false);
			    x = (width - targetSizeX) / 2; if(x <= 0) {x=0;}
			}	else {
			    width = targetSizeX;
			    height = (int)((float)width / aspectRatio);
			    scaledBitmap = Bitmap.createScaledBitmap(theBitmap, width, height, false);
			    y = (height - targetSizeY) / 2; if(y <= 0) {y=0;}
			} Bitmap aBitmap = Bitmap.createBitmap(scaledBitmap, x, y, targetSizeX, targetSizeY, null, false); 
			mBitmapArray[mBitmapCount] = aBitmap;
			mDrawableRefArray[mBitmapCount] = drawableID;
			mBitmapCount++;
			return(mBitmapCount-1);
		}		
		return(-1);
	}
	
	/**
	 * Built once at grid size, with width and height swapped when rotated. Later calls do nothing
	 * until clearAllBitmaps sets the field to null, as refreshGridPositions does.
	 */
	public void loadBackgroundImage(int drawableID) {
		if(mBitmapBackground == null) {
			Drawable d = this.getContext().getResources().getDrawable(drawableID);
			Canvas c; if(mRotate90Degrees) {
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888); c = new Canvas(mBitmapBackground); d.setBounds(0, 0, mGridHeight, mGridWidth); 
			}	else {
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888); c = new Canvas(mBitmapBackground); d.setBounds(0, 0, mGridWidth, mGridHeight);
			}
			d.draw(c);
		}
	}

	/**
	 * The second background follows the same build-once rule at grid size.
	 */
	public void loadBackground2Image(int drawableID) {
		if(mBitmapBackground2 == null) {
			Drawable d = this.getContext().getResources().getDrawable(drawableID);
			Canvas c; if(mRotate90Degrees) {
				mBitmapBackground2 = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888); c = new Canvas(mBitmapBackground2); d.setBounds(0, 0, mGridHeight, mGridWidth); 
			}	else {
				mBitmapBackground2 = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888); c = new Canvas(mBitmapBackground2); d.setBounds(0, 0, mGridWidth, mGridHeight);
			}
			d.draw(c);
		}
	}

	/**
	 * RGB_565 stores no alpha channel, so it suits an opaque drawable.
	 */
	public void loadBackgroundImage_NoAlpha(int drawableID) {
		if(mBitmapBackground == null) {
			Drawable d = this.getContext().getResources().getDrawable(drawableID);
			Canvas c; if(mRotate90Degrees) {
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.RGB_565); c = new Canvas(mBitmapBackground); d.setBounds(0, 0, mGridHeight, mGridWidth); 
			}	else {
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.RGB_565); c = new Canvas(mBitmapBackground); d.setBounds(0, 0, mGridWidth, mGridHeight);
			}
			d.draw(c);
		}
	}

	/**
	 * ARGB_4444 keeps alpha but at a lower colour depth.
	 */
	public void loadBackgroundImage_LowQual(int drawableID) {
		if(mBitmapBackground == null) {
			Drawable d = this.getContext().getResources().getDrawable(drawableID);
			Canvas c; if(mRotate90Degrees) {
				mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444); c = new Canvas(mBitmapBackground); d.setBounds(0, 0, mGridHeight, mGridWidth); 
			}	else {
				mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444); c = new Canvas(mBitmapBackground); d.setBounds(0, 0, mGridWidth, mGridHeight);
			}
			d.draw(c);
		}
	}

	/**
	 * The foreground is drawn last, over every square.
	 */
	public void loadForegroundImage(int drawableID) {
		if(mBitmapForeground == null) {
			Drawable d = this.getContext().getResources().getDrawable(drawableID);
			Canvas c; if(mRotate90Degrees) {
				mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888); c = new Canvas(mBitmapForeground); d.setBounds(0, 0, mGridHeight, mGridWidth); 
			}	else {
				mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888); c = new Canvas(mBitmapForeground); d.setBounds(0, 0, mGridWidth, mGridHeight);
			}
			d.draw(c);
		}
	}

	public void loadForegroundImage_LowQual(int drawableID) {
		if(mBitmapForeground == null) {
			Drawable d = this.getContext().getResources().getDrawable(drawableID);
			Canvas c; if(mRotate90Degrees) {
				mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444); c = new Canvas(mBitmapForeground); d.setBounds(0, 0, mGridHeight, mGridWidth); 
			}	else {
				mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444); c = new Canvas(mBitmapForeground); d.setBounds(0, 0, mGridWidth, mGridHeight);
			}
			d.draw(c);
		}
	}

	/**
	 * Recycles every owned bitmap and resets the count. Image indexes stored on squares must be
	 * reloaded before the next draw that uses them.
	 */
	public void clearAllBitmaps() {
		if(mBitmapBackground != null) { mBitmapBackground.recycle(); mBitmapBackground = null;}
		if(mBitmapBackground2 != null) { mBitmapBackground2.recycle(); mBitmapBackground2 = null;}
		if(mBitmapForeground != null) { mBitmapForeground.recycle(); mBitmapForeground = null;}
		mBitmapCount = 0;
		for(int x=0; x<getMaxBitmaps(); x++) {
			if(mBitmapArray[x] != null) { mBitmapArray[x].recycle(); mBitmapArray[x] = null; mDrawableRefArray[x] = -1; mSquareTypeRefArray[x] = -1; }
		}
	}

	/**
	 * Passing -1 clears the floater and its type. Otherwise it resolves a cache slot and updates
	 * the square only when the slot or type changed, resetting its alpha to 255. Returns the
	 * square, or null when the square is missing or the cache is full.
	 */
	public GridSquareBase loadFloaterImage(int squareID, int drawableID, short floatType, Bitmap.Config conf) {
		if(drawableID == -1) {
			GridSquareBase gsb = getSquare(squareID);
			if(gsb != null) {
				gsb.floaterImageID = -1; gsb.floaterTypeID = -1; gsb.needsRendering = true; 
				invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
			}
			return(gsb);
		}	else {
			int result = getBitmapIndex(squareID, drawableID, conf, false, false); GridSquareBase gsb = null;
			if(result != -1) { 
				gsb = getSquare(squareID); if(gsb == null) { return(null); }
				if(gsb.floaterImageID != (short)result || gsb.floaterTypeID != floatType) {
					gsb.floaterImageID = (short)result; gsb.floaterTypeID = floatType;
					gsb.needsRendering = true; gsb.floaterAlpha = 255;
					invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
				}
			}	return(gsb);
		}
	}

	/**
	 * Same pattern for the base layer: -1 clears it, and otherwise the square is repainted only
	 * when its slot changes.
	 */
	public void loadBaseImage(int squareID, int drawableID, Bitmap.Config conf) {
		if(drawableID == -1) {
			GridSquareBase gsb = getSquare(squareID);
			if(gsb != null) {
				gsb.baseImageID = -1; gsb.needsRendering = true; 
				invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
			}
			return;
		}	else {
			int result = getBitmapIndex(squareID, drawableID, conf, false, false);
			if(result != -1) { 
				GridSquareBase gsb = getSquare(squareID); if(gsb == null) { return; }
				if(gsb.baseImageID != (short)result) {
					gsb.baseImageID = (short)result; gsb.needsRendering = true;
					invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
				}
			}
		}
	}

	/**
	 * Highlights are always built as ARGB_8888, at the square's size.
	 */
	public void loadHighlightImage(int squareID, int drawableID) {
		if(drawableID == -1) {
			GridSquareBase gsb = getSquare(squareID);
			if(gsb != null) {
				gsb.highlightImageID = -1; gsb.needsRendering = true; 
				invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
			}	return;
		}	else {
			int result = getBitmapIndex(squareID, drawableID, Bitmap.Config.ARGB_8888, false, false);
			if(result != -1) { 
				GridSquareBase gsb = getSquare(squareID); if(gsb == null) { return; }
				if(gsb.highlightImageID != (short)result) {
					gsb.highlightImageID = (short)result; gsb.needsRendering = true; 
					invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
				}
			}
		}
	}

	/**
	 * Custom images are built at the square's custom size.
	 */
	public void loadCustomImage(int squareID, int drawableID, Bitmap.Config conf) {
		if(drawableID == -1) {
			GridSquareBase gsb = getSquare(squareID);
			if(gsb != null) {
				gsb.customImageID = -1; gsb.needsRendering = true; 
				invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
			}	return;
		}	else {
			int result = getBitmapIndex(squareID, drawableID, conf, false, true);
			if(result != -1) { 
				GridSquareBase gsb = getSquare(squareID); if(gsb == null) { return; }
				if(gsb.customImageID != (short)result) {
					gsb.customImageID = (short)result; gsb.needsRendering = true;
					invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
				}
			}
		}
	}

	/**
	 * Extra images are built at the square's extra size.
	 */
	public void loadExtraImage(int squareID, int drawableID, Bitmap.Config conf) {
		if(drawableID == -1) {
			GridSquareBase gsb = getSquare(squareID);
			if(gsb != null) {
				gsb.extraImageID = -1; gsb.needsRendering = true; 
				invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
			}	return;
		}	else {
			int result = getBitmapIndex(squareID, drawableID, conf, true, false);
			if(result != -1) { 
				GridSquareBase gsb = getSquare(squareID); if(gsb == null) { return; }
				if(gsb.extraImageID != (short)result) {
					gsb.extraImageID = (short)result; gsb.needsRendering = true; 
					invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
				}
			}
		}
	}

	/**
	 * Uses the centre-cropped bitmap, which is cached under drawableID.
	 */
	public void loadExtraImage_Custom(int squareID, int drawableID, Bitmap theBitmap) {
		if(drawableID == -1) {
			GridSquareBase gsb = getSquare(squareID);
			if(gsb != null) {
				gsb.extraImageID = -1; gsb.needsRendering = true; 
				invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
			}	return;
		}	else {
			int result = getBitmapIndex_Custom(squareID, drawableID, true, theBitmap);
			if(result != -1) { 
				GridSquareBase gsb1 = getSquare(squareID); if(gsb1 == null) { return; }
				if(gsb1.extraImageID != (short)result) {
					gsb1.extraImageID = (short)result; gsb1.needsRendering = true; 
					invalidate((short)gsb1.posX,(short)gsb1.posY,(short)(gsb1.posX+gsb1.sizeX),(short)(gsb1.posY+gsb1.sizeY));
				}
			}
		}
	}

	/**
	 * Overlays are drawn at the square's unshifted position, after its floater.
	 */
	public void loadOverlayImage(int squareID, int drawableID, Bitmap.Config conf) {
		if(drawableID == -1) {
			GridSquareBase gsb = getSquare(squareID);
			if(gsb != null) {
				gsb.overlayImageID = -1; gsb.needsRendering = true; 
				invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
			}	return;
		}	else {
			int result = getBitmapIndex(squareID, drawableID, conf, false, false);
			if(result != -1) {
				GridSquareBase gsb = getSquare(squareID); if(gsb == null) { return; }
				if(gsb.overlayImageID != (short)result) {
					gsb.overlayImageID = (short)result; gsb.needsRendering = true; 
					invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
				}
			}
		}
	}

	public void loadOverlay2Image(int squareID, int drawableID, Bitmap.Config conf) {
		if(drawableID == -1) {
			GridSquareBase gsb = getSquare(squareID);
			if(gsb != null) {
				gsb.overlay2ImageID = -1; gsb.needsRendering = true;
				invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
			}	return;
		}	else {
			int result = getBitmapIndex(squareID, drawableID, conf, false, false);
			if(result != -1) {
				GridSquareBase gsb = getSquare(squareID); if(gsb == null) { return; }
				if(gsb.overlay2ImageID != (short)result) {
					gsb.overlay2ImageID = (short)result; gsb.needsRendering = true;
					invalidate((short)gsb.posX,(short)gsb.posY,(short)(gsb.posX+gsb.sizeX),(short)(gsb.posY+gsb.sizeY));
				}
			}
		}
	}

	/**
	 * Draws in layers: background, second background, base images, resting floaters, then animated
	 * or forced floaters with rotation and scale, overlays, and finally the foreground. Base
	 * images, resting floaters and overlays draw only for squares flagged needsRendering. The flag
	 * is set for squares touching the clip area and cleared once each square is drawn.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until the view is initialised and a grid exists.
		if(!mViewInitialised || gridDefinition == null) {return;}
		
		// Prepare for rendering operations
		Paint tPaint;
		boolean renderHighlights = getRenderHighlights();
		// Highlights on animated pieces need both the subclass option and the focus rule.
		boolean renderHighlightsOnAnim = false; if(getRenderHighlightsOnAnim()) {if(renderHighlights) {renderHighlightsOnAnim = true;}}
		boolean renderHighlightsLast = getRenderHighlightsLast();
		boolean renderHighlightsAlways = getRenderHighlightsAlways();
		boolean ignoreSelectedPiece = getIgnoreSelectedPieceForHighlights();
		Rect r1 = canvas.getClipBounds(); Rect r2 = new Rect();
		mPaint.setAlpha(255);
        // Marks squares inside the dirty area, so partial invalidations repaint them.
        for(int i=0; i<importantSquares.length; i++) {
        	GridSquareBase gsb = importantSquares[i]; r2.set(gsb.posX, gsb.posY, gsb.posX+gsb.sizeX, gsb.posY+gsb.sizeY); 
        	if(Rect.intersects(r1, r2)) {gsb.needsRendering = true;}
        }

		// Render static background
		if(mBitmapBackground != null) { if(mRotate90Degrees) { canvas.drawBitmap(mBitmapBackground, gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posX, gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posY, mPaint); } else { canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint); }}

		// Render optional static background #2
		if(mBitmapBackground2 != null)  { if(mRotate90Degrees) { canvas.drawBitmap(mBitmapBackground2, gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posX, gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posY, mPaint); } else { canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint); }}
        
        // Render grid squares
        for(int i=0; i<importantSquares.length; i++) {
        	GridSquareBase gsb = importantSquares[i];
            if(gsb.baseImageID >= 0) {
               	// Each base image uses its own alpha.
               	if(gsb.needsRendering) { mPaint.setAlpha(gsb.baseAlpha); canvas.drawBitmap(mBitmapArray[gsb.baseImageID], gsb.posX, gsb.posY, mPaint); }
            }
        }
		
		// Render all floaters
        for(int i=0; i<importantSquares.length; i++) {
        	GridSquareBase gsb = importantSquares[i];
            if(gsb.floaterImageID >= 0) {
            	// Draws resting floaters only. Animated and forced floaters wait for the later
            	// loop, so they appear on top.
            	if(!gsb.beingAnimated && !gsb.forceRenderLast && gsb.needsRendering) {
                	// A fixed rotation turns the floater about its centre for this square only.
                	if(gsb.floaterRotation_Fixed != 0.0f) {canvas.save(); canvas.rotate(gsb.floaterRotation_Fixed, gsb.posX + gsb.floaterShiftX + (gsb.sizeX / 2), gsb.posY + gsb.floaterShiftY + (gsb.sizeY / 2));	}
                	if(renderHighlights && !renderHighlightsLast) {
                		if(gsb.highlightImageID >= 0 && (gsb.floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
                			// Full alpha for a selected piece, half (128) for a piece that is only
                			// highlighted.
                			if(mPieceSelected || ignoreSelectedPiece) {tPaint = mPaint; tPaint.setAlpha(255);} else {tPaint = mPaint; tPaint.setAlpha(128);}
                			canvas.drawBitmap(mBitmapArray[gsb.highlightImageID], gsb.posX + gsb.floaterShiftX, gsb.posY + gsb.floaterShiftY, tPaint);
                		}
                	}
                	tPaint = mPaint; tPaint.setAlpha(gsb.floaterAlpha);
					canvas.drawBitmap(mBitmapArray[gsb.floaterImageID], gsb.posX + gsb.floaterShiftX, gsb.posY + gsb.floaterShiftY, tPaint); 
            		// The extra image is drawn with mPaint, which tPaint refers to, so it takes
            		// extraAlpha.
            		if(gsb.extraImageID >= 0) {try {tPaint.setAlpha(gsb.extraAlpha); canvas.drawBitmap(mBitmapArray[gsb.extraImageID], gsb.posX + gsb.floaterShiftX + gsb.extraShiftX, gsb.posY + gsb.floaterShiftY + gsb.extraShiftY, mPaint); } catch(Throwable e) {gsb.extraImageID = gsb.extraImageID;} }
                	if(renderHighlights && renderHighlightsLast) {
                		if(gsb.highlightImageID >= 0 && (gsb.floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
                			if(mPieceSelected || ignoreSelectedPiece) {tPaint = mPaint; tPaint.setAlpha(255);} else {tPaint = mPaint; tPaint.setAlpha(128);}
                			canvas.drawBitmap(mBitmapArray[gsb.highlightImageID], gsb.posX + gsb.floaterShiftX, gsb.posY + gsb.floaterShiftY, tPaint);
                		}
                	}
                	if(gsb.floaterRotation_Fixed != 0.0f) {canvas.restore();}
            	}
            }         
        }
        
		// Render selection animations
        for(int i=0; i<importantSquares.length; i++) {
        	GridSquareBase gsb = importantSquares[i];
            // Animated floaters draw regardless of needsRendering.
            if(gsb.floaterImageID >= 0 && (gsb.beingAnimated || gsb.forceRenderLast)) {
               	// Saves only when a rotate or scale will be applied, so the restore below matches.
               	if(gsb.floaterRotation != 0 || gsb.scaleX != 1.0f || gsb.scaleY != 1.0f) {canvas.save();}
               	if(gsb.floaterRotation != 0) {canvas.rotate(gsb.floaterRotation, gsb.posX + gsb.floaterShiftX + (gsb.sizeX / 2), gsb.posY + gsb.floaterShiftY + (gsb.sizeY / 2));}
               	if(gsb.scaleX != 1.0f || gsb.scaleY != 1.0f) {canvas.scale(gsb.scaleX, gsb.scaleY, gsb.posX + gsb.floaterShiftX + (gsb.sizeX / 2), gsb.posY + gsb.floaterShiftY + (gsb.sizeY / 2));}

                if(renderHighlightsOnAnim && !renderHighlightsLast) {
            		if(gsb.highlightImageID >= 0 && (gsb.floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
            			if(mPieceSelected || ignoreSelectedPiece) {tPaint = mPaint; tPaint.setAlpha(255);} else {tPaint = mPaint; tPaint.setAlpha(128);}
            			canvas.drawBitmap(mBitmapArray[gsb.highlightImageID], gsb.posX + gsb.floaterShiftX, gsb.posY + gsb.floaterShiftY, tPaint);
            		}
            	}
               	tPaint = mPaint; tPaint.setAlpha(gsb.floaterAlpha);
            	canvas.drawBitmap(mBitmapArray[gsb.floaterImageID], gsb.posX + gsb.floaterShiftX, gsb.posY + gsb.floaterShiftY, tPaint);
            		// Alpha is put back to 255 after the extra image.
            		if(gsb.extraImageID >= 0) {try {tPaint.setAlpha(gsb.extraAlpha); canvas.drawBitmap(mBitmapArray[gsb.extraImageID], gsb.posX + gsb.floaterShiftX + gsb.extraShiftX, gsb.posY + gsb.floaterShiftY + gsb.extraShiftY, mPaint); } catch(Throwable e) {gsb.extraImageID = gsb.extraImageID;} finally { mPaint.setAlpha(255); }}

                if(renderHighlightsOnAnim && renderHighlightsLast) {
            		if(gsb.highlightImageID >= 0 && (gsb.floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
            			if(mPieceSelected || ignoreSelectedPiece) {tPaint = mPaint; tPaint.setAlpha(255);} else {tPaint = mPaint; tPaint.setAlpha(128);}
            			canvas.drawBitmap(mBitmapArray[gsb.highlightImageID], gsb.posX + gsb.floaterShiftX, gsb.posY + gsb.floaterShiftY, tPaint);
            		}
            	}
               	if(gsb.floaterRotation != 0 || gsb.scaleX != 1.0f || gsb.scaleY != 1.0f) {canvas.restore();}
            } if(gsb.overlayImageID >= 0) {
            	if(gsb.needsRendering) {
            		tPaint = mPaint; tPaint.setAlpha(gsb.overlayAlpha);
            		canvas.drawBitmap(mBitmapArray[gsb.overlayImageID], gsb.posX, gsb.posY, tPaint); 
            	}
            } gsb.needsRendering = false;
        }

        // Render static foreground        
    	if(mBitmapForeground != null) {
    		// The foreground always draws at full alpha.
    		tPaint = mPaint; tPaint.setAlpha(255);
			if(mRotate90Degrees) {canvas.drawBitmap(mBitmapForeground, gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posX, gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posY, tPaint);} 
    		else {canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, tPaint);}
    	}
	}

	/**
	 * Selects a piece on press, drags on move and finishes on release, but only in MODE_GAMEPLAY.
	 * Returning true keeps the gesture's later events coming.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Check for game input listening
		if(isGameOver() && inputNotAllowInEndGame() == true) {return(mTouchBooleanOnConsume);}
		
		// Store information about the touch event
		mCurrentPointerTime = event.getEventTime();		
		mCurrentPointerPressure = event.getPressure();

		// Pick a portion of the non-plural input code
		if(viewAccessMode == MODE_GAMEPLAY) {

			// Check if we are in pre-multi touch mode
			boolean singleTouchCode = true;
			// Build.VERSION.SDK is a string. API level 5 and above take the multi-touch branch.
			if(Integer.parseInt(Build.VERSION.SDK) >= 5) {singleTouchCode = false;}
			
			// Use either pre-multi touch mode (3 or 4 usually) or post multi-touch mode
			if(singleTouchCode == true) {
				
				mCurrentPointerX = (short)event.getX();
				mCurrentPointerY = (short)event.getY();
				
				// Begin touch press, continue drag, end touch press
				 if(event.getAction() == MotionEvent.ACTION_DOWN) {
						mPointerDownTime = mCurrentPointerTime;
						// Clears any running drag or animation before selecting, so each press
						// starts fresh.
						clearAllDraggingAndAnimation();
						// A miss returns mTouchBooleanOnConsume; false there would stop the
						// gesture's later events.
						if(selectPieceFromPointer((short)event.getX(), (short)event.getY()) == false) { return(mTouchBooleanOnConsume); }
						// When dragging is allowed, a selection the subclass will not let move is
						// dropped, unless the selection is kept after a press.
						if(mDraggingAllowed && !gameSpecificIsLegalDragTarget(mHighlightedID) && mKeepSelectionAfterPointerPress == false) { clearAllDraggingAndAnimation(); mHighlightedID = -1; mPieceSelected = false;}
						return(true);
				}	else if(event.getAction() == MotionEvent.ACTION_MOVE) {
						if(mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) { gameSpecificDragFunction((short)event.getX(), (short)event.getY()); }
						return(true);
				}	else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						mPointerUpTime = mCurrentPointerTime;
						if(mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {gameSpecificFinishDrag((short)event.getX(), (short)event.getY());}
						return(true);
				}
			}

			// Multi touch support
			else {
				
				// Get the current finger position and type of event
				mCurrentPointerX = (short)event.getX();
				mCurrentPointerY = (short)event.getY();
				int actionType = PointerAPIWrapper.getActionType(event);
				// A secondary finger lifting is treated as a full release.
				if(PointerAPIWrapper.isACTION_POINTER_UP_event(event)) {actionType = MotionEvent.ACTION_UP;}

				// Begin touch press, continue drag, end touch press
				if(actionType == MotionEvent.ACTION_DOWN) {
						mPointerDownTime = mCurrentPointerTime;
						// Tracks the first finger, so moves follow it by id.
						mActivePointerId = PointerAPIWrapper.getPointerId(event, 0);
						clearAllDraggingAndAnimation();
						if(selectPieceFromPointer((short)event.getX(), (short)event.getY()) == false) { return(mTouchBooleanOnConsume); }
						if(mDraggingAllowed && !gameSpecificIsLegalDragTarget(mHighlightedID) && mKeepSelectionAfterPointerPress == false) { clearAllDraggingAndAnimation(); mHighlightedID = -1; mPieceSelected = false;}
						return(true);
				}	else if(actionType == MotionEvent.ACTION_MOVE) {
						if(mActivePointerId != INVALID_POINTER_ID) {
							// Reads the tracked finger's coordinates by index and stores them as
							// the current pointer before forwarding them.
							if(mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) { int pointerIndex = PointerAPIWrapper.findPointerIndex(event, mActivePointerId); float x = PointerAPIWrapper.getXFromIndex(event, pointerIndex); float y = PointerAPIWrapper.getYFromIndex(event, pointerIndex); gameSpecificDragFunction(mCurrentPointerX = (short)x, mCurrentPointerY = (short)y);	}
							invalidate();
						}
						return(true);
				}	else if(actionType == MotionEvent.ACTION_UP || actionType == MotionEvent.ACTION_CANCEL) {
						mPointerUpTime = mCurrentPointerTime;
						// Stops tracking, so later moves are ignored until the next press.
						mActivePointerId = INVALID_POINTER_ID;
						if(mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {gameSpecificFinishDrag((short)event.getX(), (short)event.getY());}
						return(true);
				}
			}

			// Any other action during gameplay is consumed
			return(true);
		}

		// Input outside gameplay mode
		return(mTouchBooleanOnConsume);
	}
}
