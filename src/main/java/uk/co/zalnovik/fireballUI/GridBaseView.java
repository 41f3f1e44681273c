/*
 * Provides an abstract Android View that lays out a grid of GridSquareBase squares, draws layered
 * bitmaps for each square, turns touches into piece selection and drags, and runs timed
 * animations. defineGrid and the setGrid* calls fill gridDefinition. onSizeChanged then scales the
 * squares to the view through refreshGridPositions and calls refreshBoardState, and getBitmapIndex
 * caches images per drawable in mBitmapArray. Touches select squares and flag them beingAnimated;
 * drags and animations move only flagged squares by changing their floater shift and invalidating
 * the covered area. RefreshHandler messages drive animationUpdate one tick at a time; it applies
 * the game move through the abstract gameSpecific* hooks and reports completion to the activity
 * Handler.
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
 * Subclasses supply the game rules and image choices through the abstract methods; this class owns
 * the grid geometry, the bitmap cache, the draw order and the animation clock.
 */
public abstract class GridBaseView extends View{
	
	/**
	 * When true, refreshGridPositions lays the grid out a quarter turn round and the background
	 * layers swap width and height; onSizeChanged resets it to false before calling
	 * onSizeChangedSpecific, so that hook is where it must be set again.
	 */
	protected boolean mRotate90Degrees=false;
	
	public GridBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	public GridBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	/**
	 * Stores the Handler that receives MESSAGE_ANIMATION_COMPLETE_* messages; it must be set
	 * before a non-passive animation reaches its last tick, because animationUpdate sends to it
	 * directly.
	 */
	public void InitGridBaseView(Handler han){
		mActivityHandler=han;
	}
	
	/**
	 * Order matters: dragging state is cleared while mRedrawHandler still exists so its queued
	 * ticks are dropped, then the handler is released so no setupAnimation call can schedule new
	 * ticks, and only then are the bitmaps recycled.
	 */
	public void cleanUpGridBaseView(){
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();
		mActivityHandler=null;
	}
	
	/**
	 * Removing all callbacks and messages first stops any pending animationUpdate tick; once the
	 * field is null, every sleep call in the class is skipped by its null check, so animations no
	 * longer advance on their own.
	 */
	public void handlerCleanUp(){
		if (mRedrawHandler!=null){
			mRedrawHandler.removeCallbacksAndMessages(null);
			mRedrawHandler=null;
		}
	}
	
	//This ID is used to highlight one piece or type of piece, depending upon mFloaterTypeBasedMovement
	public short mHighlightedID=-1;
	/**
	 * True while the highlighted piece is held for dragging; the drag handlers in onTouchEvent
	 * only run while it is true, and onDraw uses it to draw the highlight opaque (255) rather than
	 * half transparent (128).
	 */
	protected boolean mPieceSelected=false;
	/**
	 * Chooses what a touch selects: true flags every square whose floaterTypeID matches the
	 * touched one, false flags only the touched square, and mHighlightedID then holds a type id or
	 * a square id respectively.
	 */
	protected boolean mFloaterTypeBasedMovement=false;
	/**
	 * Reset to 0 by selectPieceFromPointer and clearAllDraggingAndAnimation; nothing else shown
	 * here changes it.
	 */
	protected int m_movesMadeThisDrag=0;
	
	/**
	 * Indexed [row][column]; rows may differ in length, but layout totals use column 0 for row
	 * heights and row 0 for column widths. It is null until defineGrid runs, so defineGrid must
	 * come before the grid methods, which index it directly.
	 */
	protected GridSquareBase[][] gridDefinition;
	public static final int INVALID_POINTER_ID = -1;
	
	protected boolean mKeepSelectionAfterPointerPress=false;  //Keeps the selection even when the square is not a legal drag target
	protected boolean mAutoRefreshAfterPassiveAnim=false;  //Tells animationUpdate to refresh the boardState after an anim
	protected boolean mTouchBooleanOnConsume=true;  //Value returned by onTouchEvent when the input is ignored
	
	/**
	 * Pick the layer a frame or alpha animation writes to. BASE applies to both kinds, HIGHLIGHT
	 * only to frame animations, EXTRA only to alpha animations, and any value not matched by the
	 * running kind falls back to the floater.
	 */
	public static final int ANIMATION_FRAME_FLOATER=0;
	public static final int ANIMATION_FRAME_EXTRA=3;
	public static final int ANIMATION_FRAME_BASE = 1;
	public static final int ANIMATION_FRAME_HIGHLIGHT = 2;
	protected int m_animateFrameType=ANIMATION_FRAME_FLOATER;
	
	public static final int ANIMATION_MAX_FRAMES=20;
	/**
	 * getMaxBitmaps is called while this class's fields are initialised, before any subclass field
	 * initialiser runs, so an override must return a value that does not depend on subclass
	 * fields. Each slot holds the drawable id of the matching mBitmapArray slot and serves as the
	 * cache key.
	 */
	protected int[] mDrawableRefArray=new int[getMaxBitmaps()];	
	
	protected int mActivePointerId = INVALID_POINTER_ID;
	/**
	 * Animation kinds stored in m_animationType; each has the same value as its
	 * MESSAGE_ANIMATION_COMPLETE_* counterpart, which lets animationUpdate build the completion
	 * message by adding the type to MESSAGE_ANIMATION_COMPLETE_MOVE.
	 */
	public static final int ANIMATION_MOVE=0;
	public static final int ANIMATION_FRAME=1;
	public static final int ANIMATION_ALPHA=2;
	public static final int ANIMATION_CUSTOM=3;
	public static final int ANIMATION_MOVE_DROP=4;
	
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE=0;
	public static final int MESSAGE_ANIMATION_COMPLETE_FRAME=1;
	public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA=2;
	public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM=3;	
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP=4;
	/**
	 * Only MESSAGE_REFRESH is handled by RefreshHandler; the completion codes go to
	 * mActivityHandler.
	 */
	public static final int MESSAGE_REFRESH = 5;    // Messages
	
	protected Handler mActivityHandler;
	/**
	 * Created by a field initialiser, so the no-argument Handler constructor binds it to the
	 * looper of the thread that constructs the view.
	 */
	protected RefreshHandler mRedrawHandler = new RefreshHandler();    
	public  boolean hasViewBeenInitialised(){
		return mViewInitialised;
		}
	protected long mCurrentPointerTime=0;  //Not always used
	protected float mCurrentPointerPressure=0;  //Not always used
	/**
	 * Last pointer position seen by onTouchEvent, in view pixels, narrowed to short.
	 */
	protected short mCurrentPointerX=0;
	protected short mCurrentPointerY=0;
	/**
	 * Where the current drag began; set only when selectPieceFromPointer succeeds.
	 */
	protected short mDragStartX;
	protected short mDragStartY;
	/**
	 * Move animation range: the shift applied is the start plus the end value scaled by the easing
	 * ratio, so the End values act as the distance travelled from the start shift rather than an
	 * absolute shift. Drop animations instead compare the running Y shift against
	 * m_animateMoveEndShiftY directly.
	 */
	protected int m_animateMoveStartShiftX;
	protected int m_animateMoveEndShiftX;
	protected int m_animateMoveStartShiftY;
	protected int m_animateMoveEndShiftY;
	/**
	 * Tick counter and limit shared by every animation type; a counter reaching the limit ends the
	 * animation or, for a looping type, restarts it.
	 */
	protected int m_animateMoveIntervalsMax;
	protected int m_animateMoveIntervalsPassed;
	/**
	 * -1 repeats forever, a positive count repeats that many more times, and 0 plays once; move
	 * animations ignore it.
	 */
	protected int m_animateFrameRepeats;
	protected int m_animateAlphaStart;
	protected int m_animateAlphaEnd;
	protected int m_animationType;
	/**
	 * 1 or -1; flipped on each repeat so alpha animations run back and forth.
	 */
	protected int m_animationDirection;
	/**
	 * Passive animations run while viewAccessMode stays MODE_GAMEPLAY, so touches still work, and
	 * they end without calling gameSpecificMakeMove.
	 */
	protected boolean m_animationPassive;	
	/**
	 * Delay in milliseconds between animation ticks; each setupAnimation* call replaces it.
	 */
	protected long m_animationFrameTime=20;	
	/**
	 * Where the last pointer hit fell inside its square, as a percentage of the square's size from
	 * 0 to 99, written by getSquareFromPointer.
	 */
	protected short m_selectionPctX;
	protected short m_selectionPctY;
	protected boolean mViewInitialised=false;
	/**
	 * MODE_GAMEPLAY accepts touches, MODE_ANIMATING lets animationUpdate advance non-passive
	 * animations, and any other value, such as MODE_LOCKED, makes onTouchEvent ignore input and
	 * animationUpdate do nothing.
	 */
	protected int viewAccessMode=0;
	public static final int MODE_GAMEPLAY=0;
	public static final int MODE_ANIMATING=1;
	public static final int MODE_LOCKED=2;
	public static final int FRAMES_OF_PIECE_ANIM=15;
	
