/*
 * Holds the public per-square state of a grid: identity and grid/estate coordinates, positioning
 * and size values, and rendering fields that are reset often. The constructor runs both reset
 * methods and then stores its arguments; neither reset writes the id or coordinates, so those
 * survive later resets. The positioning reset can be called alone to restore layout defaults, and
 * the temporary reset alone to clear images, alphas, animation flags and floater transforms
 * between uses.
 */
package uk.co.zalnovik.fireballUI;

// data held for the grid square class
public class GridSquareBase {
	
	// basic set up data
	public short id;
	public short estateX;
	public short estateY;
	public short gridPosX;
	public short gridPosY;
	
	// positioning data
	public short posX;
	public short posY;
	public short sizeX;
	public short sizeY;
	public short extraSizeX;
	public short extraSizeY;
	public short extraShiftX;
	public short extraShiftY;
	public short customSizeX;
	public short customSizeY;
	public short customShiftX;
	public short customShiftY;
	public float sizeX_f;
	public float sizeY_f;

	// temporary, often set and cleared, grid square data and renderer management
	public short baseImageID;
	public short floaterImageID;
	public short floaterTypeID;
	public short extraImageID;
	public short customImageID;
	public short overlayImageID;
	public short overlay2ImageID;
	public short highlightImageID;
	public short floaterShiftX;
	public short floaterShiftY;
	public float floaterRotation;
	public float floaterRotation_Fixed;
	public float scaleX;
	public float scaleY;
	public boolean needsRendering;
	public short floaterAlpha;
	public short extraAlpha;
	public short baseAlpha;
	public short overlayAlpha;
	public boolean beingAnimated;
	public boolean forceRenderLast;
	public short forceRenderOrder;
	
	public short animStartX, animStartY;
	public short animShiftX, animShiftY;
	
	public short frameAnimOffset;
	
	public static final int SQUARE_TYPE_SPACE = 0;
	public static final int SQUARE_TYPE_BOARD = 1;
	public static final int SQUARE_TYPE_BUTTON = 2;
	/**
	 * Marker for an empty slot; clearGridSquare_Temporary stores it in every image id field and
	 * also in floaterTypeID.
	 */
	public static final int SQUARE_NO_IMAGE = -1;

	public GridSquareBase(short id, short gridX, short gridY, short estateX, short estateY){
		
		clearGridSquare_Positioning();
		clearGridSquare_Temporary();
		
		this.id = id;
		this.estateX = estateX;
		this.estateY = estateY;
		this.gridPosX = gridX;
		this.gridPosY = gridY;
		
	}


	public void clearGridSquare_Positioning(){
		// clear grid square values relating to positioning
		posX = 0;
		posY = 0;
		// Sizes and their extra and custom counterparts reset to 1 while every shift resets to 0,
		// so a cleared square has unit size and no offset.
		sizeX = 1;
		sizeY = 1;
		extraSizeX = 1;
		extraSizeY = 1;
		extraShiftX = 0;
		extraShiftY = 0;
		customSizeX = 1;
		customSizeY = 1;
		customShiftX = 0;
		customShiftY = 0;
	}
	
	public void clearGridSquare_Temporary(){
		// clear temporary grid square values relating to rendering
		needsRendering = true;
		floaterAlpha = 255;
		extraAlpha = 255;
		baseAlpha = 255;
		overlayAlpha = 255;
		
		baseImageID = SQUARE_NO_IMAGE;
		floaterImageID = SQUARE_NO_IMAGE;
		highlightImageID = SQUARE_NO_IMAGE;
		floaterTypeID = SQUARE_NO_IMAGE;
		extraImageID = SQUARE_NO_IMAGE;
		overlayImageID = SQUARE_NO_IMAGE;
		overlay2ImageID = SQUARE_NO_IMAGE;

		beingAnimated = false;
		forceRenderLast = false;
		forceRenderOrder = 0;
		frameAnimOffset = 0;
		
		floaterShiftX = 0;
		floaterShiftY = 0;
		floaterRotation = 0f;
		floaterRotation_Fixed = 0f;
		scaleX = 1;
		scaleY = 1;
	}
}
