/*
 * Provides an abstract Android View that lays out a rectangular grid of squares, caches scaled
 * drawable bitmaps for each square's image layers, draws them, and drives timed animations and
 * touch dragging. refreshGridPositions turns per-square estate weights into pixel positions and
 * rebuilds importantSquares, the list of non-empty squares that onDraw, the drag-shift methods and
 * animationUpdate walk. Squares hold slot numbers into a shared bitmap cache. onDraw paints
 * backgrounds, then base images, then still floaters, then moving floaters, then the foreground. A
 * setupAnimation method starts an animation, RefreshHandler ticks step it through animationUpdate,
 * and the end is reported to the activity Handler. onSizeChanged and onDraw do nothing until
 * mViewInitialised is true and gridDefinition has been filled.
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
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Subclasses supply the cache size, the board-state and layout hooks, the game-over test and the
 * drag and move hooks. This class calls onSizeChangedSpecific and refreshBoardState on each size
 * change. It calls gameSpecificMakeMove and gameSpecificGetNextAnimation when a blocking animation
 * ends.
 */
public abstract class GridBaseView2 extends View {

	/** OPTIONS **/
	// Tells the view if it should be rendering the highlights. Usually a test of focused && !touchMode
	public boolean getRenderHighlights() {
		// mHasFocus is kept up to date by onFocusChanged. onDraw reads this once per frame, and
		// the on-animation option only counts when this is also true.
		if (isInTouchMode() || !mHasFocus)
			return false;
		return true;
	}
	/**
	 * When true, onDraw draws the highlight image on every square that has one, not only on
	 * squares whose floaterTypeID equals mHighlightedID.
	 */
	public boolean getRenderHighlightsAlways() {
		return false;
	}
	/**
	 * When true, squares in the second draw pass (beingAnimated or forceRenderLast) also get
	 * highlights, but only if getRenderHighlights is true as well.
	 */
	public boolean getRenderHighlightsOnAnim() {
		return false;
	}
	/**
	 * When true, the highlight is drawn over the floater and extra images instead of beneath them.
	 */
	public boolean getRenderHighlightsLast() {
		return false;
	}

	/** GRID **/
	protected GridSquareBase[][] gridDefinition;
	/**
	 * Rebuilt by refreshGridPositions to hold only squares whose id is not -1, in row-major order.
	 * It stays null until the first layout, so drawing, drag shifting, animation stepping and the
	 * ID lookups need that layout first.
	 */
	protected GridSquareBase[] importantSquares;
	/**
	 * Sizes the three bitmap cache arrays, which are field initialisers and so are created while
	 * the superclass constructor runs. Its value must therefore not depend on subclass fields. It
	 * also bounds the cache loops.
	 */
	public abstract int getMaxBitmaps();
	
	/** CONTROL VARS **/
	protected Handler mActivityHandler;
		
	/** UI COMMANDS **/
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE = 0;
	public static final int MESSAGE_ANIMATION_COMPLETE_FRAME = 1;
	public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA = 2;
	public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM = 3;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP = 4;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI = 5;
	/**
	 * Only ever sent to the view's own RefreshHandler as the tick message, never to
	 * mActivityHandler, so it is a separate channel from the completion codes above.
	 */
	public static final int MESSAGE_REFRESH = 5;
	public static final int FRAMES_OF_PIECE_ANIM = 15;
	
	/** VIEW DATA **/
	// 0 = in play, input accepted
	// 1 = animating, input blocked until the animation completes
	public static final int MODE_GAMEPLAY = 0;
	public static final int MODE_ANIMATING = 1;
	/**
	 * Neither gameplay nor animating. onTouchEvent returns mTouchBooleanOnConsume without acting
	 * and animationUpdate does nothing, so a locked view ignores input and stops stepping
	 * animations.
	 */
	public static final int MODE_LOCKED = 2;
	/**
	 * Set to MODE_ANIMATING by the blocking setupAnimation calls and back to MODE_GAMEPLAY by
	 * animationUpdate when the last animation finishes. clearAllDraggingAndAnimation leaves it
	 * unchanged.
	 */
	protected int viewAccessMode = MODE_GAMEPLAY; // can use access modes to lock view into animating etc.
	/**
	 * onDraw and onSizeChanged return early while this is false, so it must be true before the
	 * first size change or no layout is computed.
	 */
	protected boolean mViewInitialised = false;
	protected int mControlWidth = 0;
	protected int mControlHeight = 0;
	/**
	 * onSizeChanged resets this to false before each layout. When true, the background and
	 * foreground bitmaps are allocated with width and height swapped.
	 */
	protected boolean mRotate90Degrees; // lays the grid out rotated by 90 degrees
	
	/** CONTROL **/
	protected float mCurrentPointerPressure;
	protected short mCurrentPointerX = 0;
	protected short mCurrentPointerY = 0;
	/**
	 * Touch position at which selectPieceFromPointer picked up a piece.
	 */
	protected short mDragStartX;
	protected short mDragStartY;
	protected long mCurrentPointerTime = 0;
	/**
	 * When false, touches still select squares, but the legal-target check, drag function and
	 * finish-drag hooks are never called.
	 */
	protected boolean mDraggingAllowed = true;
	protected boolean mHasFocus;
	// keeps the selection even when the pressed piece is not a legal drag target
	protected boolean mKeepSelectionAfterPointerPress = false;
	// value returned by onTouchEvent when the touch is not handled
	protected boolean mTouchBooleanOnConsume = true;
	/** selection state **/
	public short mHighlightedID = -1;  // could be square ID, could be a FLOATER TYPE ID, flag tells you
	/**
	 * True after a touch picks a square with a floater. onDraw draws highlights at alpha 255 while
	 * this is set and at 128 otherwise.
	 */
	protected boolean mPieceSelected = false;
	/**
	 * Chooses what selectPieceFromPointer stores. When set, it stores the floater type and marks
	 * every square with that type as animated. Otherwise it stores the square id and marks just
	 * that square.
	 */
	protected boolean mFloaterTypeBasedMovement = false;
	/**
	 * Flips the flag only when some ID is highlighted (mHighlightedID >= 0); otherwise it returns
	 * the current flag unchanged. It does not invalidate the view.
	 */
	public boolean toggleSelectPiece() {
		if (mHighlightedID >= 0) {
			mPieceSelected = !mPieceSelected;
		}
		return mPieceSelected;
	}
	
	/** SETUP **/
	public GridBaseView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public GridBaseView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * Stores the Handler that receives animation-complete messages. animationUpdate sends to it
	 * without a null check when a blocking animation ends, so it must be set before any
	 * non-passive animation runs.
	 */
	public void InitGridBaseView(Handler callbackHandler) {
		mActivityHandler = callbackHandler;
	}
	
	// disposing...
	public void cleanUpGridBaseView() {
		// Order matters. The drag and animation reset runs while mRedrawHandler still exists, so
		// its pending ticks are removed. The handler is then dropped so no further tick reaches
		// animationUpdate, and cached bitmaps are recycled last.
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();
		
		mActivityHandler = null;
	}
	
	/**
	 * Returns true here, so onTouchEvent ignores touches once isGameOver reports true. A subclass
	 * may return false to keep input during the end game.
	 */
	public boolean inputNotAllowInEndGame() {
		return true;
	}
	/**
	 * Visits every square, including empty ones with id -1, and invalidates each square's own
	 * rectangle after clearing its temporary data.
	 */
	public void clearGridSquareTempData() {
		for (int y = 0; y < gridDefinition.length; ++y) {
			for (int x = 0; x < gridDefinition[y].length; ++x) {
				gridDefinition[y][x].clearGridSquare_Temporary();
				invalidate(gridDefinition[y][x].posX, gridDefinition[y][x].posY, 
						gridDefinition[y][x].posX + gridDefinition[y][x].sizeX,
						gridDefinition[y][x].posY + gridDefinition[y][x].sizeY);
			}
		}
	}
	/**
	 * Cancels any pending redraw tick, drops the selection flag, and returns every square to its
	 * unshifted, unrotated place; gridDefinition must exist. Squares that had moved are marked
	 * needsRendering so the following full invalidate repaints them at home. viewAccessMode and
	 * mHighlightedID are left as they are.
	 */
	public void clearAllDraggingAndAnimation() {
		// kill UI blocking and animations and drag/touch selection
		if (mRedrawHandler != null) {
			mRedrawHandler.removeCallbacksAndMessages(null);
		}
		m_movesMadeThisDrag = 0;
		mPieceSelected = false;
		for (int y = 0; y < gridDefinition.length; ++y) {
			for (int x = 0; x < gridDefinition[y].length; ++x) {
				if (gridDefinition[y][x].beingAnimated ||
						gridDefinition[y][x].floaterShiftX != 0 || 
						gridDefinition[y][x].floaterShiftY != 0) {
					gridDefinition[y][x].needsRendering = true;
				}
				gridDefinition[y][x].beingAnimated = false;
				gridDefinition[y][x].floaterShiftX = 0;
				gridDefinition[y][x].floaterShiftY = 0;
				gridDefinition[y][x].floaterRotation = 0;
			}
		}
		invalidate();
	}