	/**
	 * Set only by onSizeChanged once the view is initialised; getSizeSet treats a width of 0 as no
	 * size yet.
	 */
	protected int mControlWidth=0;
	protected int mControlHeight=0;
	
	protected boolean mDraggingAllowed=true;
	/**
	 * Pixel size of the laid-out grid, summed from row 0 widths and column 0 heights after
	 * scaling; background and foreground bitmaps are created at this size.
	 */
	protected int mGridWidth=0;  //Grid Dimensions
	protected int mGridHeight=0;
	/**
	 * Number of filled slots in mBitmapArray; slots 0 to mBitmapCount-1 are the valid cache
	 * entries.
	 */
	protected short mBitmapCount=0;
	protected Bitmap[] mBitmapArray=new Bitmap[getMaxBitmaps()];
	protected short[] mSquareTypeRefArray=new short[getMaxBitmaps()];
	protected Bitmap mBitmapBackground=null;
	protected Bitmap mBitmapBackground2=null;  //Second background layer, drawn over the first and under the pieces
	protected Bitmap mBitmapForeground=null;
	
	protected final Paint mPaint = new Paint();	
	protected float m_animateMoveDropSpeedScaler;
	protected boolean mHasFocus;

	public abstract int gameSpecificDragFunction(short currentPointerX, short currentPointerY);
	public abstract boolean gameSpecificGetNextAnimation();
	public abstract boolean gameSpecificIsLegalDragTarget(int targetID);
	public abstract boolean gameSpecificMakeMove(boolean b);
	public abstract int gameSpecificFinishDrag(short currentPointerX, short currentPointerY);
	public abstract boolean isGameOver();
	public abstract int getMaxBitmaps();
	public abstract void postAnimationRefreshBoardState(boolean b);
	public abstract void refreshBoardState(boolean b);		
	