	/**
	 * Scales every square's estate weights by one common factor so the whole grid fits the view,
	 * centres it, assigns pixel positions, then rebuilds importantSquares. Zero or negative sizes
	 * leave everything unchanged.
	 */
	public void refreshGridPositions(int width,int height) {
		if (width <= 0 || height <= 0) return;
		// In the unrotated layout the two values are swapped: below, height holds the view width
		// and width holds the view height. The X estate is then fitted against the view width and
		// the Y estate against the view height.
		if (!mRotate90Degrees) {
			int temp = height;
			height = width;
			width = temp;
		}
		// scale grid to fit available space and set individual square positions from fixed (and scaling) estateX and estateY

		// clear all bitmaps
		clearAllBitmaps();
				
		// Every cached bitmap was drawn at the old sizes and has just been recycled, but the slot
		// numbers held by squares are not reset; onSizeChanged calls refreshBoardState right after
		// this. Totals read row heights from column 0 and column widths from row 0, so each row is
		// taken to be as wide as the first and as tall as its first square.
		int totalEstateX = 0;
		int totalEstateY = 0;
		for (int y = 0; y < gridDefinition.length; ++y) {
			totalEstateY += gridDefinition[y][0].estateY;
		}
		for (int x = 0; x < gridDefinition[0].length; ++x) {
			totalEstateX += gridDefinition[0][x].estateX;
		}
		// Taking the smaller ratio keeps the estates' aspect. Example: an unrotated 480x800 view
		// with 8x8 squares of estate 10 gives totals of 80 and 80, ratioX 480/80 = 6 and ratioY
		// 800/80 = 10. So 6 is used and each square becomes 60x60 pixels.
		float ratioX = (float)height/(float)totalEstateX;
		float ratioY = (float)width/(float)totalEstateY;
		if (ratioY < ratioX)
			ratioX = ratioY;

		for (int y = 0; y < gridDefinition.length; ++y) {
			for (int x = 0; x < gridDefinition[y].length; ++x) {
				// Sizes are truncated to short, so rounding can leave the grid a few pixels short
				// of the view. extraSize starts equal to the size and is what loadExtraImage
				// renders at.
				gridDefinition[y][x].sizeX = (short)(gridDefinition[y][x].estateX * ratioX);
				gridDefinition[y][x].sizeY = (short)(gridDefinition[y][x].estateY * ratioX);
				gridDefinition[y][x].extraSizeX = gridDefinition[y][x].sizeX;
				gridDefinition[y][x].extraSizeY = gridDefinition[y][x].sizeY;
			}
		}

		// split the grid size details here to allow other classes to correct at this point
		mGridWidth = 0;
		mGridHeight = 0;
		for (int y = 0; y < gridDefinition.length; ++y) {
			mGridHeight += gridDefinition[y][0].sizeY;
		}
		for (int x = 0; x < gridDefinition[0].length; ++x) {
			mGridWidth += gridDefinition[0][x].sizeX;
		}
		// Centring offsets. In the example above the grid is 480x480, so shiftX = 240 - 240 = 0
		// and shiftY = 400 - 240 = 160, leaving 160 pixels above and below.
		int shiftX = height / 2 - mGridWidth / 2;
		int shiftY = width /2 - mGridHeight / 2;

		// set all position rects of all game squares
		if (mRotate90Degrees) {
			// Here startX begins at 0, and shiftX is subtracted inside the position formula
			// instead.
			short startY = (short)shiftY;
			for (int y = 0; y < gridDefinition.length; ++y) {
				short startX = 0;
				for (int x = 0; x < gridDefinition[y].length; ++x) {
					// In the rotated layout, rows run leftward from the right edge and columns run
					// upward from the bottom. The last square of the last row therefore sits
					// top-left, which is why backgrounds are drawn from there.
					gridDefinition[y][x].posX = (short)(width -startY - gridDefinition[y][x].sizeY);
					gridDefinition[y][x].posY = (short)(height -startX - shiftX - gridDefinition[y][x].sizeX);
					startX += gridDefinition[y][x].sizeX;
				}
				startY += gridDefinition[y][0].sizeY;
			}
		} else {
			// Rows go down from shiftY and columns go right from shiftX. Each row advances by the
			// height of its first square.
			short startY = (short)shiftY;
			for (int y = 0; y < gridDefinition.length; ++y) {
				short startX = (short)shiftX;
				for (int x = 0; x < gridDefinition[y].length; ++x) {
					gridDefinition[y][x].posX = startX;
					gridDefinition[y][x].posY = startY;
					startX += gridDefinition[y][x].sizeX;
				}
				startY += gridDefinition[y][0].sizeY;
			}
		}
		
		// Called after positions are set but before importantSquares is rebuilt, so a subclass can
		// still adjust positions, sizes or extraSize. In the unrotated layout the arguments are
		// the view's width, then its height.
		postRefreshGridPositionsSpecific(height, width);

		// set array of important squares (not empty ones) - to save rendering ovehead of widegets in all squares
		int count = 0;
		for (int y = 0; y < gridDefinition.length; ++y) {
			for (int x = 0; x < gridDefinition[y].length; ++x) {
				if (gridDefinition[y][x].id != -1)
					++count;
			}
		}
		importantSquares = new GridSquareBase[count];
		count = 0;
		for (int y = 0; y < gridDefinition.length; ++y) {
			for (int x = 0; x < gridDefinition[y].length; ++x) {
				if (gridDefinition[y][x].id != -1) {
					importantSquares[count] = gridDefinition[y][x];
					++count;
				}
			}
		}
	}

	/**
	 * Empty hook, so the default layout stands unless a subclass overrides it.
	 */
	public void postRefreshGridPositionsSpecific(int width, int height) {
	}

	/** BITMAPS **/
	protected Bitmap[] mBitmapArray = new Bitmap[getMaxBitmaps()];
	/**
	 * Parallel arrays form the bitmap cache: slot i holds a bitmap and the drawable resource it
	 * was rendered from. Slots fill from 0 upward and mBitmapCount is the next free slot. Squares
	 * store slot numbers, not bitmaps.
	 */
	protected int[] mDrawableRefArray = new int[getMaxBitmaps()]; // for matching params with loaded bitmaps
	protected short[] mSquareTypeRefArray = new short[getMaxBitmaps()];
	protected short mBitmapCount = 0;
	/**
	 * Full-grid layers drawn under all squares (the two backgrounds) and over them (the
	 * foreground). Each is created at most once until clearAllBitmaps sets it back to null.
	 */
	protected Bitmap mBitmapBackground = null;
	protected Bitmap mBitmapBackground2 = null;  // sndary image to allow some blended squares on backgrounds
	protected Bitmap mBitmapForeground = null;
	/**
	 * Removes pending ticks and the handler itself. Every scheduling call checks mRedrawHandler
	 * for null, so afterwards no animation advances.
	 */
	public void handlerCleanUp() {
		// play clean up
		if (mRedrawHandler != null) {
			mRedrawHandler.removeCallbacksAndMessages(null);
			mRedrawHandler = null;
		}
	}
	/**
	 * Recycles every cached bitmap and sets the count back to 0, so the next load starts again at
	 * slot 0. Slot numbers already stored in squares are not touched here.
	 */
	public void clearAllBitmaps() {
		if (mBitmapBackground != null) {
			mBitmapBackground.recycle();
			mBitmapBackground = null;
		}
		if (mBitmapBackground2 != null) {
			mBitmapBackground2.recycle();
			mBitmapBackground2 = null;
		}
		if (mBitmapForeground != null) {
			mBitmapForeground.recycle();
			mBitmapForeground = null;
		}
		mBitmapCount = 0;
		for (int bitmapIndex = 0; bitmapIndex < getMaxBitmaps(); ++bitmapIndex) {
			if (mBitmapArray[bitmapIndex] != null) {
				mBitmapArray[bitmapIndex].recycle();
				mBitmapArray[bitmapIndex] = null;
				mDrawableRefArray[bitmapIndex] = -1;
				mSquareTypeRefArray[bitmapIndex] = -1;
			}
		}
	}
	/**
	 * Returns the cache slot for resID, rendering the drawable at width x height into a new
	 * ARGB_8888 bitmap only when no slot has that resID yet. The lookup matches on the resource
	 * alone, so a later request at another size gets the bitmap drawn at the first size. Returns
	 * -1 once all getMaxBitmaps slots are taken.
	 */
	public int getBitmapIndex(int width, int height, int resID) {
		for (int bitmapIndex = 0; bitmapIndex < mBitmapCount; ++bitmapIndex) {
			if (mDrawableRefArray[bitmapIndex] == resID)
				return bitmapIndex;
		}
		
		// All full size bitmaps !!!!!
		if (mBitmapCount < getMaxBitmaps()) {
			// load bitmap
			Drawable dr = getContext().getResources().getDrawable(resID);
			Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas cnv = new Canvas(textBitmap);
			dr.setBounds(0, 0, width, height);
			dr.draw(cnv);
			mBitmapArray[mBitmapCount] = textBitmap;
			mDrawableRefArray[mBitmapCount] = resID;
			++mBitmapCount;
			return mBitmapCount - 1;
		}
		// else no space left, return -1
		return -1;
	}
	/**
	 * Uses the same cache, but takes the size from the square with squareID (its extraSize when
	 * useExtra is set) and the pixel format from preference. A cache hit is returned even if
	 * squareID names no square. A miss for an unknown square returns -1 without loading.
	 */
	public int getBitmapIndex(int squareID, int resID, Bitmap.Config preference, boolean useExtra) {
		for (int bitmapIndex = 0; bitmapIndex < mBitmapCount; ++bitmapIndex) {
			if (mDrawableRefArray[bitmapIndex] == resID)
				return bitmapIndex;
		}
		
		// All full size bitmaps !!!!!
		if (mBitmapCount < getMaxBitmaps()) {
			GridSquareBase sq = getSquare(squareID);
			if (sq == null)
				return -1;
			
			// load bitmap
			Drawable dr = getContext().getResources().getDrawable(resID);
			short sizeX = sq.sizeX;
			short sizeY = sq.sizeY;
			if (useExtra) {
				sizeX = sq.extraSizeX;
				sizeY = sq.extraSizeY;
			}
			Bitmap textBitmap = Bitmap.createBitmap(sizeX, sizeY, preference);
			Canvas cnv = new Canvas(textBitmap);
			dr.setBounds(0, 0, sizeX, sizeY);
			dr.draw(cnv);
			mBitmapArray[mBitmapCount] = textBitmap;
			mDrawableRefArray[mBitmapCount] = resID;
			++mBitmapCount;
			return mBitmapCount - 1;
		}
		// else no space left, return -1
		return -1;
	}
	/**
	 * Renders the drawable scaled to the whole grid (mGridWidth x mGridHeight from
	 * refreshGridPositions, swapped when rotated). Does nothing while a background exists, so a
	 * new image needs clearAllBitmaps first.
	 */
	public void loadBackgroundImage(int resID) {
		if (mBitmapBackground == null) {
			Drawable dr = getContext().getResources().getDrawable(resID);
			Bitmap textBitmap;
			Canvas cnv;
			if (mRotate90Degrees) {
				textBitmap = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				cnv = new Canvas(textBitmap);
				dr.setBounds(0, 0, mGridHeight, mGridWidth);
			} else {
				textBitmap = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				cnv = new Canvas(textBitmap);
				dr.setBounds(0, 0, mGridWidth, mGridHeight);
			}

			dr.draw(cnv);
			mBitmapBackground = textBitmap;
		}
	}
	/**
	 * Same as loadBackgroundImage but in ARGB_4444, which takes 2 bytes per pixel instead of 4, at
	 * lower colour depth.
	 */
	public void loadBackgroundImage_LowQual(int resID) {
		if (mBitmapBackground == null) {
			Drawable dr = getContext().getResources().getDrawable(resID);
			Bitmap textBitmap;
			Canvas cnv;
			if (mRotate90Degrees) {
				textBitmap = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
				cnv = new Canvas(textBitmap);
				dr.setBounds(0, 0, mGridHeight, mGridWidth);
			} else {
				textBitmap = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
				cnv = new Canvas(textBitmap);
				dr.setBounds(0, 0, mGridWidth, mGridHeight);
			}

			dr.draw(cnv);
			mBitmapBackground = textBitmap;
		}
	}
	/**
	 * Same again in RGB_565: 2 bytes per pixel and no alpha channel.
	 */
	public void loadBackgroundImage_NoAlpha(int resID) {
		if (mBitmapBackground == null) {
			Drawable dr = getContext().getResources().getDrawable(resID);
			Bitmap textBitmap;
			Canvas cnv;
			if (mRotate90Degrees) {
				textBitmap = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.RGB_565);
				cnv = new Canvas(textBitmap);
				dr.setBounds(0, 0, mGridHeight, mGridWidth);
			} else {
				textBitmap = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.RGB_565);
				cnv = new Canvas(textBitmap);
				dr.setBounds(0, 0, mGridWidth, mGridHeight);
			}