	/**
	 * Returns the cache slot for drawableId, rendering it on first use at the size of the square
	 * with the given id. The cache is keyed on the drawable alone, so a drawable first rendered
	 * for a 60x60 square is reused unchanged for a later 40x40 square. Returns -1 when the cache
	 * already holds getMaxBitmaps entries or the id matches no square.
	 */
	public int getBitmapIndex(int id,int drawableId){
		int n=0;
		
		for (n=0;n<mBitmapCount;n++){
			if (mDrawableRefArray[n]==drawableId) return n;
		}
		// With getMaxBitmaps() of 10 and ten entries cached, a new drawable cannot be added and -1
		// is returned; callers such as loadBaseImage then leave the square unchanged.
		if (mBitmapCount>=getMaxBitmaps()) return -1;
		
		GridSquareBase square=getSquare(id);
		if (square==null) return -1;
		
	 	Drawable currentImageDrawable = getContext().getResources().getDrawable(drawableId);
		// ARGB_8888 keeps an alpha channel, so transparent parts of the drawable stay transparent
		// over lower layers.
		Bitmap b = Bitmap.createBitmap(square.sizeX, square.sizeY, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		currentImageDrawable.setBounds(0, 0, square.sizeX, square.sizeY);
		currentImageDrawable.draw(c);					
		mBitmapArray[mBitmapCount]=b;
		mDrawableRefArray[mBitmapCount]=drawableId;
										
		mBitmapCount+=1;	
		return mBitmapCount-1;			
	}
	/**
	 * Same cache as the other overload, but the caller gives the pixel size directly, so no square
	 * is needed; a drawable already cached at another size is returned at that size.
	 */
	public int getBitmapIndex(int sizeX,int sizeY,int drawableId){
		int n=0;
		
		for (n=0;n<mBitmapCount;n++){
			if (mDrawableRefArray[n]==drawableId) return n;
		}
		if (mBitmapCount>=getMaxBitmaps()) return -1;
				
	 	Drawable currentImageDrawable = getContext().getResources().getDrawable(drawableId);
		Bitmap b = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		currentImageDrawable.setBounds(0, 0, sizeX, sizeY);
		currentImageDrawable.draw(c);					
		mBitmapArray[mBitmapCount]=b;
		mDrawableRefArray[mBitmapCount]=drawableId;
										
		mBitmapCount+=1;	
		return mBitmapCount-1;			
	}

	/**
	 * Picks the piece under the pointer, flags it (or all pieces of its type) as beingAnimated and
	 * zeroes their shift. Highlight and selection are cleared first, so any false return leaves
	 * nothing selected; false comes from game over, a pointer outside the grid, or an empty square
	 * (floaterTypeID -1).
	 */
	public boolean selectPieceFromPointer(short currentPointerX, short currentPointerY){
			
		if (isGameOver()) return false;
		mHighlightedID=-1;
		mPieceSelected=false;
		GridSquareBase hilightedSquare=getSquareFromPointer(currentPointerX,currentPointerY);
		if (hilightedSquare==null) return false;
		if (hilightedSquare.floaterTypeID==-1) return false;
		
		if (mFloaterTypeBasedMovement){
			mHighlightedID=hilightedSquare.floaterTypeID;
			// Clears beingAnimated on every other square, so only pieces of this type move in the
			// drag.
			setBeingAnimated_FloatType(mHighlightedID);

		}
		else{
			mHighlightedID=hilightedSquare.id;
			// Adds the flag without clearing others; onTouchEvent clears all flags before calling
			// this.
			setBeingAnimated_SquareID(mHighlightedID);
		}
		
		m_movesMadeThisDrag=0;
		mPieceSelected=true;
		mDragStartX=currentPointerX;
		mDragStartY=currentPointerY;
		// Snaps the newly flagged squares back to no shift and invalidates their area, so the drag
		// starts from each square's laid-out position.
		setDragShift(0, 0);
		return true;	
	}
	
	public  void setViewAccessMode(int mode){
		viewAccessMode=mode;	
	}
	public  int getViewAccessMode(){
		return viewAccessMode;	
	}
	
	/**
	 * False until onSizeChanged has run with the view initialised.
	 */
	public boolean getSizeSet(){
		if (mControlWidth!=0) return true;
		else return false;
	}
	
	/**
	 * The offset delays a square in drop animations and shifts its frame index in frame
	 * animations, which lets squares start at staggered times; unknown ids are ignored.
	 */
	public void setFrameAnimOffset_SquareID(int id,int offset){
		GridSquareBase square=getSquare(id);
		if (square==null) return;
		square.frameAnimOffset=(short) offset;
	}
	public void setBeingAnimated_SquareID(int id){
		GridSquareBase square=getSquare(id);
		if (square!=null)
		{
			square.beingAnimated=true;
		}
	}
			
	/**
	 * Does nothing unless a piece is highlighted (id 0 or more); then flips the selection and
	 * returns the new state.
	 */
	public boolean toggleSelectPiece(){
		if (mHighlightedID>=0){
			mPieceSelected=!mPieceSelected;
		}
		return mPieceSelected;
	}
	/**
	 * Scans rows then columns and returns the first square whose rectangle holds the point, right
	 * and bottom edges excluded. The percentages are reset first, so a miss leaves them at 0.
	 * Example: a square at posX 100 and 60 wide, hit at x 130, gives m_selectionPctX of
	 * (30*100)/60 = 50.
	 */
	public GridSquareBase getSquareFromPointer(short currentPointerX, short currentPointerY){
		int x,y;
		m_selectionPctX=0;
		m_selectionPctY=0;
	    for (y=0;y<gridDefinition.length;y++){
	        for (x=0;x<gridDefinition[y].length;x++){
	        	if (currentPointerX>=gridDefinition[y][x].posX&&currentPointerX<(gridDefinition[y][x].posX+gridDefinition[y][x].sizeX)&&
	        		currentPointerY>=gridDefinition[y][x].posY&&currentPointerY<(gridDefinition[y][x].posY+gridDefinition[y][x].sizeY)){
	        		
	        		int pointerX=currentPointerX-gridDefinition[y][x].posX;
	        		int pointerY=currentPointerY-gridDefinition[y][x].posY;
        		
	        		m_selectionPctX=(short) ((pointerX*100)/gridDefinition[y][x].sizeX);
	        		m_selectionPctY=(short) ((pointerY*100)/gridDefinition[y][x].sizeY);
	        		return gridDefinition[y][x];
	        	}
	        }
		}
	    return null;
	}
	/**
	 * Linear scan in row-major order; the first square with the id wins, and null means no match.
	 */
	public GridSquareBase getSquare(int id){
		int x,y;
	    for (y=0;y<gridDefinition.length;y++){
	        for (x=0;x<gridDefinition[y].length;x++){
        		if (gridDefinition[y][x].id==id){
        			return gridDefinition[y][x];
        		}
	        }
		}
	    return null;
	}
	/**
	 * Same search as getSquare, taking a short id.
	 */
	public GridSquareBase getSquareOfSquareID(short SquareID){
		int x,y;
	    for (y=0;y<gridDefinition.length;y++){
	        for (x=0;x<gridDefinition[y].length;x++){
        		if (gridDefinition[y][x].id==SquareID){
        			return gridDefinition[y][x];
        		}
	        }
		}
		return null;
	}
	/**
	 * Returns the first square in row-major order holding a piece of this type, or null; with
	 * several pieces of one type only the first found by the scan is returned.
	 */
	public GridSquareBase getSquareOfFloaterID(short FloaterID){
		int x,y;
	    for (y=0;y<gridDefinition.length;y++){
	        for (x=0;x<gridDefinition[y].length;x++){
        		if (gridDefinition[y][x].floaterTypeID==FloaterID){
               		return gridDefinition[y][x];
        		}
	        }
		}
		return null;
	}

	/**
	 * Bounds-checked access by column x and row y; each row's own length is checked, so ragged
	 * rows are handled.
	 */
	public GridSquareBase getSquareFromGridPos(int x, int y){
		if (y>=gridDefinition.length||y<0) return null;
		if (x>=gridDefinition[y].length||x<0) return null;
		return gridDefinition[y][x];
	}

	/**
	 * Moves every beingAnimated square to shift (x, y) and repaints the union of their old and new
	 * rectangles, so both the vacated and the newly covered areas are redrawn. 9999 and 0 seed the
	 * min and max search. Example: a 60-pixel square at posX 100 going from shift 0 to 30
	 * invalidates x 100 to 190.
	 */
	public void setDragShift(int x, int y) {
		int maxX,maxY,minX,minY;
		maxX=0;maxY=0;minX=9999;minY=9999;
	    for (int j=0;j<gridDefinition.length;j++){
	        for (int i=0;i<gridDefinition[j].length;i++){
	        	GridSquareBase square=gridDefinition[j][i];
	        	if (square.beingAnimated)
	        	{
	        		if (square.posX+square.floaterShiftX<minX) minX=square.posX+square.floaterShiftX;
	        		if (square.posY+square.floaterShiftY<minY) minY=square.posY+square.floaterShiftY;
	        		if ((square.posX+square.floaterShiftX+square.sizeX)>maxX) maxX=square.posX+square.floaterShiftX+square.sizeX;
	        		if ((square.posY+square.floaterShiftY+square.sizeY)>maxY) maxY=square.posY+square.floaterShiftY+square.sizeY;	        	
	        		square.floaterShiftX=(short) x;
		    		square.floaterShiftY=(short) y;
		    		if (square.posX+square.floaterShiftX<minX) minX=square.posX+square.floaterShiftX;
	        		if (square.posY+square.floaterShiftY<minY) minY=square.posY+square.floaterShiftY;
	        		if ((square.posX+square.floaterShiftX+square.sizeX)>maxX) maxX=square.posX+square.floaterShiftX+square.sizeX;
	        		if ((square.posY+square.floaterShiftY+square.sizeY)>maxY) maxY=square.posY+square.floaterShiftY+square.sizeY;
	        	}
	        }
		}
		invalidate(minX,minY,maxX,maxY);
	}
	/**
	 * Moves one square and repaints its old and new rectangles, but only if it is beingAnimated. A
	 * target of (0, 0) is applied only when itemsDroppingOnScreen is true; otherwise such a call
	 * leaves the shift as it was. The drop animation passes true when a square lands, so an end
	 * shift of 0 still takes effect.
	 */
	public void setDragShift_Single(GridSquareBase square, int x, int y, boolean itemsDroppingOnScreen) {		
		int maxX,maxY,minX,minY;
		
		maxX=0;maxY=0;minX=9999;minY=9999;	
		if (square.beingAnimated)
		{
			if (square.posX+square.floaterShiftX<9999) minX=square.posX+square.floaterShiftX;
			if (square.posY+square.floaterShiftY<9999) minY=square.posY+square.floaterShiftY;
			if ((square.posX+square.floaterShiftX+square.sizeX)>0) maxX=square.posX+square.floaterShiftX+square.sizeX;
			if ((square.posY+square.floaterShiftY+square.sizeY)>0) maxY=square.posY+square.floaterShiftY+square.sizeY;	        	
		}
		
		if (square.beingAnimated&&(x!=0||y!=0||itemsDroppingOnScreen)){
			square.floaterShiftX=(short) x;
			square.floaterShiftY=(short) y;
			if (square.posX+square.floaterShiftX<minX) minX=square.posX+square.floaterShiftX;
			if (square.posY+square.floaterShiftY<minY) minY=square.posY+square.floaterShiftY;
			if ((square.posX+square.floaterShiftX+square.sizeX)>maxX) maxX=square.posX+square.floaterShiftX+square.sizeX;
			if ((square.posY+square.floaterShiftY+square.sizeY)>maxY) maxY=square.posY+square.floaterShiftY+square.sizeY;
			invalidate(minX,minY,maxX,maxY);
		}
	}
	
	/**
	 * Each setGrid* copies one value per square from an array indexed [row][column] like
	 * gridDefinition; it must be at least the grid's shape or an ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	public void setGridIDs(short[][] datArray) {
	    for (int j=0;j<gridDefinition.length;j++){
	        for (int i=0;i<gridDefinition[j].length;i++){
	        	gridDefinition[j][i].id=datArray[j][i];	        		        
	        }
		}
	}
	public void setGridFloatImages(short[][] datArray) {
	    for (int j=0;j<gridDefinition.length;j++){
	        for (int i=0;i<gridDefinition[j].length;i++){
	        	gridDefinition[j][i].floaterImageID=datArray[j][i];   	        		        
	        }
		}
	}
	/**
	 * Estate values are the relative sizes refreshGridPositions scales; row 0 widths and column 0
	 * heights set the totals and so the scale factor.
	 */
	public void setGridEstateX(short[][] datArray) {
	    for (int j=0;j<gridDefinition.length;j++){
	        for (int i=0;i<gridDefinition[j].length;i++){
	        	gridDefinition[j][i].estateX=datArray[j][i];	
	        }
		}
	}
	public void setGridEstateY(short[][] datArray) {
	    for (int j=0;j<gridDefinition.length;j++){
	        for (int i=0;i<gridDefinition[j].length;i++){
	        	gridDefinition[j][i].estateY=datArray[j][i];	        		        
	        }
		}
	}
	public void setGridBackImages(short[][] datArray) {
	    for (int j=0;j<gridDefinition.length;j++){
	        for (int i=0;i<gridDefinition[j].length;i++){
	        	gridDefinition[j][i].baseImageID=datArray[j][i];   		        
	        }
		}
	}
	
	/**
	 * Calls each square's clearGridSquare_Temporary and invalidates its rectangle so the change is
	 * repainted.
	 */
	public void clearGridSquareTempData() {
		GridSquareBase square;
	    for (int j=0;j<gridDefinition.length;j++){
	        for (int i=0;i<gridDefinition[j].length;i++){
	        	square=gridDefinition[j][i];
	        	square.clearGridSquare_Temporary();
	    		invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
	        }
		}
	}
	
	/**
	 * Replaces the whole grid with new squares built from allowVals, each square's column and row
	 * index, and the two span arrays, which need at least allowVals' shape. Every earlier square,
	 * with its ids, images and shifts, is discarded, so the setGrid* calls and image loads must
	 * follow.
	 */
	public void defineGrid(short[][] allowVals,short[][] squaresWide,short[][] squaresHigh) {
		int j;
		int i; 
	    gridDefinition=new GridSquareBase[allowVals.length][];
	    for (j=0;j<allowVals.length;j++){
	        gridDefinition[j]=new GridSquareBase[allowVals[j].length];
	    }
	    for (j=0;j<allowVals.length;j++){
	        for (i=0;i<allowVals[j].length;i++){
	        	gridDefinition[j][i]=new GridSquareBase(allowVals[j][i],(short)i,(short)j,squaresWide[j][i],squaresHigh[j][i]);	        		        
	        }
		}
	}

	/**
	 * Makes the flagged set exactly the squares holding this piece type; a type no square has
	 * leaves none flagged.
	 */
	public void setBeingAnimated_FloatType(short floaterTypeID) {
	    for (int j=0;j<gridDefinition.length;j++){
	        for (int i=0;i<gridDefinition[j].length;i++){
	        	gridDefinition[j][i].beingAnimated=false;
	        	if (gridDefinition[j][i].floaterTypeID==floaterTypeID){
	        		gridDefinition[j][i].beingAnimated=true;
	        	}
	        }
		}
	}
	
	public void clearBeingAnimated() {
	    for (int j=0;j<gridDefinition.length;j++){
	        for (int i=0;i<gridDefinition[j].length;i++){
	        	gridDefinition[j][i].beingAnimated=false;
	        }
		}
	}
	
	/**
	 * Ignores size changes until mViewInitialised is true, so the size is not stored and
	 * getSizeSet stays false. mRotate90Degrees is reset before onSizeChangedSpecific so the
	 * subclass decides rotation afresh for each size. refreshGridPositions recycles every cached
	 * bitmap, and refreshBoardState is called after it so the subclass can load images again at
	 * the new square sizes.
	 */
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		  if(!mViewInitialised) return;	
		  mControlWidth = newWidth;
		  mControlHeight = newHeight;
		    		    
		  mRotate90Degrees=false;
		  setFocusable(true); 
		  
		  onSizeChangedSpecific(newWidth,newHeight);

		refreshGridPositions(newWidth,newHeight);
		refreshBoardState(false);
		
	  }
	public abstract void onSizeChangedSpecific(int dataX,int dataY);
	public void postRefreshGridPositionsSpecific(int width, int height){}   
	
	/**
	 * Scales the grid to fit the view while keeping the estate proportions, centres it, and writes
	 * each square's size and position; the smaller of the width and height factors is used.
	 * Example: estate totals of 8 wide and 10 high in a 480x800 view give factors 60 and 80, so
	 * one estate unit becomes 60 pixels, the grid is 480x600, and it sits 100 pixels down.
	 */
	public void refreshGridPositions(int newWidth, int newHeight) {
		// A zero or negative size would give a zero scale, so layout is skipped and the existing
		// positions are kept.
		if (newWidth<=0||newHeight<=0) return;
		
		int w,h;
		if (!mRotate90Degrees){
			w=newWidth;
			h=newHeight;			
		}
		else{
			w=newHeight;
			h=newWidth;	
		}

		 // Cached bitmaps were rendered at the old square sizes, so all are recycled; squares
		 // still hold their old image indices until images are loaded again.
		 clearAllBitmaps();
		
		int i,j;
		int w2Tot=0;
		int h2Tot=0;
		for (i=0;i<gridDefinition.length;i++){	        	
        	h2Tot+=gridDefinition[i][0].estateY;     
		}
		for (j=0;j<gridDefinition[0].length;j++){	        	
			w2Tot+=gridDefinition[0][j].estateX;        		        
		}
		float factor1;
		float factor2;
		factor1=w/(((float)w2Tot));
		factor2=h/(((float)h2Tot));
		
		float factor=factor1;
		if (factor2<factor1) factor=factor2;
		
		for (i=0;i<gridDefinition.length;i++){
	        for (j=0;j<gridDefinition[i].length;j++){
	        	// The cast truncates, so an estate of 1 at factor 60.9 gives 60 pixels and the
	        	// grid can end a few pixels smaller than the view.
	        	gridDefinition[i][j].sizeX=(short) (gridDefinition[i][j].estateX*factor);
	        	gridDefinition[i][j].sizeY=(short) (gridDefinition[i][j].estateY*factor);
	        }
		}
		
		mGridWidth=0;
		mGridHeight=0;

		for (i=0;i<gridDefinition.length;i++){	        	
        	mGridHeight+=gridDefinition[i][0].sizeY;     
		}
		for (j=0;j<gridDefinition[0].length;j++){	        	
			mGridWidth+=gridDefinition[0][j].sizeX;        		        
		}
		
        // Integer halving centres the grid; with w 480 and mGridWidth 480 the offset is 0.
        int xOff=((w/2)-(mGridWidth/2));  
        int yOff=((h/2)-(mGridHeight/2));   
        
        // Rotated layout runs each row from the right edge leftwards and each column from the
        // bottom upwards, so row 0 column 0 lands at the bottom right; w and h here are the
        // swapped view sizes.
        if (mRotate90Degrees)
        {
	        short x=(short) yOff;
	        short wPos;
	        for (i=0;i<gridDefinition.length;i++){
	        	wPos=0;
	            for (j=0;j<gridDefinition[i].length;j++){
	            	gridDefinition[i][j].posX=(short) (h-x-gridDefinition[i][j].sizeY);
	            	gridDefinition[i][j].posY=(short) (w-wPos-xOff-gridDefinition[i][j].sizeX);
	            	wPos+=gridDefinition[i][j].sizeX;            		        
	            }
	            x+=gridDefinition[i][0].sizeY;  
			}
        	
        }
        else
        {
	        short x=(short) yOff;
	        short wPos;
	        for (i=0;i<gridDefinition.length;i++){
	        	wPos=(short) xOff;
	            for (j=0;j<gridDefinition[i].length;j++){
	            	gridDefinition[i][j].posX=wPos;
	            	gridDefinition[i][j].posY=x;
	            	wPos+=gridDefinition[i][j].sizeX;            		        
	            }
	            x+=gridDefinition[i][0].sizeY;  
			}
        	
        }
        // Hook run after positions are final, given the view size as used for layout, swapped when
        // rotated.
        postRefreshGridPositionsSpecific(w,h);
		
	}
	
	/**
	 * Recycles every background, foreground and cached square bitmap and resets the count to 0, so
	 * the next getBitmapIndex calls fill from slot 0 again. Drawable refs are set to -1 only for
	 * slots that held a bitmap.
	 */
	public void clearAllBitmaps() {
	    if (mBitmapBackground!=null){
	    	mBitmapBackground.recycle();
	    	mBitmapBackground=null;
	    }
	    if (mBitmapBackground2!=null){
	    	mBitmapBackground2.recycle();
	    	mBitmapBackground2=null;
	    }
	    if (mBitmapForeground!=null){
	    	mBitmapForeground.recycle();
	    	mBitmapForeground=null;
	    }
	    
	    mBitmapCount=0;
	    int n;
	    for (n=0;n<getMaxBitmaps();n++){
	    	if (mBitmapArray[n]!=null){
		    	mBitmapArray[n].recycle();
		    	mBitmapArray[n]=null;
		    	mDrawableRefArray[n]=-1;
		    	mSquareTypeRefArray[n]=-1;
	    	}
	    }		
	}
	