			dr.draw(cnv);
			mBitmapBackground = textBitmap;
		}
	}
	/**
	 * Second background layer, drawn over the first and under all squares. It stays ARGB_8888 so
	 * it can blend.
	 */
	public void loadBackground2Image(int resID) {
		if (mBitmapBackground2 == null) {
			Drawable dr = getContext().getResources().getDrawable(resID);
			Bitmap textBitmap;
			Canvas cnv;
			if (mRotate90Degrees) {
				textBitmap = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				cnv = new Canvas(textBitmap);
				dr.setBounds(0, 0, mGridHeight, mGridWidth);
			} else {
				textBitmap = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				cnv = new Canvas(textBitmap);
				dr.setBounds(0, 0, mGridWidth, mGridHeight);
			}

			dr.draw(cnv);
			mBitmapBackground2 = textBitmap;
		}
	}
	/**
	 * Foreground layer, drawn after every square at alpha 255.
	 */
	public void loadForegroundImage(int resID) {
		if (mBitmapForeground == null) {
			Drawable dr = getContext().getResources().getDrawable(resID);
			Bitmap textBitmap;
			Canvas cnv;
			if (mRotate90Degrees) {
				textBitmap = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				cnv = new Canvas(textBitmap);
				dr.setBounds(0, 0, mGridHeight, mGridWidth);
			} else {
				textBitmap = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				cnv = new Canvas(textBitmap);
				dr.setBounds(0, 0, mGridWidth, mGridHeight);
			}

			dr.draw(cnv);
			mBitmapForeground = textBitmap;
		}
	}
	/**
	 * bitmapID is a drawable resource ID, or -1 to remove the square's base image. Loads go
	 * through the cache at the square's normal size. The square is invalidated only when its slot
	 * changes, and a full cache or an unknown square leaves it untouched.
	 */
	public void loadBaseImage(int squareID, int bitmapID) {
		if (bitmapID == -1) {
			// DELETE
			GridSquareBase sqq = getSquare(squareID);
			if (sqq != null) {
				sqq.baseImageID = -1;
				sqq.needsRendering = true;
				invalidate(sqq.posX, sqq.posY, sqq.posX + sqq.sizeX, sqq.posY + sqq.sizeY);
			}
		} else {
			// LOAD
			int id = getBitmapIndex(squareID, bitmapID, Bitmap.Config.ARGB_8888, false);
			if (id != -1) {
				GridSquareBase sq = getSquare(squareID);
				if (sq != null && sq.baseImageID != (short)id) {
					sq.baseImageID = (short)id;
					sq.needsRendering = true;
					invalidate(sq.posX, sq.posY, sq.posX + sq.sizeX, sq.posY + sq.sizeY);
				}
			}
		}
	}
	/**
	 * Follows the same pattern for the floater layer, also setting its type code and resetting
	 * floaterAlpha to 255 on change. Returns the square on delete (null if unknown) and on a
	 * successful load even when nothing changed. Returns null when the bitmap could not be cached.
	 */
	public GridSquareBase loadFloaterImage(int squareID, int bitmapID, short typeCode, Bitmap.Config preference) {
		if (bitmapID == -1) {
			// DELETE
			GridSquareBase sqq = getSquare(squareID);
			if (sqq != null) {
				sqq.floaterImageID = -1;
				sqq.floaterTypeID = -1;
				sqq.needsRendering = true;
				invalidate(sqq.posX, sqq.posY, sqq.posX + sqq.sizeX, sqq.posY + sqq.sizeY);
			}
			return sqq;
		} else {
			int id = getBitmapIndex(squareID, bitmapID, preference, false);
			if (id != -1) {
				GridSquareBase sq = getSquare(squareID);
				if (sq != null && (sq.floaterImageID != (short)id || sq.floaterTypeID != typeCode)) {
					sq.floaterImageID = (short)id;
					sq.floaterTypeID = typeCode;
					sq.needsRendering = true;
					sq.floaterAlpha = 255;
					invalidate(sq.posX, sq.posY, sq.posX + sq.sizeX, sq.posY + sq.sizeY);
				}
				return sq;
			}
			return null;
		}
	}
	/**
	 * The extra layer loads at extraSize, which equals the normal size unless the layout hook
	 * changed it. onDraw offsets it by extraShiftX and extraShiftY on top of the floater shift.
	 */
	public void loadExtraImage(int squareID, int bitmapID, Bitmap.Config preference) {
		if (bitmapID == -1) {
			// DELETE
			GridSquareBase sqq = getSquare(squareID);
			if (sqq != null) {
				sqq.extraImageID = -1;
				sqq.needsRendering = true;
				invalidate(sqq.posX, sqq.posY, sqq.posX + sqq.sizeX, sqq.posY + sqq.sizeY);
			}
		} else {
			// LOAD
			int id = getBitmapIndex(squareID, bitmapID, preference, true);
			if (id != -1) {
				GridSquareBase sq = getSquare(squareID);
				if (sq != null && sq.extraImageID != (short)id) {
					sq.extraImageID = (short)id;
					sq.needsRendering = true;
					invalidate(sq.posX, sq.posY, sq.posX + sq.sizeX, sq.posY + sq.sizeY);
				}
			}
		}
	}
	/**
	 * Highlight images are drawn at the floater's position, at alpha 255 or 128 depending on
	 * mPieceSelected.
	 */
	public void loadHighlightImage(int squareID, int bitmapID) {
		if (bitmapID == -1) {
			// DELETE
			GridSquareBase sqq = getSquare(squareID);
			if (sqq != null) {
				sqq.highlightImageID = -1;
				sqq.needsRendering = true;
				invalidate(sqq.posX, sqq.posY, sqq.posX + sqq.sizeX, sqq.posY + sqq.sizeY);
			}
		} else {
			// LOAD
			int id = getBitmapIndex(squareID, bitmapID, Bitmap.Config.ARGB_8888, false);
			if (id != -1) {
				GridSquareBase sq = getSquare(squareID);
				if (sq != null && sq.highlightImageID != (short)id) {
					sq.highlightImageID = (short)id;
					sq.needsRendering = true;
					invalidate(sq.posX, sq.posY, sq.posX + sq.sizeX, sq.posY + sq.sizeY);
				}
			}
		}
	}
	/**
	 * Linear search of the whole grid, empty squares included, returning the first square with
	 * that id or null.
	 */
	public GridSquareBase getSquare(int id) {
		for (int y = 0; y < gridDefinition.length; ++y) {
			for (int x = 0; x < gridDefinition[y].length; ++x) {
				if (gridDefinition[y][x].id == id)
					return gridDefinition[y][x];
			}
		}
		return null;
	}
	/**
	 * Bounds-checked access by column x and row y. Rows may differ in length, because the check
	 * uses the length of row y.
	 */
	public GridSquareBase getSquareFromGridPos(int x, int y) {
		if (y < gridDefinition.length && y >= 0 && x < gridDefinition[y].length && x >= 0)
			return gridDefinition[y][x];
		else
			return null;
	}
	/**
	 * Hit-tests the pointer against each square's half-open rectangle and records where inside it
	 * the pointer fell, as a percentage. Both percentages are reset to 0 when nothing is hit.
	 * Example: posX 100, sizeX 60 and pointer 130 give relativeX 30, and 30*100/60 = 50 percent.
	 */
	public GridSquareBase getSquareFromPointer(short pointerX, short pointerY) {
		m_selectionPctX = 0;
		m_selectionPctY = 0;
		for (int y = 0; y < gridDefinition.length; ++y) {
			for (int x = 0; x < gridDefinition[y].length; ++x) {
				if (pointerX >= gridDefinition[y][x].posX && pointerX < (gridDefinition[y][x].posX + gridDefinition[y][x].sizeX)
						&& pointerY >= gridDefinition[y][x].posY && pointerY < (gridDefinition[y][x].posY + gridDefinition[y][x].sizeY)) {
					int relativeX = pointerX - gridDefinition[y][x].posX;
					int relativeY = pointerY - gridDefinition[y][x].posY;
					// store the pointer position within the square as a percentage
					m_selectionPctX = (short)((relativeX * 100) / gridDefinition[y][x].sizeX);
					m_selectionPctY = (short)((relativeY * 100) / gridDefinition[y][x].sizeY);
					return gridDefinition[y][x];
				}
			}
		}
		return null;
	}
	/**
	 * The array must be at least the grid's shape. Values are stored as cache slot numbers
	 * directly, with no invalidation and no needsRendering change.
	 */
	public void setGridFloatImages(short[][] fImages) {
		for (int y = 0; y < gridDefinition.length; ++y) {
			for (int x = 0; x < gridDefinition[y].length; ++x) {
				gridDefinition[y][x].floaterImageID = fImages[y][x];
			}
		}
	}
	/**
	 * Same as setGridFloatImages, for the base layer.
	 */
	public void setGridBackImages(short[][] bImages) {
		for (int y = 0; y < gridDefinition.length; ++y) {
			for (int x = 0; x < gridDefinition[y].length; ++x) {
				gridDefinition[y][x].baseImageID = bImages[y][x];
			}
		}
	}
	/**
	 * Builds a new grid from parallel arrays indexed [row][column]. Each square gets its id, its
	 * column and row index, and the two size values. Rows may differ in length, but the layout
	 * reads row 0 and column 0 for its totals.
	 */
	public void defineGrid(short[][] ids, short[][] sizesX, short[][] sizesY) 
	{
		gridDefinition = new GridSquareBase[ids.length][];
		for (int y = 0; y < ids.length; ++y) {
			gridDefinition[y] = new GridSquareBase[ids[y].length];
		}
		for (int y = 0; y < ids.length; ++y) {
			for (int x = 0; x < ids[y].length; ++x) {
				gridDefinition[y][x] = new GridSquareBase(ids[y][x],(short)x,(short)y,sizesX[y][x],sizesY[y][x]);
			}
		}
	}
	/**
	 * Overwrites one field per square in place; the array must match the grid's shape. Positions
	 * are not recomputed until refreshGridPositions runs.
	 */
	public void setGridIDs(short[][] ids) {
		for (int y = 0; y < gridDefinition.length; ++y) {
			for (int x = 0; x < gridDefinition[y].length; ++x) {
				gridDefinition[y][x].id = ids[y][x];
			}
		}
	}
	/**
	 * Estate values are relative weights that refreshGridPositions turns into pixel sizes.
	 */
	public void setGridEstateX(short[][] esX) {
		for (int y = 0; y < gridDefinition.length; ++y) {
			for (int x = 0; x < gridDefinition[y].length; ++x) {
				gridDefinition[y][x].estateX = esX[y][x];
			}
		}
	}
	public void setGridEstateY(short[][] esY) {
		for (int y = 0; y < gridDefinition.length; ++y) {
			for (int x = 0; x < gridDefinition[y].length; ++x) {
				gridDefinition[y][x].estateY = esY[y][x];
			}
		}
	}
	/**
	 * Searches only importantSquares, so it uses the squares as of the last refreshGridPositions
	 * and never finds an empty one.
	 */
	public GridSquareBase getSquareOfSquareID(short squareID) {
		for (int squareIndex = 0; squareIndex < importantSquares.length; ++squareIndex) {
			if (importantSquares[squareIndex].id == squareID)
				return importantSquares[squareIndex];
		}
		// else no results
		return null;
	}
	/**
	 * Returns the first important square whose floater type matches. Several squares may share a
	 * type, as setBeingAnimated_FloatType allows.
	 */
	public GridSquareBase getSquareOfFloaterID(short floaterID) {
		for (int squareIndex = 0; squareIndex < importantSquares.length; ++squareIndex) {
			if (importantSquares[squareIndex].floaterTypeID == floaterID)
				return importantSquares[squareIndex];
		}
		// else no results
		return null;
	}
	
	// ------------------------------------------------ PAINT ----------------------------------------------------
	protected final Paint mPaint = new Paint();
	/**
	 * Pixel size of the laid-out grid, summed in refreshGridPositions. The full-grid background
	 * and foreground bitmaps are created at this size.
	 */
	protected int mGridWidth = 0;
	protected int mGridHeight = 0;
	/**
	 * Draws in layers so that moving pieces appear over still ones: backgrounds, every base image,
	 * floaters that are still, floaters that are animated or forced last, then the foreground.
	 * Base and still-floater draws happen only for squares flagged needsRendering, and all flags
	 * are cleared at the end.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewInitialised == false || gridDefinition == null)
			return;
		// The options are read once, so they hold for the whole frame.
		boolean renderHighlights = getRenderHighlights();
		boolean renderHighlightsOnAnim = ( getRenderHighlightsOnAnim() && renderHighlights );
		boolean renderHighlightsAfter = getRenderHighlightsLast();
		boolean renderHighlightsAlways = getRenderHighlightsAlways();
		Rect clip = canvas.getClipBounds();
		// pre mark animated squares dirty
		Rect test = new Rect();
		mPaint.setAlpha(255);
		// very to fix rendering overlaps where processor action has overflowed rendering
		// marks all other rects as dirty for currently dirty animating ones, as may have issues caused by them!
		for (int squareIndex = 0; squareIndex < importantSquares.length; ++squareIndex) {
			short aX = importantSquares[squareIndex].posX;
			short aY = importantSquares[squareIndex].posY;
			test.set(aX, aY, aX + importantSquares[squareIndex].sizeX, aY + importantSquares[squareIndex].sizeY);
			// Any square overlapping the invalidated clip area is repainted, because the
			// backgrounds drawn next cover that area.
			if (test.intersects(clip.left, clip.top, clip.right, clip.bottom))
				importantSquares[squareIndex].needsRendering = true;
		}
		if (mBitmapBackground != null) {
			// In the rotated layout the last square of the last row is the top-left one, so the
			// bitmap is anchored there; otherwise it is anchored at square [0][0].
			if (mRotate90Degrees)
				canvas.drawBitmap(mBitmapBackground, gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posX, gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posY, mPaint);
			else
				canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
		}
		if (mBitmapBackground2 != null) {
			if (mRotate90Degrees)
				canvas.drawBitmap(mBitmapBackground2, gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posX, gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posY, mPaint);
			else
				canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
		}
		// ****** GUI New Rendering ******

		for (int squareIndex = 0; squareIndex < importantSquares.length; ++squareIndex) {
			// Base images go down for all squares first, so no floater is covered by a neighbour's
			// base.
			if (importantSquares[squareIndex].baseImageID >= 0) {
				if (importantSquares[squareIndex].needsRendering == true) 
				{
					// base
					mPaint.setAlpha(importantSquares[squareIndex].baseAlpha);
					canvas.drawBitmap(mBitmapArray[importantSquares[squareIndex].baseImageID], importantSquares[squareIndex].posX, importantSquares[squareIndex].posY, mPaint);
				}
			}
		}
		for (int squareIndex = 0; squareIndex < importantSquares.length; ++squareIndex) {
			if (importantSquares[squareIndex].floaterImageID >= 0) {
				// not self animating (applies to static floaters)
				if (importantSquares[squareIndex].beingAnimated == false && importantSquares[squareIndex].forceRenderLast == false && importantSquares[squareIndex].needsRendering == true) {
					// Still floaters use the fixed rotation, applied about the centre of the
					// shifted square and undone by restore after all layers of this square.
					if (importantSquares[squareIndex].floaterRotation_Fixed != 0) {
						canvas.save();
						canvas.rotate(importantSquares[squareIndex].floaterRotation_Fixed, importantSquares[squareIndex].posX + importantSquares[squareIndex].floaterShiftX + importantSquares[squareIndex].sizeX / 2, importantSquares[squareIndex].posY + importantSquares[squareIndex].floaterShiftY + importantSquares[squareIndex].sizeY / 2);
					}
					// floater
					if (renderHighlights && !renderHighlightsAfter && importantSquares[squareIndex].highlightImageID >= 0 && 
							(importantSquares[squareIndex].floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
						// A selected piece's highlight is opaque; a highlighted but unselected one
						// is drawn half transparent at 128.
						if (mPieceSelected)
							mPaint.setAlpha(255);
						else
							mPaint.setAlpha(128);
						canvas.drawBitmap(mBitmapArray[importantSquares[squareIndex].highlightImageID], importantSquares[squareIndex].posX + importantSquares[squareIndex].floaterShiftX, importantSquares[squareIndex].posY + importantSquares[squareIndex].floaterShiftY, mPaint);
					}
					mPaint.setAlpha(importantSquares[squareIndex].floaterAlpha);
					canvas.drawBitmap(mBitmapArray[importantSquares[squareIndex].floaterImageID], importantSquares[squareIndex].posX + importantSquares[squareIndex].floaterShiftX, importantSquares[squareIndex].posY + importantSquares[squareIndex].floaterShiftY, mPaint);
					// extra
					if (importantSquares[squareIndex].extraImageID >= 0) {
						// A failure while drawing the extra image is caught, so the remaining
						// squares of the frame are still drawn.
						try {
							mPaint.setAlpha(importantSquares[squareIndex].extraAlpha);
							canvas.drawBitmap(mBitmapArray[importantSquares[squareIndex].extraImageID], importantSquares[squareIndex].posX + importantSquares[squareIndex].floaterShiftX + importantSquares[squareIndex].extraShiftX, importantSquares[squareIndex].posY + importantSquares[squareIndex].floaterShiftY + importantSquares[squareIndex].extraShiftY, mPaint);
						} catch (Throwable t) {
							importantSquares[squareIndex].extraImageID = importantSquares[squareIndex].extraImageID;
						}
					}
					// The same highlight, drawn after instead of before when
					// getRenderHighlightsLast is true.
					if (renderHighlights && renderHighlightsAfter && importantSquares[squareIndex].highlightImageID >= 0 && 
							(importantSquares[squareIndex].floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
						if (mPieceSelected)
							mPaint.setAlpha(255);
						else
							mPaint.setAlpha(128);
						canvas.drawBitmap(mBitmapArray[importantSquares[squareIndex].highlightImageID], importantSquares[squareIndex].posX + importantSquares[squareIndex].floaterShiftX, importantSquares[squareIndex].posY + importantSquares[squareIndex].floaterShiftY, mPaint);
					}

					if (importantSquares[squareIndex].floaterRotation_Fixed != 0) {
						canvas.restore();
					}
				}
			}
		}
		// new high order sorted animation high top rendering
		for (int squareIndex = 0; squareIndex < importantSquares.length; ++squareIndex) {
			// Animated and forceRenderLast squares are drawn whether or not needsRendering is set.
			// They use the live floaterRotation from drag shifting instead of the fixed one.
			if (importantSquares[squareIndex].floaterImageID >= 0) {
				if (importantSquares[squareIndex].beingAnimated || importantSquares[squareIndex].forceRenderLast) {
					// floater
					if (importantSquares[squareIndex].floaterRotation != 0) {
						canvas.save();
						canvas.rotate(importantSquares[squareIndex].floaterRotation, importantSquares[squareIndex].posX + importantSquares[squareIndex].floaterShiftX + importantSquares[squareIndex].sizeX / 2, importantSquares[squareIndex].posY + importantSquares[squareIndex].floaterShiftY + importantSquares[squareIndex].sizeY / 2);
					}

					// Needs renderHighlightsOnAnim, which already includes getRenderHighlights.
					if (renderHighlightsOnAnim && !renderHighlightsAfter && importantSquares[squareIndex].highlightImageID >= 0 && 
							(importantSquares[squareIndex].floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
						if (mPieceSelected)
							mPaint.setAlpha(255);
						else
							mPaint.setAlpha(128);
						canvas.drawBitmap(mBitmapArray[importantSquares[squareIndex].highlightImageID], importantSquares[squareIndex].posX + importantSquares[squareIndex].floaterShiftX, importantSquares[squareIndex].posY + importantSquares[squareIndex].floaterShiftY, mPaint);
					}
					mPaint.setAlpha(importantSquares[squareIndex].floaterAlpha);
					canvas.drawBitmap(mBitmapArray[importantSquares[squareIndex].floaterImageID], importantSquares[squareIndex].posX + importantSquares[squareIndex].floaterShiftX, importantSquares[squareIndex].posY + importantSquares[squareIndex].floaterShiftY, mPaint);
					// extra
					if (importantSquares[squareIndex].extraImageID >= 0) {
						try {
							mPaint.setAlpha(importantSquares[squareIndex].extraAlpha);
							canvas.drawBitmap(mBitmapArray[importantSquares[squareIndex].extraImageID], importantSquares[squareIndex].posX + importantSquares[squareIndex].floaterShiftX + importantSquares[squareIndex].extraShiftX, importantSquares[squareIndex].posY + importantSquares[squareIndex].floaterShiftY + importantSquares[squareIndex].extraShiftY, mPaint);
						} catch (Throwable t) {
							importantSquares[squareIndex].extraImageID = importantSquares[squareIndex].extraImageID;
						}
						// The paint alpha is put back to 255 after drawing an extra image here.
						mPaint.setAlpha(255);
					}
					if (renderHighlightsOnAnim && renderHighlightsAfter && importantSquares[squareIndex].highlightImageID >= 0 && 
							(importantSquares[squareIndex].floaterTypeID == mHighlightedID || renderHighlightsAlways)) {
						if (mPieceSelected)
							mPaint.setAlpha(255);
						else
							mPaint.setAlpha(128);
						canvas.drawBitmap(mBitmapArray[importantSquares[squareIndex].highlightImageID], importantSquares[squareIndex].posX + importantSquares[squareIndex].floaterShiftX, importantSquares[squareIndex].posY + importantSquares[squareIndex].floaterShiftY, mPaint);
					}
					if (importantSquares[squareIndex].floaterRotation != 0) {
						canvas.restore();
					}
				}
			}
			// Cleared for every important square, drawn or not, so the next frame repaints only
			// what the clip test or the loaders mark again.
			importantSquares[squareIndex].needsRendering = false;
		}
		// Drawn last and opaque, over every square, anchored like the backgrounds.
		if (mBitmapForeground != null) {
			mPaint.setAlpha(255);
			if (mRotate90Degrees)
				canvas.drawBitmap(mBitmapForeground, gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posX, gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posY, mPaint);
			else
				canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
		}
	}
	
	/**
	 * The first parameter reports whether this view gained focus. It is kept for
	 * getRenderHighlights, and the whole view is redrawn so highlights appear or vanish.
	 */
	@Override
	protected void onFocusChanged(boolean hasWindowFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(hasWindowFocus, direction, previouslyFocusedRect);
		mHasFocus = hasWindowFocus;
		invalidate();
	}
	
	/**
	 * Runs only once mViewInitialised is true. The steps run in order: store the size, reset
	 * rotation, let the subclass prepare, lay out the grid (which recycles all cached bitmaps),
	 * then call refreshBoardState(false).
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		if (mViewInitialised == false)
			return;
		mControlWidth = w;
		mControlHeight = h;
		
		// Set the movement mode flag
		mRotate90Degrees = false;
		
		// Accept focus
		setFocusable(true);

		onSizeChangedSpecific( w,  h);
		
		// Populate grid sets params and bitmaps for drawing
		refreshGridPositions(w, h);

		// refresh check lists and board state display
		refreshBoardState(false);
	}
	/**
	 * onSizeChangedSpecific is called before the layout on each size change; refreshBoardState is
	 * called right after it with false.
	 */
	public abstract void onSizeChangedSpecific(int w, int h);
	public abstract void refreshBoardState(boolean invertNow);
	
	/** OPTIONAL OVERRIDE **/
	public boolean selectPieceFromPointer(short mx, short my) {
		// Returns false with no change when the game is over. Otherwise it clears the selection
		// and picks the square under the pointer. If there is no square, or the square has no
		// floater (floaterTypeID -1), nothing is selected.
		if (isGameOver())
			return false;
		mHighlightedID = -1;
		mPieceSelected = false;
		GridSquareBase sq = getSquareFromPointer(mx, my);
		if (sq != null && sq.floaterTypeID != -1) {
			// Sets mHighlightedID and the animated set according to mFloaterTypeBasedMovement.
			if (mFloaterTypeBasedMovement) {
				mHighlightedID = sq.floaterTypeID;
				setBeingAnimated_FloatType(mHighlightedID);
			} else {
				mHighlightedID = sq.id;
				setBeingAnimated_SquareID(mHighlightedID);
			}
			m_movesMadeThisDrag = 0;
			mPieceSelected = true;
			mDragStartX = mx;
			mDragStartY = my;
			// A zero shift invalidates the area around the picked pieces, so they repaint as
			// selected.
			setDragShift(0,0,0,false);
			return true;
		}
		return false;
	}
	
	/** SPRITE SHIFT **/
	public void setDragShift(int x, int y, float rot, boolean enlarge) {
		// Applies one shift and rotation to every beingAnimated square and invalidates the union
		// of their old and new rectangles. The 9999 and 0 start values are replaced by the first
		// square found; with no animated squares the rectangle stays inverted.
		int animLeft = 9999;
		int animTop = 9999;
		int animRight = 0;
		int animBottom = 0;
		for (int squareIndex = 0; squareIndex < importantSquares.length; ++squareIndex) {
			if (importantSquares[squareIndex].beingAnimated) {
				int posX = importantSquares[squareIndex].posX;
				int posY = importantSquares[squareIndex].posY;
				int szX = importantSquares[squareIndex].sizeX;
				int szY = importantSquares[squareIndex].sizeY;
				// Rotated sprites reach past their square, so the box is widened to the longer
				// side times 10/7 and kept centred. Example: 60x60 becomes 600/7 = 85 pixels,
				// moved left and up by (85-60)/2 = 12. That covers the roughly 84.9-pixel diagonal
				// of a 60-pixel square turned 45 degrees.
				if (enlarge) {
					if (szX <= szY)
						szX = szY;
					szX = (szX * 10) / 7;
					szY = szX;
					posX = posX - ((szX - importantSquares[squareIndex].sizeX) / 2);
					posY = posY - ((szY - importantSquares[squareIndex].sizeY) / 2);
				}
				// Bounds are taken both before and after the new shift, so the area the image
				// leaves is repainted too.
				if (posX + importantSquares[squareIndex].floaterShiftX < animLeft) 
					animLeft = posX + importantSquares[squareIndex].floaterShiftX;
				if (posY + importantSquares[squareIndex].floaterShiftY < animTop) 
					animTop = posY + importantSquares[squareIndex].floaterShiftY;
				if (posX + importantSquares[squareIndex].floaterShiftX + szX > animRight) 
					animRight = posX + importantSquares[squareIndex].floaterShiftX + szX;
				if (posY + importantSquares[squareIndex].floaterShiftY + szY > animBottom) 
					animBottom = posY + importantSquares[squareIndex].floaterShiftY + szY;
				
				importantSquares[squareIndex].floaterShiftX = (short)x;
				importantSquares[squareIndex].floaterShiftY = (short)y;
				importantSquares[squareIndex].floaterRotation = rot;

				if (posX + importantSquares[squareIndex].floaterShiftX < animLeft) 
					animLeft = posX + importantSquares[squareIndex].floaterShiftX;
				if (posY + importantSquares[squareIndex].floaterShiftY < animTop) 
					animTop = posY + importantSquares[squareIndex].floaterShiftY;
				if (posX + importantSquares[squareIndex].floaterShiftX + szX > animRight) 
					animRight = posX + importantSquares[squareIndex].floaterShiftX + szX;
				if (posY + importantSquares[squareIndex].floaterShiftY + szY > animBottom) 
					animBottom = posY + importantSquares[squareIndex].floaterShiftY + szY;
			}
		}

		// smallest rect possible
		invalidate(animLeft, animTop, animRight, animBottom);
	}
	/**
	 * Single-square form without rotation or enlargement, used by the multi-move and drop
	 * animations. It does nothing for a square that is not beingAnimated. A zero shift without
	 * forceRefresh leaves the previous shift and rotation in place.
	 */
	public void setDragShift_Single(GridSquareBase gs, int x, int y, boolean forceRefresh) {
		if (gs.beingAnimated) {
			if (x != 0 || y != 0 || forceRefresh) {
				int animLeft = 9999;
				int animTop = 9999;
				int animRight = 0;
				int animBottom = 0;

				if (gs.posX + gs.floaterShiftX < animLeft) 
					animLeft = gs.posX + gs.floaterShiftX;
				if (gs.posY + gs.floaterShiftY < animTop) 
					animTop = gs.posY + gs.floaterShiftY;
				if (gs.posX + gs.floaterShiftX + gs.sizeX > animRight) 
					animRight = gs.posX + gs.floaterShiftX + gs.sizeX;
				if (gs.posY + gs.floaterShiftY + gs.sizeY > animBottom) 
					animBottom = gs.posY + gs.floaterShiftY + gs.sizeY;


				gs.floaterShiftX = (short)x;
				gs.floaterShiftY = (short)y;
				gs.floaterRotation = 0;

				if (gs.posX + gs.floaterShiftX < animLeft) 
					animLeft = gs.posX + gs.floaterShiftX;
				if (gs.posY + gs.floaterShiftY < animTop) 
					animTop = gs.posY + gs.floaterShiftY;
				if (gs.posX + gs.floaterShiftX + gs.sizeX > animRight) 
					animRight = gs.posX + gs.floaterShiftX + gs.sizeX;
				if (gs.posY + gs.floaterShiftY + gs.sizeY > animBottom) 
					animBottom = gs.posY + gs.floaterShiftY + gs.sizeY;

				invalidate(animLeft, animTop, animRight, animBottom);
			}
		}
	}

	/** ANIMATED SQUARE MARKING FOR RENDERING **/
	public void setBeingAnimated_SquareID(int id) {
		// Adds one square to the animated set without clearing any others.
		GridSquareBase sq = getSquare(id);
		if (sq != null) {
			sq.beingAnimated = true;
		}
	}
	/**
	 * frameAnimOffset staggers a square in frame and drop animations: frames use tick plus offset,
	 * drops use tick minus offset. With offset 2, a frame animation shows frame 2 on its first
	 * tick, while a drop holds the square still for its first two ticks.
	 */
	public void setFrameAnimOffset_SquareID(int id, int offset) {
		GridSquareBase sq = getSquare(id);
		if (sq != null) {
			sq.frameAnimOffset = (short)offset;
		}
	}
	/**
	 * Marks every square carrying floater type id as animated and clears the flag on all others,
	 * so one type can move several squares together.
	 */
	public void setBeingAnimated_FloatType(short id) {
		for (int y = 0; y < gridDefinition.length; ++y) {
			for (int x = 0; x < gridDefinition[y].length; ++x) {
				gridDefinition[y][x].beingAnimated = false;
				if (gridDefinition[y][x].floaterTypeID == id)
					gridDefinition[y][x].beingAnimated = true;
			}
		}
	}
	/**
	 * Prepares a square for ANIMATION_MOVE_MULTI by recording its start and the pixel distance to
	 * the target square. Example: posX 100 moving to a square at posX 220 gives animShiftX 120.
	 * Unknown ids change nothing.
	 */
	public void setBeingAnimated_FromTo(int idFrom, int idTo) {
		GridSquareBase sq = getSquare(idFrom);
		GridSquareBase sq2 = getSquare(idTo);
		if (sq != null && sq2 != null) {
			sq.beingAnimated = true;
			sq.animStartX = sq.posX;
			sq.animStartY = sq.posY;
			sq.animShiftX = (short)(sq2.posX - sq.animStartX);
			sq.animShiftY = (short)(sq2.posY - sq.animStartY);
		}
	}
	/**
	 * Same as setBeingAnimated_FromTo, but with a pixel target instead of a target square.
	 */
	public void setBeingAnimated_FromToXY(int idFrom, int X, int Y) {
		GridSquareBase sq = getSquare(idFrom);
		if (sq != null) {
			sq.beingAnimated = true;
			sq.animStartX = sq.posX;
			sq.animStartY = sq.posY;
			sq.animShiftX = (short)(X - sq.animStartX);
			sq.animShiftY = (short)(Y - sq.animStartY);
		}
	}
	/**
	 * The shift is measured from fromX and fromY, while drawing adds it to the square's own posX
	 * and posY.
	 */
	public void setBeingAnimated_FromXYToXY(int idFrom, int fromX, int fromY, int toX, int toY) {
		GridSquareBase sq = getSquare(idFrom);
		if (sq != null) {
			sq.beingAnimated = true;
			sq.animStartX = (short)fromX;
			sq.animStartY = (short)fromY;
			sq.animShiftX = (short)(toX - sq.animStartX);
			sq.animShiftY = (short)(toY - sq.animStartY);
		}
	}
	/**
	 * posX and posY become (toX, toY) and keep that value until refreshGridPositions runs again.
	 * animShift points from there back to the old position, so ANIMATION_MOVE_MULTI draws the
	 * square travelling from (toX, toY) to where it was.
	 */
	public void setBeingAnimated_FromToXY_Reverse(int idFrom, int toX, int toY) {
		GridSquareBase sq = getSquare(idFrom);
		if (sq != null) {
			sq.beingAnimated = true;
			sq.animStartX = (short) toX;
			sq.animStartY = (short) toY;
			sq.animShiftX = (short)(sq.posX - toX);
			sq.animShiftY = (short)(sq.posY - toY);
			sq.posX = (short) toX;
			sq.posY = (short) toY;
		}
	}
	
	/** Auto Pull Drop **/
	public void setupAnimation_Drop_Auto(int idFrom, int idTo, float speedScaler, int intervalTime) {
		// Marks the source square, then starts a gravity drop toward the target square's offset.
		// Ticks run until every animated square has landed. If either square is unknown, the
		// animation state is not touched, although the source flag may already be set.
		setBeingAnimated_SquareID(idFrom);
		GridSquareBase sq = getSquare(idFrom);
		GridSquareBase sq2 = getSquare(idTo);
		if (sq != null && sq2 != null) {
			viewAccessMode = MODE_ANIMATING;
			m_animationPassive = false;
			m_animationType = ANIMATION_MOVE_DROP;
			m_animationFrameTime = intervalTime;
			m_animateMoveIntervalsPassed = 0;
			m_animateFrameRepeats = 0;
			m_animateMoveStartShiftX = 0;
			m_animateMoveStartShiftY = 0;
			m_animateMoveEndShiftX = sq2.posX - sq.posX;
			m_animateMoveEndShiftY = sq2.posY - sq.posY;
			m_animateRotateStart = 0;
			m_animateRotateEnd = 0;
			// 10000 is a cap, not a duration: the drop branch of animationUpdate ends the
			// animation itself once all squares land.
			m_animateMoveIntervalsMax = 10000;
			m_animateMoveDropSpeedScaler = speedScaler;
			if (m_animateMoveIntervalsMax <= 1)
				m_animateMoveIntervalsMax = 2;
			// The first tick is scheduled here; animationUpdate schedules the later ones.
			if (mRedrawHandler != null)
				mRedrawHandler.sleep(m_animationFrameTime);
		}
	}
	/** Auto move **/
	public void setupAnimation_Auto(int idFrom, int idTo, float rotationStart, float rotationEnd, int intervalCount, int intervalTime) {
		// Moves the floaters of all animated squares by the distance from the source square to the
		// target square, over intervalCount ticks of intervalTime ms with sine easing. They turn
		// from rotationStart to rotationEnd, and the redraw box is enlarged while rotating.
		setBeingAnimated_SquareID(idFrom);
		GridSquareBase sq = getSquare(idFrom);
		GridSquareBase sq2 = getSquare(idTo);
		if (sq != null && sq2 != null) {
			viewAccessMode = MODE_ANIMATING;
			m_animationPassive = false;
			m_animationType = ANIMATION_MOVE;
			m_animationFrameTime = intervalTime;
			m_animateMoveIntervalsPassed = 0;
			m_animateFrameRepeats = 0;
			m_animateMoveStartShiftX = 0;
			m_animateMoveStartShiftY = 0;
			m_animateMoveEndShiftX = sq2.posX - sq.posX;
			m_animateMoveEndShiftY = sq2.posY - sq.posY;
			m_animateRotateStart = rotationStart;
			m_animateRotateEnd = rotationEnd;
			sq.floaterRotation = m_animateRotateStart;
			// At least two intervals, so the easing has a distinct start and end.
			m_animateMoveIntervalsMax = intervalCount;
			if (m_animateMoveIntervalsMax <= 1)
				m_animateMoveIntervalsMax = 2;
			if (mRedrawHandler != null)
				mRedrawHandler.sleep(m_animationFrameTime);
		}
	}
	
	/** ANIMATION SUPPORT **/
	public static final int ANIMATION_MAX_FRAMES = 20;
	/**
	 * Animation type codes, stored in m_animationType. Their values match the
	 * MESSAGE_ANIMATION_COMPLETE_ codes, which is how animationUpdate picks the completion
	 * message.
	 */
	public static final int ANIMATION_FRAME = 1;
	public static final int ANIMATION_ALPHA = 2;
	public static final int ANIMATION_CUSTOM = 3;
	public static final int ANIMATION_MOVE = 0;
	public static final int ANIMATION_MOVE_DROP = 4;
	public static final int ANIMATION_MOVE_MULTI = 5;
	/**
	 * Layer targets for frame and alpha animations, held in m_animateFrameType. They form a
	 * separate code set from the animation types, despite sharing values.
	 */
	public static final int ANIMATION_FRAME_FLOATER = 0;
	public static final int ANIMATION_FRAME_BASE = 1;
	public static final int ANIMATION_FRAME_HIGHLIGHT = 2;
	public static final int ANIMATION_FRAME_EXTRA = 3;
	/**
	 * Passive animations run in MODE_GAMEPLAY, so touches keep working. They end without calling
	 * the game hooks or sending a message.
	 */
	protected boolean m_animationPassive;
	protected int m_animationType;
	protected long m_animationFrameTime = 20; // ms
	protected int m_animateMoveIntervalsMax;
	/**
	 * Tick counter running from 0 to m_animateMoveIntervalsMax. The frame and alpha setups start
	 * it at -1 because they call animationUpdate at once, which raises it to 0 before use.
	 */
	protected int m_animateMoveIntervalsPassed;
	protected int m_animateMoveStartShiftX;
	protected int m_animateMoveStartShiftY;
	protected int m_animateMoveEndShiftX;
	protected int m_animateMoveEndShiftY;
	protected float m_animateRotateStart;
	protected float m_animateRotateEnd;
	/**
	 * -1 repeats forever, a positive count repeats that many more times, and 0 stops at the end.
	 */
	protected int m_animateFrameRepeats;
	/**
	 * 1 or -1, flipped on each repeat. Only the alpha animation reads it, which makes its repeats
	 * run back and forth.
	 */
	protected int m_animationDirection;
	/**
	 * One drawable resource ID per frame; -1 removes the image for that frame.
	 */
	protected int[] m_animateFrameDrawableIDs;
	protected int m_animateFrameType;
	protected int m_animateAlphaStart;
	protected int m_animateAlphaEnd;
	protected float m_animateMoveDropSpeedScaler;
	/**
	 * Clears only the flag: shifts and rotations stay as they are and nothing is invalidated.
	 */
	public void clearBeingAnimated() {
		for (int y = 0; y < gridDefinition.length; ++y) {
			for (int x = 0; x < gridDefinition[y].length; ++x) {
				gridDefinition[y][x].beingAnimated = false;
			}
		}
	}
	protected void setViewAccessMode(int mode) {
		viewAccessMode = mode;
	}
	/**
	 * Squares must first be flagged and given animShift by the setBeingAnimated_From methods. Each
	 * tick sets their floaterShift to the eased fraction of that shift.
	 */
	public void setupAnimation_Multi(int intervalCount, int intervalTime) 
	{
		// animates every square flagged beingAnimated by its own anim shift
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_MULTI;
		m_animationFrameTime = intervalTime;
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;
		m_animateMoveIntervalsMax = intervalCount;
		if (m_animateMoveIntervalsMax <= 1)
			m_animateMoveIntervalsMax = 2;
		if (mRedrawHandler != null)
			mRedrawHandler.sleep(m_animationFrameTime);
	}
	/**
	 * Explicit form of the eased move for all animated squares. The shift runs from (startX,
	 * startY) to (startX + endX, startY + endY), because the eased fraction scales only the end
	 * values and the start is added on.
	 */
	public void setupAnimation(int startX, int startY, int endX, int endY, float rotationStart, float rotationEnd, int intervalCount, int intervalTime) {
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE;
		m_animationFrameTime = intervalTime;
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = startX;
		m_animateMoveStartShiftY = startY;
		m_animateMoveEndShiftX = endX;
		m_animateMoveEndShiftY = endY;
		m_animateRotateStart = rotationStart;
		m_animateRotateEnd = rotationEnd;
		m_animateMoveIntervalsMax = intervalCount;
		if (m_animateMoveIntervalsMax <= 1)
			m_animateMoveIntervalsMax = 2;
		if (mRedrawHandler != null)
			mRedrawHandler.sleep(m_animationFrameTime);
	}
	/**
	 * framePlace picks the layer: ANIMATION_FRAME_BASE, ANIMATION_FRAME_HIGHLIGHT, or anything
	 * else for the floater. With 4 frames and 2 extra frames the run ticks 0 to 5. Ticks 4 and 5
	 * fall outside the array, so the last frame stays unless frameAnimOffset shifts a square into
	 * range.
	 */
	public void setupAnimation_Frame(int[] frames, int extraFrames, int framePlace, int frameRepeats, int intervalTime, boolean passive) {
		m_animationPassive = passive;
		if (passive)
			viewAccessMode = MODE_GAMEPLAY;
		else
			viewAccessMode = MODE_ANIMATING;
		m_animationType = ANIMATION_FRAME;
		m_animateFrameType = framePlace;
		m_animationFrameTime = intervalTime;
		m_animateFrameRepeats = frameRepeats;
		m_animateMoveIntervalsPassed = -1; //Start at zero
		m_animateMoveIntervalsMax = frames.length-1+extraFrames;
		m_animateFrameDrawableIDs = frames;
		// Runs the first tick now, so frame 0 shows at once instead of after intervalTime.
		animationUpdate();
	}
	/**
	 * Explicit gravity drop for all animated squares: the vertical offset from startY grows as
	 * (ticks * speedScaler) squared until it reaches endY, with X held at startX. Example:
	 * speedScaler 2 gives offsets of 4, 16 and 36 pixels after ticks 1, 2 and 3.
	 */
	public void setupAnimation_Drop(int startX, int startY, int endX, int endY, float speedScaler, int intervalTime) {
		viewAccessMode = MODE_ANIMATING;
		m_animationPassive = false;
		m_animationType = ANIMATION_MOVE_DROP;
		m_animationFrameTime = intervalTime;
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = startX;
		m_animateMoveStartShiftY = startY;
		m_animateMoveEndShiftX = endX;
		m_animateMoveEndShiftY = endY;
		m_animateRotateStart = 0;
		m_animateRotateEnd = 0;
		m_animateMoveIntervalsMax = 10000;
		m_animateMoveDropSpeedScaler = speedScaler;
		if (m_animateMoveIntervalsMax <= 1)
			m_animateMoveIntervalsMax = 2;
		if (mRedrawHandler != null)
			mRedrawHandler.sleep(m_animationFrameTime);
	}
	/**
	 * alphaPlace picks the base, the extra or (anything else) the floater alpha. Without repeats
	 * the value runs linearly from startAlpha to endAlpha over intervalCount ticks. Each repeat
	 * flips direction, so frameRepeats 1 fades one way and then back.
	 */
	public void setupAnimation_Alpha(int startAlpha, int endAlpha, int alphaPlace, int intervalCount, int frameRepeats, int intervalTime, boolean passive) {
		m_animationPassive = passive;
		if (passive)
			viewAccessMode = MODE_GAMEPLAY;
		else
			viewAccessMode = MODE_ANIMATING;
		m_animationType = ANIMATION_ALPHA;
		m_animateFrameType = alphaPlace;
		m_animationFrameTime = intervalTime;
		m_animateFrameRepeats = frameRepeats;
		m_animationDirection = 1;
		m_animateMoveIntervalsPassed = -1; //Start at zero
		m_animateMoveIntervalsMax = intervalCount;
		m_animateAlphaStart = startAlpha;
		m_animateAlphaEnd = endAlpha;
		animationUpdate();
	}
	/**
	 * Called once a blocking animation has finished and no further one was started:
	 * postAnimationRefreshBoardState(false) runs after the completion message.
	 * gameSpecificGetNextAnimation returns whether another animation follows.
	 */
	public abstract void postAnimationRefreshBoardState(boolean invert);
	public abstract boolean gameSpecificGetNextAnimation();
	/**
	 * One animation tick, run by RefreshHandler or directly by the frame and alpha setups. It acts
	 * only in MODE_ANIMATING, or for a passive animation in MODE_GAMEPLAY. It either ends the
	 * animation, after any repeats, or advances one interval and schedules the next tick.
	 */
	public  void animationUpdate() {
	    if ((viewAccessMode == MODE_ANIMATING) || 
	    		(viewAccessMode == MODE_GAMEPLAY && m_animationPassive == true)) {
			//Are we moving?
    		if (m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax && 
    				m_animationType != ANIMATION_MOVE && m_animationType != ANIMATION_MOVE_MULTI) {
    			// Only the frame, alpha, drop and custom types repeat; moves always end. A repeat
    			// restarts the counter at -1, so the next tick is interval 0 again.
    			boolean doRepeat = false;
    			if (m_animateFrameRepeats == -1)
    				doRepeat = true;
    			else if (m_animateFrameRepeats > 0) {
    				doRepeat = true;
    				m_animateFrameRepeats--;
    			}
    			if (doRepeat) {
    				m_animateMoveIntervalsPassed = -1;
    				m_animationDirection = -m_animationDirection;
    			}  
    		}		
			// The end has been reached and no repeat restarted the counter.
			if (m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax){
				if (m_animationPassive == false) {
					// Non-passive end: the subclass applies the move, then may start another
					// animation. Only if it does not is the activity told and input reopened.
					gameSpecificMakeMove(false);
					if (gameSpecificGetNextAnimation() == false) {
						// The message code is MESSAGE_ANIMATION_COMPLETE_MOVE (0) plus the type,
						// so an ALPHA animation (2) sends MESSAGE_ANIMATION_COMPLETE_ALPHA (2).
						Message msg = mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE + m_animationType);
		                mActivityHandler.sendMessage(msg);
						viewAccessMode = MODE_GAMEPLAY;
						postAnimationRefreshBoardState(false);
					}
				} else {
					// Passive end: no move is made and no message is sent. Neither end path
					// schedules another tick, so ticking stops here.
					viewAccessMode = MODE_GAMEPLAY;
					if (mAutoRefreshAfterPassiveAnim)
						refreshBoardState(false);
				}
			} else {
				//Still move, so update
				m_animateMoveIntervalsPassed++;
				double shiftFraction;
				if (m_animationType == ANIMATION_MOVE) {
					// Sine easing from 0 to 1. With 10 intervals, tick 2 gives an angle of -0.3 pi
					// and a fraction of about 0.095, tick 5 gives angle 0 and 0.5, and tick 10
					// gives pi/2 and 1.
					double angle = ((float)m_animateMoveIntervalsPassed*Math.PI/(float)m_animateMoveIntervalsMax)-(Math.PI/2.0f);
					shiftFraction = (Math.sin(angle)+1.0f)/2.0f;

					int shiftX = (int) (shiftFraction * m_animateMoveEndShiftX);
					int shiftY = (int) (shiftFraction * m_animateMoveEndShiftY);
					// Rotation is truncated to whole degrees. Any rotation also turns on the
					// enlarged redraw box in setDragShift.
					int rotation = (int) (shiftFraction * (m_animateRotateEnd - m_animateRotateStart));
					boolean rotate = true;
					if ( (m_animateRotateEnd - m_animateRotateStart) == 0)
						rotate = false;

					// prevent slight overshoot from sins & cosins when we hit the end-game
					if (Math.abs(shiftX) > Math.abs(m_animateMoveEndShiftX))
						shiftX = m_animateMoveEndShiftX;
					if (Math.abs(shiftY) > Math.abs(m_animateMoveEndShiftY))
						shiftY = m_animateMoveEndShiftY;

					setDragShift(m_animateMoveStartShiftX + shiftX, m_animateMoveStartShiftY + shiftY, m_animateRotateStart + rotation, rotate);
				} else if (m_animationType == ANIMATION_MOVE_MULTI) {
					// Same easing, but each animated square moves by its own animShift.
					// forceRefresh redraws it even at a zero shift.
					double angle = ((float)m_animateMoveIntervalsPassed*Math.PI/(float)m_animateMoveIntervalsMax)-(Math.PI/2.0f);
					shiftFraction = (Math.sin(angle)+1.0f)/2.0f;
					for (int squareIndex = 0; squareIndex < importantSquares.length; ++squareIndex) {
						if (importantSquares[squareIndex].beingAnimated) {
							int shiftX = (int) (shiftFraction * importantSquares[squareIndex].animShiftX);
							int shiftY = (int)(shiftFraction * importantSquares[squareIndex].animShiftY);
							if (Math.abs(shiftX) > Math.abs(importantSquares[squareIndex].animShiftX))
								shiftX = importantSquares[squareIndex].animShiftX;
							if (Math.abs(shiftY) > Math.abs(importantSquares[squareIndex].animShiftY))
								shiftY = importantSquares[squareIndex].animShiftY;
							setDragShift_Single(importantSquares[squareIndex], shiftX, shiftY, true);
						}
					}
				} else if (m_animationType == ANIMATION_MOVE_DROP) {
					boolean complete = true;
					for (int squareIndex = 0; squareIndex < importantSquares.length; ++squareIndex) {
						if (importantSquares[squareIndex].beingAnimated) {
							// A square with frameAnimOffset n stays still until n ticks have
							// passed. Once its fall reaches m_animateMoveEndShiftY it is pinned
							// there, and the animation ends on the first tick in which every
							// animated square is pinned.
							int dropTime = m_animateMoveIntervalsPassed - importantSquares[squareIndex].frameAnimOffset;
							if (dropTime < 0)
								dropTime = 0;
							float dropSpeed = dropTime * m_animateMoveDropSpeedScaler;
							if (m_animateMoveStartShiftY + (int)(dropSpeed * dropSpeed) >= m_animateMoveEndShiftY) {
								setDragShift_Single(importantSquares[squareIndex], m_animateMoveStartShiftX, m_animateMoveEndShiftY, true);
							} else {
								complete = false;
								setDragShift_Single(importantSquares[squareIndex], m_animateMoveStartShiftX, m_animateMoveStartShiftY + (int)(dropSpeed * dropSpeed), false);
							}
						}
					}
					// Jumping the counter to the maximum makes the next tick take the end path.
					if (complete)
						m_animateMoveIntervalsPassed = m_animateMoveIntervalsMax;
				} else if (m_animationType == ANIMATION_FRAME) {
					for (int squareIndex = 0; squareIndex < importantSquares.length; ++squareIndex) {
						if (importantSquares[squareIndex].beingAnimated) {
							// The frame index is the tick plus the square's offset; an
							// out-of-range index skips the square for this tick. Each distinct
							// frame drawable takes a cache slot, and a full cache leaves the image
							// unchanged.
							int frame = m_animateMoveIntervalsPassed + importantSquares[squareIndex].frameAnimOffset;
							if (frame >= 0 && frame < m_animateFrameDrawableIDs.length) {
								if (m_animateFrameType == ANIMATION_FRAME_BASE) {
									loadBaseImage(importantSquares[squareIndex].id, m_animateFrameDrawableIDs[frame]);
								} else if (m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT) {
									loadHighlightImage(importantSquares[squareIndex].id, m_animateFrameDrawableIDs[frame]);
								} else {
									loadFloaterImage(importantSquares[squareIndex].id, m_animateFrameDrawableIDs[frame], importantSquares[squareIndex].floaterTypeID, Bitmap.Config.ARGB_8888);
								}
							}
						}
					}
				} else if (m_animationType == ANIMATION_ALPHA) {
					// Example: start 0, end 255, 5 intervals. Tick 2 gives 255*2/5 = 102 going
					// forwards and 255 - 102 = 153 going backwards.
					int alpha = (int) (((float)m_animateAlphaEnd - (float)m_animateAlphaStart) * (float)m_animateMoveIntervalsPassed / m_animateMoveIntervalsMax);
					if (m_animationDirection == -1)
						alpha = (int)((float)m_animateAlphaEnd - (float)m_animateAlphaStart - alpha);
					alpha += m_animateAlphaStart;
					for (int squareIndex = 0; squareIndex < importantSquares.length; ++squareIndex) {
						if (importantSquares[squareIndex].beingAnimated) {
							if (m_animateFrameType == ANIMATION_FRAME_BASE) 
								importantSquares[squareIndex].baseAlpha = (short) alpha;
							else if (m_animateFrameType == ANIMATION_FRAME_EXTRA) 
								importantSquares[squareIndex].extraAlpha = (short) alpha;
							else
								importantSquares[squareIndex].floaterAlpha = (short) alpha;
							invalidate(importantSquares[squareIndex].posX, importantSquares[squareIndex].posY, importantSquares[squareIndex].posX + importantSquares[squareIndex].sizeX, importantSquares[squareIndex].posY + importantSquares[squareIndex].sizeY);
						}
					}
				}
				// Only a tick that advanced schedules another one.
				if (mRedrawHandler != null)
					mRedrawHandler.sleep(m_animationFrameTime);
			}
	    }
	}

	/** HANDLERS **/
	protected RefreshHandler mRedrawHandler = new RefreshHandler();
	/**
	 * Created with the no-argument Handler constructor while the view is built, so ticks run on
	 * that thread's Looper.
	 */
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_REFRESH) {
				animationUpdate();
			}
	    }

		/**
		 * Removing the pending refresh first keeps at most one tick queued, so repeated setup
		 * calls do not speed the animation up.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(MESSAGE_REFRESH);
			this.sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
		}
	};
	
	/** EVENTS **/
	public abstract boolean isGameOver();
	/**
	 * Drag hooks called by onTouchEvent: the legal-target test on press with mHighlightedID, the
	 * drag function on each move, and finish on release or cancel. Each is called only while a
	 * piece is selected and dragging is allowed, and their return values are not used here.
	 */
	public abstract boolean gameSpecificIsLegalDragTarget(int pieceID);
	public abstract int gameSpecificFinishDrag(short cx, short cy);
	public abstract boolean gameSpecificMakeMove(boolean invert);
	public abstract int gameSpecificDragFunction(short cx, short cy);
	/**
	 * Reset to 0 on each new selection and by clearAllDraggingAndAnimation.
	 */
	protected int m_movesMadeThisDrag = 0;
	
	/**
	 * Pointer position within the hit square, from 0 to 99 percent, set by getSquareFromPointer.
	 */
	protected short m_selectionPctX;
	protected short m_selectionPctY;
	/**
	 * Touches act only in MODE_GAMEPLAY. In other modes, or after game over when
	 * inputNotAllowInEndGame is true, it returns mTouchBooleanOnConsume. Events that are handled
	 * return true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isGameOver() && inputNotAllowInEndGame())
			return mTouchBooleanOnConsume;
		mCurrentPointerTime= event.getEventTime();
		mCurrentPointerPressure = event.getPressure();
		if (viewAccessMode == MODE_GAMEPLAY) {
			// the pointer API wrapper is used from SDK 5 on
	    	boolean is2xUsed = (Integer.parseInt(Build.VERSION.SDK) >= 5);
	    	// Single-pointer path: every event is read at its first pointer's coordinates, and
	    	// moves do not invalidate the view here.
	    	if (!is2xUsed) {
	    		mCurrentPointerX = (short) event.getX();
	    		mCurrentPointerY = (short) event.getY();
	    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    			// first clear animation data so that we can sprint check valid selection easily
	    			clearAllDraggingAndAnimation();
	    			// sets mHighlightedID and mPieceSelected properly
	    			if (!selectPieceFromPointer((short)event.getX(), (short)event.getY())) {
	    				return mTouchBooleanOnConsume;
	    			}
	    			// A picked piece that the game rejects as a drag source is dropped, unless
	    			// mKeepSelectionAfterPointerPress is set; then it stays selected and
	    			// highlighted.
	    			if (mDraggingAllowed && !gameSpecificIsLegalDragTarget(mHighlightedID)) {
		    			if (!mKeepSelectionAfterPointerPress) {
			    			// clear animation so we don't pull invalid selected piece
		    				clearAllDraggingAndAnimation();
		    				mHighlightedID = -1;
		    				mPieceSelected = false;
		    				return true;
		    			}
	    			}
	    			// else normal
	    		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	    			if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {
	    				gameSpecificDragFunction((short)event.getX(), (short)event.getY());
	    			}
	    		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	    			if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {
	    				gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
	    			}
	    		}
	    	} else {
	    		mCurrentPointerX = (short) event.getX();
	    		mCurrentPointerY = (short) event.getY();
	    		int code = PointerAPIWrapper.getActionType(event);
	    		// A secondary finger lifting is treated as a full release, which finishes the
	    		// drag.
	    		if (PointerAPIWrapper.isACTION_POINTER_UP_event(event)) {
	    			code = MotionEvent.ACTION_UP;
	    		}
	    		if (code == MotionEvent.ACTION_DOWN) {
	    			// Remembers the first finger's id, so moves follow it even when pointer
	    			// indices change.
	    			mActivePointerId = PointerAPIWrapper.getPointerId(event, 0);
	    			// first clear animation data so that we can sprint check valid selection easily
	    			clearAllDraggingAndAnimation();
	    			// sets mHighlightedID and mPieceSelected properly
	    			if (!selectPieceFromPointer((short)event.getX(), (short)event.getY())) {
	    				return mTouchBooleanOnConsume;
	    			}
	    			if (mDraggingAllowed && !gameSpecificIsLegalDragTarget(mHighlightedID)) {
		    			if (!mKeepSelectionAfterPointerPress) {
			    			// clear animation so we don't pull invalid selected piece
			    			clearAllDraggingAndAnimation();
			    			mHighlightedID = -1;
			    			mPieceSelected = false;
			    			return true;
		    			}
	    			}
	    			// else normal
	    		} else if (code == MotionEvent.ACTION_MOVE) {
	    			if (mActivePointerId != -1) {
	    				if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {
	    					// Coordinates come from the tracked pointer, not from index 0.
	    					final int pointerIndex = PointerAPIWrapper.findPointerIndex(event, mActivePointerId);
	    					float x = PointerAPIWrapper.getXFromIndex(event, pointerIndex);
	    					float y = PointerAPIWrapper.getYFromIndex(event, pointerIndex);
	    					mCurrentPointerX = (short)x;
	    					mCurrentPointerY = (short)y;
	    					gameSpecificDragFunction((short)x, (short)y);
	    				}
	    				// The whole view is invalidated on every tracked move, even without a
	    				// selection.
	    				invalidate();
	    			}
	    		} else if (code == MotionEvent.ACTION_UP || code == MotionEvent.ACTION_CANCEL) {
	    			// Release clears the tracked pointer, so later moves are ignored until the
	    			// next press.
	    			mActivePointerId = -1;
	    			
	    			if (mPieceSelected && mHighlightedID >= 0 && mDraggingAllowed) {
	    				gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
	    			}
	    		}
	    	}
		} else {
			return mTouchBooleanOnConsume;
		}
		return true;
	}
	
	/**
	 * -1 (INVALID_POINTER_ID) means no pointer is tracked. The static constant already has its
	 * value when this field is initialised.
	 */
	protected int mActivePointerId = INVALID_POINTER_ID;
	public static final int INVALID_POINTER_ID = -1;
	/**
	 * When true, the end of a passive animation calls refreshBoardState(false).
	 */
	protected boolean mAutoRefreshAfterPassiveAnim = false;
	
}