	/**
	 * Renders the drawable once into a grid-sized ARGB_8888 bitmap, swapping width and height when
	 * rotated. If a background already exists the call does nothing, so changing it needs
	 * clearAllBitmaps first. It reads mGridWidth and mGridHeight, so it must run after
	 * refreshGridPositions.
	 */
	public void loadBackgroundImage(int drawableID) {
	   	if (mBitmapBackground==null) {
	   		Canvas c;
		   	Drawable image = getContext().getResources().getDrawable(drawableID);
		   	if (!mRotate90Degrees){
		   		mBitmapBackground=Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				c = new Canvas(mBitmapBackground);
				image.setBounds(0, 0, mGridWidth, mGridHeight);
				image.draw(c);	
		   	}
		   	else
		   	{
		   		mBitmapBackground=Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				c = new Canvas(mBitmapBackground);
				image.setBounds(0, 0, mGridHeight, mGridWidth);
				image.draw(c);	
		   	}	   				
	        
		}
	}
	/**
	 * Same as loadBackgroundImage but with ARGB_4444, half the memory per pixel at lower colour
	 * depth.
	 */
	public void loadBackgroundImage_LowQual(int drawableID) {
	   	if (mBitmapBackground==null) {
	   		Canvas c;
		   	Drawable image = getContext().getResources().getDrawable(drawableID);
		   	if (!mRotate90Degrees){
		   		mBitmapBackground=Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
				c = new Canvas(mBitmapBackground);
				image.setBounds(0, 0, mGridWidth, mGridHeight);
				image.draw(c);	
		   	}
		   	else
		   	{
		   		mBitmapBackground=Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
				c = new Canvas(mBitmapBackground);
				image.setBounds(0, 0, mGridHeight, mGridWidth);
				image.draw(c);	
		   	}	   				
	        
		}
	}
	/**
	 * Same as loadBackgroundImage but with RGB_565, which has no alpha channel, so the bitmap
	 * carries no transparency.
	 */
	public void loadBackgroundImage_NoAlpha(int drawableID) {
	   	if (mBitmapBackground==null) {
	   		Canvas c;
		   	Drawable image = getContext().getResources().getDrawable(drawableID);
		   	if (!mRotate90Degrees){
		   		mBitmapBackground=Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.RGB_565);
				c = new Canvas(mBitmapBackground);
				image.setBounds(0, 0, mGridWidth, mGridHeight);
				image.draw(c);	
		   	}
		   	else
		   	{
		   		mBitmapBackground=Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.RGB_565);
				c = new Canvas(mBitmapBackground);
				image.setBounds(0, 0, mGridHeight, mGridWidth);
				image.draw(c);	
		   	}	   				
	        
		}
	}
	/**
	 * The foreground is drawn over every piece in onDraw; like the backgrounds it is created once
	 * at grid size and kept until clearAllBitmaps.
	 */
	public void loadForegroundImage(int drawableID) {
	   	if (mBitmapForeground==null) {
	   		Canvas c;
		   	Drawable image = getContext().getResources().getDrawable(drawableID);
		   	if (!mRotate90Degrees){
		   		mBitmapForeground=Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
				c = new Canvas(mBitmapForeground);
				image.setBounds(0, 0, mGridWidth, mGridHeight);
				image.draw(c);	
		   	}
		   	else
		   	{
		   		mBitmapForeground=Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
				c = new Canvas(mBitmapForeground);
				image.setBounds(0, 0, mGridHeight, mGridWidth);
				image.draw(c);	
		   	}	   				
	        
		}
	}
	/**
	 * ARGB_4444 version of loadForegroundImage.
	 */
	public void loadForegroundImage_LowQual(int drawableID) {
	   	if (mBitmapForeground==null) {
	   		Canvas c;
		   	Drawable image = getContext().getResources().getDrawable(drawableID);
		   	if (!mRotate90Degrees){
		   		mBitmapForeground=Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
				c = new Canvas(mBitmapForeground);
				image.setBounds(0, 0, mGridWidth, mGridHeight);
				image.draw(c);	
		   	}
		   	else
		   	{
		   		mBitmapForeground=Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
				c = new Canvas(mBitmapForeground);
				image.setBounds(0, 0, mGridHeight, mGridWidth);
				image.draw(c);	
		   	}	   				
	        
		}
	}	
	/**
	 * Sets the square's base image. -1 clears it; otherwise the drawable goes through the bitmap
	 * cache and the square is repainted only if its index changed. If the cache is full or the id
	 * is unknown the square keeps its current image.
	 */
	public void loadBaseImage(int id,int drawableID){
		
		if (drawableID==-1){
			GridSquareBase square=getSquare(id);
			if (square!=null){
				square.baseImageID=-1;
				square.needsRendering=true;
        		invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);			
			}	
			return;
		}
		else
		{
			int imageIndex=getBitmapIndex(id,drawableID);
			if (imageIndex==-1) return;
			GridSquareBase square=getSquare(id);
			if (square==null) return;
			
			if (square.baseImageID!=imageIndex){
				square.baseImageID=(short) imageIndex;
				square.needsRendering=true;
        		invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);			
			}
		}
	}
	/**
	 * Sets the piece image and its type together. Clearing with -1 also sets the type to -1, which
	 * makes the square unselectable in selectPieceFromPointer. A change of image or type resets
	 * floaterAlpha to 255, so a piece faded by an alpha animation is opaque again once replaced.
	 */
	public void loadFloaterImage(int id,int drawableID,short floaterType){
		
		if (drawableID==-1){
			GridSquareBase square=getSquare(id);
			if (square!=null){
				square.floaterImageID=-1;
				square.floaterTypeID=-1;
				square.needsRendering=true;
        		invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);			
			}
			return;
		}
		else
		{
			int imageIndex=getBitmapIndex(id,drawableID);
			if (imageIndex==-1) return;
			GridSquareBase square=getSquare(id);
			if (square==null) return;
			
			if (square.floaterImageID!=imageIndex||square.floaterTypeID!=floaterType){
				square.floaterImageID=(short) imageIndex;
				square.floaterTypeID=(short) floaterType;
				square.needsRendering=true;
	   		    square.floaterAlpha=255;
        		invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);			
			}
		}
	}
	/**
	 * Highlight images are drawn under a piece in onDraw when highlights are on and the piece's
	 * type equals mHighlightedID.
	 */
	public void loadHighlightImage(int id,int drawableID){
		
		if (drawableID==-1){
			GridSquareBase square=getSquare(id);
			if (square!=null){
				square.highlightImageID=-1;
				square.needsRendering=true;
        		invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);			
			}
			return;
		}
		else
		{
			int imageIndex=getBitmapIndex(id,drawableID);
			if (imageIndex==-1) return;
			GridSquareBase square=getSquare(id);
			if (square==null) return;
		
			if (square.highlightImageID!=imageIndex){
				square.highlightImageID=(short) imageIndex;
				square.needsRendering=true;
        		invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);			
			}
		}
	}
	/**
	 * The extra image is drawn over the piece with extraAlpha, at the piece's shifted position.
	 */
	public void loadExtraImage(int id,int drawableID){
		
		if (drawableID==-1){
			GridSquareBase square=getSquare(id);
			if (square!=null){
				square.extraImageID=-1;
				square.needsRendering=true;
        		invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);			
			}
			return;
		}
		else
		{
			int imageIndex=getBitmapIndex(id,drawableID);
			if (imageIndex==-1) return;
			GridSquareBase square=getSquare(id);
			if (square==null) return;
			
			if (square.extraImageID!=imageIndex){
				square.extraImageID=(short) imageIndex;
				square.needsRendering=true;
        		invalidate(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);			
			}
		}
	}	
	/**
	 * Second background, drawn after the first and before the base images; created once at grid
	 * size like loadBackgroundImage.
	 */
	public void loadBackground2Image(int drawableID) {
   	if (mBitmapBackground2==null) {
   		Canvas c;
	   	Drawable currentImageDrawable = getContext().getResources().getDrawable(drawableID);
	   	if (!mRotate90Degrees){
	    	mBitmapBackground2=Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
			c = new Canvas(mBitmapBackground2);
			currentImageDrawable.setBounds(0, 0, mGridWidth, mGridHeight);
			currentImageDrawable.draw(c);	
	   	}
	   	else
	   	{
	   		mBitmapBackground2=Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
			c = new Canvas(mBitmapBackground2);
			currentImageDrawable.setBounds(0, 0, mGridHeight, mGridWidth);
			currentImageDrawable.draw(c);	
	   	}	   				
        
		}
	}	
	/**
	 * Stops pending animation ticks and puts every square back at its laid-out position with no
	 * flags, then repaints the whole view. Squares that were moved or flagged get needsRendering
	 * so they are redrawn at home. viewAccessMode and mHighlightedID are left as they were.
	 */
	public void clearAllDraggingAndAnimation() {
		if (mRedrawHandler!=null) mRedrawHandler.removeCallbacksAndMessages(null);
		m_movesMadeThisDrag=0;
		mPieceSelected=false;
		int x,y;
	    for (y=0;y<gridDefinition.length;y++){
	        for (x=0;x<gridDefinition[y].length;x++){
	        	if (gridDefinition[y][x].beingAnimated||gridDefinition[y][x].floaterShiftX!=0||gridDefinition[y][x].floaterShiftY!=0){
	        		gridDefinition[y][x].needsRendering=true;
	        	}
	        	gridDefinition[y][x].beingAnimated=false;
	        	gridDefinition[y][x].floaterShiftX=0;
	        	gridDefinition[y][x].floaterShiftY=0;
	        }
		}
	    
        invalidate();
		
	}  

	/**
	 * Highlights show only with focus and outside touch mode, as when moving through the view with
	 * keys or a trackball.
	 */
	public boolean getRenderHighlights(){
		if (!isInTouchMode()&&mHasFocus) return true;
		return false;
		
	}
	/**
	 * The base behaviour never draws highlights on moving pieces; onDraw also needs
	 * getRenderHighlights to be true.
	 */
	public boolean getRenderHighlightsOnAnim(){
		return false;
	}
	/**
	 * Records focus and redraws so highlights appear or vanish with it.
	 */
	protected void onFocusChanged(boolean gainFocus, int direction,android.graphics.Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		mHasFocus=gainFocus;
		invalidate();
	}

	/**
	 * Draws in layers, later ones on top: background, second background, base images, resting
	 * pieces with highlight and extra images, moving pieces (beingAnimated or forceRenderLast),
	 * then foreground. Backgrounds and foreground are placed at the grid's top-left square. mPaint
	 * is shared, so each draw sets its alpha first.
	 */
	public void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    
	    // Nothing is drawn until the view is initialised and a grid is defined.
	    if (!mViewInitialised) return;
		if (gridDefinition==null) return;

		boolean renderHighlights=getRenderHighlights();
		boolean renderHighlightsOnAnim=false;
		
		if (getRenderHighlightsOnAnim()&&renderHighlights) renderHighlightsOnAnim=true;		
		    
	    // Every square overlapping the clip area is marked needsRendering, so invalidating a
	    // rectangle repaints all squares it touches even if only one changed.
	    Rect rcBounds=canvas.getClipBounds();
	    Rect rcControl=new Rect();
		int i,j;
		mPaint.setAlpha(255);
	    for (j=0;j<gridDefinition.length;j++){
	        for (i=0;i<gridDefinition[j].length;i++){
	        	GridSquareBase square=gridDefinition[j][i];
		        rcControl.set(square.posX,square.posY,square.posX+square.sizeX,square.posY+square.sizeY);
	        	if (Rect.intersects(rcBounds, rcControl)){
	        		square.needsRendering=true;
	        	}	        	
	        }
		}
	    
	    if (mBitmapBackground!=null){
	    	if (!mRotate90Degrees){
	    		canvas.drawBitmap(mBitmapBackground,gridDefinition[0][0].posX,gridDefinition[0][0].posY,mPaint);
	    	}else
	    	{
	    		// In rotated mode, the last row's last square holds the grid's top-left corner.
	    		canvas.drawBitmap(mBitmapBackground,gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posX,gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posY,mPaint);
	    	}

	    }
	    if (mBitmapBackground2!=null){
	    	if (!mRotate90Degrees){
	    		canvas.drawBitmap(mBitmapBackground2,gridDefinition[0][0].posX,gridDefinition[0][0].posY,mPaint);
	    	}else
	    	{
	    		canvas.drawBitmap(mBitmapBackground2,gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posX,gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posY,mPaint);
	    	}

	    }
	    
   		for (j=0;j<gridDefinition.length;j++){
   			for (i=0;i<gridDefinition[j].length;i++){
   				// Base images and resting pieces draw only for squares marked needsRendering; the
   				// flag is cleared at the end of the moving-piece loop, after every layer of the
   				// square has been handled.
   				if (gridDefinition[j][i].baseImageID>=0&&gridDefinition[j][i].needsRendering){
   					mPaint.setAlpha(gridDefinition[j][i].baseAlpha);
   					canvas.drawBitmap(mBitmapArray[gridDefinition[j][i].baseImageID],gridDefinition[j][i].posX,gridDefinition[j][i].posY,mPaint);
   				}
   			}
   		}
	   	
	   	//Pieces that are not moving are drawn first, so moving ones end up on top
	 	for (j=0;j<gridDefinition.length;j++){
    	    for (i=0;i<gridDefinition[j].length;i++){
	    		if (gridDefinition[j][i].floaterImageID>=0&&gridDefinition[j][i].beingAnimated==false&&!gridDefinition[j][i].forceRenderLast&&gridDefinition[j][i].needsRendering){
	    			// A highlight under a resting piece is opaque when selected and half
	    			// transparent (128) when only highlighted.
	    			if (renderHighlights&&gridDefinition[j][i].highlightImageID>=0&&gridDefinition[j][i].floaterTypeID==mHighlightedID){
	    				if (mPieceSelected){
	    					mPaint.setAlpha(255);
	    				}
	    				else
	    				{
	    					mPaint.setAlpha(128);	    					
	    				}
	    				canvas.drawBitmap(mBitmapArray[gridDefinition[j][i].highlightImageID],gridDefinition[j][i].posX+gridDefinition[j][i].floaterShiftX,gridDefinition[j][i].posY+gridDefinition[j][i].floaterShiftY,mPaint);
		    		}
	    			mPaint.setAlpha(gridDefinition[j][i].floaterAlpha);
		           	canvas.drawBitmap(mBitmapArray[gridDefinition[j][i].floaterImageID],gridDefinition[j][i].posX+gridDefinition[j][i].floaterShiftX,gridDefinition[j][i].posY+gridDefinition[j][i].floaterShiftY,mPaint);
	    			if (gridDefinition[j][i].extraImageID>=0){
	    				try{
	        				mPaint.setAlpha(gridDefinition[j][i].extraAlpha);
	        				canvas.drawBitmap(mBitmapArray[gridDefinition[j][i].extraImageID],gridDefinition[j][i].posX+gridDefinition[j][i].floaterShiftX,gridDefinition[j][i].posY+gridDefinition[j][i].floaterShiftY,mPaint);
	    				}catch(Throwable e){
	    					gridDefinition[j][i].extraImageID=gridDefinition[j][i].extraImageID;
	    				}							
	    			}
	    		}
	    		
	    	}
		}	    
	    
	    
        for (j=0;j<gridDefinition.length;j++){
           	for (i=0;i<gridDefinition[j].length;i++){
        		// Moving pieces are drawn whatever their needsRendering flag, so they appear on
        		// every frame while they move.
        		if (gridDefinition[j][i].floaterImageID>=0&&(gridDefinition[j][i].beingAnimated||gridDefinition[j][i].forceRenderLast)){
            		if (renderHighlightsOnAnim&&gridDefinition[j][i].highlightImageID>=0&&gridDefinition[j][i].floaterTypeID==mHighlightedID){
	    				if (mPieceSelected){
	    					mPaint.setAlpha(255);
	    				}
	    				else
	    				{
	    					mPaint.setAlpha(128);	    					
	    				}
	    				canvas.drawBitmap(mBitmapArray[gridDefinition[j][i].highlightImageID],gridDefinition[j][i].posX+gridDefinition[j][i].floaterShiftX,gridDefinition[j][i].posY+gridDefinition[j][i].floaterShiftY,mPaint);
	    			}
	    			mPaint.setAlpha(gridDefinition[j][i].floaterAlpha);
                 	canvas.drawBitmap(mBitmapArray[gridDefinition[j][i].floaterImageID],gridDefinition[j][i].posX+gridDefinition[j][i].floaterShiftX,gridDefinition[j][i].posY+gridDefinition[j][i].floaterShiftY,mPaint);
	    			if (gridDefinition[j][i].extraImageID>=0){	    				
	    				try {
	    					mPaint.setAlpha(gridDefinition[j][i].extraAlpha);
	        				canvas.drawBitmap(mBitmapArray[gridDefinition[j][i].extraImageID],gridDefinition[j][i].posX+gridDefinition[j][i].floaterShiftX,gridDefinition[j][i].posY+gridDefinition[j][i].floaterShiftY,mPaint);
	    				} catch (Throwable e) {
	    					gridDefinition[j][i].extraImageID=gridDefinition[j][i].extraImageID;										
	    				}	    				
	    				mPaint.setAlpha(255);
	    			}
        		}
        		// Cleared for every square, drawn or not, so the next draw repaints only what its
        		// clip covers.
        		gridDefinition[j][i].needsRendering=false;
        	}  		
		}

        // The foreground goes last at full alpha so it also covers the moving pieces.
        if (mBitmapForeground!=null){
        	mPaint.setAlpha(255);
           	if (!mRotate90Degrees){
        		canvas.drawBitmap(mBitmapForeground,gridDefinition[0][0].posX,gridDefinition[0][0].posY,mPaint);
        	}else
        	{
        		canvas.drawBitmap(mBitmapForeground,gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posX,gridDefinition[gridDefinition.length-1][gridDefinition[gridDefinition.length-1].length-1].posY,mPaint);
        	}
	    }	    
	}	
	
	public boolean inputNotAllowInEndGame(){ //Override this and make it return false if you want to allow your players to move in game-end
		return true;
	}
	/**
	 * Returns mTouchBooleanOnConsume when input is ignored (game over, or a mode other than
	 * MODE_GAMEPLAY) and true otherwise. A press clears any drag and selects, a move drags, and a
	 * release or cancel ends the drag through gameSpecificFinishDrag.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		
        if  (isGameOver()  && inputNotAllowInEndGame() ){
        	return mTouchBooleanOnConsume;
        }

        mCurrentPointerTime=event.getEventTime();  //Not always used
        mCurrentPointerPressure=event.getPressure();     //Not always used

		if (viewAccessMode==MODE_GAMEPLAY) {
		    
			int touchMode=0;
		
			// Build.VERSION.SDK is the API level as a string; from level 5 the multi-pointer
			// branch tracks which pointer started the drag.
			if (Integer.parseInt(Build.VERSION.SDK) >= 5){
				touchMode=1;				
			}		
			
		    if (touchMode==0){
	    		
			    mCurrentPointerX=(short) event.getX();
			    mCurrentPointerY=(short) event.getY(); 
		    	
		        switch (event.getAction()) {
		        	case MotionEvent.ACTION_DOWN:
		        		// Clearing first means a new press always cancels a running drag and any
		        		// pending animation tick.
		        		clearAllDraggingAndAnimation();
			        	if (!selectPieceFromPointer((short)event.getX(),(short)event.getY())) return mTouchBooleanOnConsume;
		        		// A piece that is not a legal drag target is deselected at once unless
		        		// mKeepSelectionAfterPointerPress is set; with dragging switched off the
		        		// selection is always kept.
		        		if (mDraggingAllowed&&!gameSpecificIsLegalDragTarget(mHighlightedID)&&!mKeepSelectionAfterPointerPress){
				        	clearAllDraggingAndAnimation();
		        			mHighlightedID=-1;
			        		mPieceSelected=false;   
		        		}	      
			        	break;      
				    case MotionEvent.ACTION_MOVE:
				        if (mPieceSelected&&mHighlightedID>=0&&mDraggingAllowed){
				        	gameSpecificDragFunction((short)event.getX(),(short)event.getY());
				        }
				        break;
				    case MotionEvent.ACTION_UP:	
				    case MotionEvent.ACTION_CANCEL:		    
				        if (mPieceSelected&&mHighlightedID>=0&&mDraggingAllowed){
				        	gameSpecificFinishDrag((short)event.getX(),(short)event.getY());				        	
				        }
				        break;	        
		        }			
		    	
		    }else
		    {
		    		    	
			    mCurrentPointerX=(short) event.getX();
			    mCurrentPointerY=(short) event.getY(); 

		    	int action = PointerAPIWrapper.getActionType(event);
		    	//A secondary pointer going up is handled as the end of the drag
		    	if (PointerAPIWrapper.isACTION_POINTER_UP_event(event)) action=MotionEvent.ACTION_UP;
		        switch (action) {
		        	case MotionEvent.ACTION_DOWN:
	    	            //Save the ID of this pointer (for dragging)
	    	            mActivePointerId = PointerAPIWrapper.getPointerId(event,0);
		        		clearAllDraggingAndAnimation();
			        	if (!selectPieceFromPointer((short)event.getX(),(short)event.getY())) return mTouchBooleanOnConsume;
		        		if (mDraggingAllowed&&!gameSpecificIsLegalDragTarget(mHighlightedID)&&!mKeepSelectionAfterPointerPress){
				        	clearAllDraggingAndAnimation();
		        			mHighlightedID=-1;
			        		mPieceSelected=false;   
		        		}	      
			        	break;      
				    case MotionEvent.ACTION_MOVE:
				        // Moves are followed only while a press is tracked; the coordinates come
				        // from that pointer's index in this event, which can differ from index 0
				        // once other fingers are down.
				        if (mActivePointerId != INVALID_POINTER_ID) {
					        if (mPieceSelected&&mHighlightedID>=0&&mDraggingAllowed){
			    	    		final int pointerIndex = PointerAPIWrapper.findPointerIndex(event,mActivePointerId);
					                
			                	final float x = PointerAPIWrapper.getXFromIndex(event,pointerIndex);
			                	final float y = PointerAPIWrapper.getYFromIndex(event,pointerIndex);
			                			                
		    					mCurrentPointerX=(short) x;
		    					mCurrentPointerY=(short) y; 
					        	
					        	gameSpecificDragFunction(mCurrentPointerX,mCurrentPointerY);
					        }
			                // The view is repainted on every tracked move, even when no piece is
			                // selected.
			                invalidate();
				        }
					    break;
				    case MotionEvent.ACTION_UP:	
				    case MotionEvent.ACTION_CANCEL:	
				    	// Forgetting the pointer stops later moves from dragging until the next
				    	// press.
				    	mActivePointerId=INVALID_POINTER_ID;	    
				        if (mPieceSelected&&mHighlightedID>=0&&mDraggingAllowed){
				        	gameSpecificFinishDrag((short)event.getX(),(short)event.getY());				        	
				        }
				        break;
		        }
		    }	        
													    		
		}
		else{        	
			return mTouchBooleanOnConsume;
        }
		
		
	    return true;
	}
	
	/**
	 * Delivers delayed MESSAGE_REFRESH messages on the handler's looper and turns each into one
	 * animationUpdate tick.
	 */
	class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
            	case MESSAGE_REFRESH:
            		animationUpdate();
            		break;
            }
     }
     
     /**
      * Removing any queued refresh first keeps at most one tick pending, so starting a new
      * animation while one runs does not double its speed.
      */
     public void sleep(long delayMillis) {
    	 this.removeMessages(MESSAGE_REFRESH);
         sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
     }
	};

	/**
	 * Advances the current animation by one tick, only while animating, or during gameplay for a
	 * passive animation. At the limit a looping type restarts with its direction flipped;
	 * otherwise the animation finishes. While running, the counter goes up, the step is applied
	 * and the next tick is queued after m_animationFrameTime; finishing queues no tick, which
	 * stops the clock.
	 */
	public void animationUpdate() {
		if (viewAccessMode==MODE_ANIMATING||(viewAccessMode==MODE_GAMEPLAY&&m_animationPassive)){
			int restartMove=0;
			// Move animations never loop; other types loop forever with repeats -1, or count a
			// positive repeat value down by one per loop.
			if (m_animateMoveIntervalsPassed>=m_animateMoveIntervalsMax){
				if (m_animationType!=ANIMATION_MOVE){
					if (m_animateFrameRepeats==-1) restartMove=1;
						
					if (m_animateFrameRepeats>0) {
						m_animateFrameRepeats-=1;
						restartMove=1;
					}
					if (restartMove==1) {
						// Set to -1 so the increment later in this same call brings it to 0 and
						// the loop replays from its first step.
						m_animateMoveIntervalsPassed=-1;
						m_animationDirection*=(-1);									
					}
				}
			}
			if (m_animateMoveIntervalsPassed>=m_animateMoveIntervalsMax){
				if (m_animationPassive==false){	//Apply the move, then chain the next animation or notify the activity
					// The move is applied to the game before asking for a follow-on animation, so
					// a chained animation starts from the updated state; when none follows, the
					// activity is told which kind finished and gameplay input resumes.
					gameSpecificMakeMove(false);
					
					if (!gameSpecificGetNextAnimation()){					
						// Example: a drop animation (type 4) sends 0 + 4, which is
						// MESSAGE_ANIMATION_COMPLETE_MOVE_DROP.
						mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE+m_animationType));
						viewAccessMode=MODE_GAMEPLAY;
						postAnimationRefreshBoardState(false);
					}
				}
				else if (mAutoRefreshAfterPassiveAnim){
					refreshBoardState(false);
				}
			}	
			else{
				m_animateMoveIntervalsPassed+=1;			
				
				if (m_animationType==ANIMATION_MOVE){
					int x=0;
					int y=0;
					
					//Sine ease-in/ease-out from 0 to 1
					double angle=((m_animateMoveIntervalsPassed*Math.PI)/((double)m_animateMoveIntervalsMax))-(Math.PI/2);
					// Example with a limit of 4: ticks 1 to 4 give ratios of about 0.15, 0.5, 0.85
					// and 1, so an end value of 120 places the piece 17, 60, 102 and 120 pixels
					// from its start shift.
					double shiftRatio=(Math.sin(angle)+1)/2;									
					
					x=(int)(((float)m_animateMoveEndShiftX)*shiftRatio);													
					y=(int)(((float)m_animateMoveEndShiftY)*shiftRatio);						
					// The clamp keeps the result from passing the end value in either direction.
					if (Math.abs(x)>Math.abs(m_animateMoveEndShiftX)) x=m_animateMoveEndShiftX;
					if (Math.abs(y)>Math.abs(m_animateMoveEndShiftY)) y=m_animateMoveEndShiftY;
				
					setDragShift(m_animateMoveStartShiftX+x, m_animateMoveStartShiftY+y);
				}
				else if (m_animationType==ANIMATION_MOVE_DROP)
				{			
					// Stays true only if every flagged square reaches its end shift on this tick.
					boolean foundDropping=true;
				    for (int j=0;j<gridDefinition.length;j++){
				        for (int i=0;i<gridDefinition[j].length;i++){
				        	if (gridDefinition[j][i].beingAnimated){				        	
					        	//////////////////  At the moment, only 'Y' is used for this  //////////////////
				        		int framesShift,ival;
				        		float fval;
				        		int newY;
				        		// Each square waits frameAnimOffset ticks, then falls by the
				        		// square of its elapsed ticks times the speed scaler, so the drop
				        		// speeds up. Example: scaler 2, offset 3 and tick 5 give (2*2)^2 =
				        		// 16 pixels below the start shift.
				        		framesShift=m_animateMoveIntervalsPassed-gridDefinition[j][i].frameAnimOffset;
				        		if (framesShift<0) framesShift=0;
				        		
				        		fval=framesShift;
				        		fval*=m_animateMoveDropSpeedScaler;
				        		ival=(int)(fval*fval);
				        		
								newY=m_animateMoveStartShiftY+ival;
							    // The end shift is compared as an absolute Y shift, and a landed
							    // square is pinned there.
							    if (newY>=m_animateMoveEndShiftY){
							    	setDragShift_Single(gridDefinition[j][i],m_animateMoveStartShiftX,m_animateMoveEndShiftY,true);
							    }
							    else
							    {
							    	setDragShift_Single(gridDefinition[j][i],m_animateMoveStartShiftX,m_animateMoveStartShiftY+ival,false);
								    foundDropping=false;										    	
							    }										    
				        	}
				        	
				        }
					}				
				    
				    // Once all have landed the counter jumps to the limit, so the next tick
				    // finishes the animation; otherwise the limit of 10000 set by the drop setups
				    // caps its length.
				    if (foundDropping==true) m_animateMoveIntervalsPassed=m_animateMoveIntervalsMax;			    
					
				}								
				else if (m_animationType==ANIMATION_FRAME){
			        for (int j=0;j<gridDefinition.length;j++){
			            for (int i=0;i<gridDefinition[j].length;i++){
			            	if (gridDefinition[j][i].beingAnimated){	
			            		// The frame index is the tick plus the square's offset; an index
			            		// outside the array skips the square for this tick, so a negative
			            		// offset delays it. Example: with five drawables and offset -2,
			            		// frame 0 shows at tick 2.
			            		int currentFrame=m_animateMoveIntervalsPassed+gridDefinition[j][i].frameAnimOffset;
			            		if (currentFrame>=0&&currentFrame<m_animateFrameDrawableIDs.length){
				            		if (m_animateFrameType==ANIMATION_FRAME_BASE){
				            			loadBaseImage(gridDefinition[j][i].id,m_animateFrameDrawableIDs[currentFrame]);
				            		}
				            		else if (m_animateFrameType==ANIMATION_FRAME_HIGHLIGHT){
				            			loadHighlightImage(gridDefinition[j][i].id,m_animateFrameDrawableIDs[currentFrame]);
				            		}
				            		else{
				            			// Floater frames go through loadFloaterImage with type 0,
				            			// so the square's floaterTypeID becomes 0 while it
				            			// animates.
				            			loadFloaterImage(gridDefinition[j][i].id,m_animateFrameDrawableIDs[currentFrame],(short) 0);
				            		}
			            		}
			            	}
			            }
			        }	
				}
				else if (m_animationType==ANIMATION_ALPHA){
					// Alpha runs linearly from start to end, and backwards on reversed loops.
					// Example: start 0, end 255 and a limit of 5 give 102 at tick 2, or 153 when
					// running in reverse.
					int distanceRatio=m_animateAlphaEnd-m_animateAlphaStart;
					int step=(int)(((float)m_animateMoveIntervalsPassed*(float)distanceRatio)/(float)m_animateMoveIntervalsMax);
					if (m_animationDirection==-1) step=distanceRatio-step;
					short alphaVal=(short) (step+m_animateAlphaStart);
			        for (int j=0;j<gridDefinition.length;j++){
			            for (int i=0;i<gridDefinition[j].length;i++){
			            	if (gridDefinition[j][i].beingAnimated){	
			            		if (m_animateFrameType==ANIMATION_FRAME_BASE){
			            			gridDefinition[j][i].baseAlpha=alphaVal;
			            		}
			            		else if (m_animateFrameType==ANIMATION_FRAME_EXTRA){
			            			gridDefinition[j][i].extraAlpha=alphaVal;
			            		}	
			            		else{
			            			gridDefinition[j][i].floaterAlpha=alphaVal;
			            		}
	            				invalidate(gridDefinition[j][i].posX,gridDefinition[j][i].posY,gridDefinition[j][i].posX+gridDefinition[j][i].sizeX,gridDefinition[j][i].posY+gridDefinition[j][i].sizeY);
			            	}
			            }
			        }	
				}
				// Queued only while the animation is running; the finishing branch above queues
				// nothing.
				if (mRedrawHandler!=null) mRedrawHandler.sleep(m_animationFrameTime);				
			}
		}
	}

	/**
	 * Starts a non-passive move of every square already flagged beingAnimated, from shift (sx, sy)
	 * to (sx+ex, sy+ey); it flags nothing itself. The counter starts at 0 and the first step comes
	 * after frameDelay milliseconds.
	 */
	public void setupAnimation(int sx,int sy,int ex,int ey,int frameIntervals,int frameDelay){
	    viewAccessMode=MODE_ANIMATING;
	    m_animationPassive=false;
	    m_animationType=ANIMATION_MOVE;
	    m_animationFrameTime=frameDelay;
	    m_animateMoveIntervalsPassed=0;
	    m_animateFrameRepeats=0;
	    m_animateMoveStartShiftX=sx;
	    m_animateMoveStartShiftY=sy;
	    m_animateMoveEndShiftX=ex;
	    m_animateMoveEndShiftY=ey;
	    m_animateMoveIntervalsMax=frameIntervals;
	    // At least 2 intervals, so the easing divides by a non-zero limit and passes a midpoint.
	    if (m_animateMoveIntervalsMax<=1) m_animateMoveIntervalsMax=2;
	    if (mRedrawHandler!=null){
	    	mRedrawHandler.sleep(m_animationFrameTime);
	    }    
	}

	/**
	 * Flags the start square, adding it to any already flagged, and moves it onto the destination
	 * square's position. The flag is set before the lookups, so it stays set when either id is
	 * unknown and the method returns without starting.
	 */
	public void setupAnimation_Auto(int startID,int destID,int frameIntervals,int frameDelay){
		setBeingAnimated_SquareID(startID);
		
		GridSquareBase square=getSquare(startID);
		GridSquareBase target=getSquare(destID);
		if (square==null||target==null) return;
		
	    viewAccessMode=MODE_ANIMATING;
	    m_animationPassive=false;
	    m_animationType=ANIMATION_MOVE;
	    m_animationFrameTime=frameDelay;
	    m_animateMoveIntervalsPassed=0;
	    m_animateFrameRepeats=0;
	    m_animateMoveStartShiftX=0;
	    m_animateMoveStartShiftY=0;
	    m_animateMoveEndShiftX=target.posX-square.posX;
	    m_animateMoveEndShiftY=target.posY-square.posY;
	    m_animateMoveIntervalsMax=frameIntervals;
	    if (m_animateMoveIntervalsMax<=1) m_animateMoveIntervalsMax=2;
	    
	    if (mRedrawHandler!=null){
	    	mRedrawHandler.sleep(m_animationFrameTime);        
	    }    
	}
	
	/**
	 * Drawable ids for the current frame animation, indexed by the tick plus each square's
	 * frameAnimOffset.
	 */
	protected int[] m_animateFrameDrawableIDs;
	/**
	 * Sets up a frame animation and runs its first tick at once. The limit is
	 * drawableIDs.length-1+startIndex and the counter starts at -1, so the first tick shows index
	 * 0 plus the offset. Example: 5 drawables and startIndex 0 give a limit of 4, so frames 0 to 4
	 * show before the end check.
	 */
	public void setupAnimation_Frame(int[] drawableIDs,int startIndex,int animationType,int frameRepeats,int frameDelay,boolean passive){
	    m_animationPassive=passive;	
		if (m_animationPassive) viewAccessMode=MODE_GAMEPLAY;
		else viewAccessMode=MODE_ANIMATING;
		m_animationType=ANIMATION_FRAME;
		m_animateFrameType=animationType;
	    m_animationFrameTime=frameDelay;
	    m_animateFrameRepeats=frameRepeats;
	    m_animateMoveIntervalsPassed=-1;
	    m_animateMoveIntervalsMax=drawableIDs.length-1+startIndex;
	    m_animateFrameDrawableIDs=drawableIDs;
	    
	    animationUpdate();    
	}
	/**
	 * Sets up an alpha fade on the layer picked by animationType for every flagged square and runs
	 * the first tick at once, starting from the start alpha with direction 1. With repeats the
	 * fade reverses on each loop, giving a pulse.
	 */
	public void setupAnimation_Alpha(int animateAlphaStart,int animateAlphaEnd,int animationType,int frameIntervals,int frameRepeats,int frameDelay,boolean passive){
	    m_animationPassive=passive;	
		if (m_animationPassive) viewAccessMode=MODE_GAMEPLAY;
		else viewAccessMode=MODE_ANIMATING;
		m_animationType=ANIMATION_ALPHA;
		m_animateFrameType=animationType;
	    m_animationFrameTime=frameDelay;
	    m_animateFrameRepeats=frameRepeats;
	    m_animationDirection=1;
	    m_animateMoveIntervalsPassed=-1;
	    m_animateMoveIntervalsMax=frameIntervals;
	    
	    m_animateAlphaStart=animateAlphaStart;
	    m_animateAlphaEnd=animateAlphaEnd;
	    animationUpdate();    
	}

	/**
	 * Starts a drop of every flagged square; speedScaler sets how fast the fall speeds up, ey is
	 * the Y shift at which each square stops, and X stays at sx throughout.
	 */
	public void setupAnimation_Drop(int sx,int sy,int ex,int ey,float speedScaler,int frameDelay){
	    viewAccessMode=MODE_ANIMATING;
	    m_animationPassive=false;
	    m_animationType=ANIMATION_MOVE_DROP;
	    m_animationFrameTime=frameDelay;
	    m_animateMoveIntervalsPassed=0;
	    m_animateFrameRepeats=0;
	    m_animateMoveStartShiftX=sx;
	    m_animateMoveStartShiftY=sy;
	    m_animateMoveEndShiftX=ex;
	    m_animateMoveEndShiftY=ey;
	    m_animateMoveIntervalsMax=10000;
	    m_animateMoveDropSpeedScaler=speedScaler;
	    if (m_animateMoveIntervalsMax<=1) m_animateMoveIntervalsMax=2;
	    if (mRedrawHandler!=null){
	    	mRedrawHandler.sleep(m_animationFrameTime);
	    }    	
		
	}
	/**
	 * Flags the start square and drops it from no shift to the destination's offset, returning
	 * early like setupAnimation_Auto when either id is unknown.
	 */
	public void setupAnimation_Drop_Auto(int startID,int destID,float speedScaler, int frameDelay){
		setBeingAnimated_SquareID(startID);
		
		GridSquareBase square=getSquare(startID);
		GridSquareBase target=getSquare(destID);
		if (square==null||target==null) return;
		
	    viewAccessMode=MODE_ANIMATING;
	    m_animationPassive=false;
	    m_animationType=ANIMATION_MOVE_DROP;
	    m_animationFrameTime=frameDelay;
	    m_animateMoveIntervalsPassed=0;
	    m_animateFrameRepeats=0;
	    m_animateMoveStartShiftX=0;
	    m_animateMoveStartShiftY=0;
	    m_animateMoveEndShiftX=target.posX-square.posX;
	    m_animateMoveEndShiftY=target.posY-square.posY;
	    m_animateMoveIntervalsMax=10000;
	    m_animateMoveDropSpeedScaler=speedScaler;
	    if (m_animateMoveIntervalsMax<=1) m_animateMoveIntervalsMax=2;
	    if (mRedrawHandler!=null){
	    	mRedrawHandler.sleep(m_animationFrameTime);        
	    }    
	}

}
