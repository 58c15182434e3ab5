/*
 * Draws one cell of an image laid out as columns by rows of equal frames, by clipping to the cell
 * and shifting the whole image under the clip. The image is fetched lazily through
 * MainCanvas.instance.getImage, and the loaded flag records whether that worked. drawFrameAt and
 * drawStateSprite pick between a plain draw and a horizontally flipped draw through two static
 * helpers. Both helpers clip according to an anchor and then reset the clip to the 176x208 screen.
 * scalePixels resamples an image through Nokia DirectGraphics 4444 ARGB pixel arrays.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	  /**
	   * These defaults are replaced only by the six-argument constructor.
	   */
	  public int screenHeight = 208;
	  public int screenWidth = 176;

	private byte imageId;
	public int columns=1;
	public int rows=1; 

	public int frameWidth=0;
	public int frameHeight=0;

	public int cellWidth=1;
	public int cellHeight=1;
	
	private int frameIndex=0;
	public Image image;
	private boolean loaded;
	public boolean mirrored=false;
	  /**
	   * drawFrameAt uses its length, 7, as the first frame number drawn mirrored.
	   */
	  public static final short _wide[][] = {
			  {0, 0},
			  {56, 0},
			  {117, 0},
			  {170, 0},
			  {223, 0},
			  {274, 0},
			  {334, 0}
		 };
		  /**
		   * {x, y} source offsets of 25x40 cells in one strip. drawStateSprite picks one entry by
		   * state and uses its x offset.
		   */
		  public static final short _narrow[][] = {
			  {0, 0},
			  {27, 0},
			  {52, 0},
			  {76, 0},
			  {104, 0},
			  {127, 0},
			  {152, 0}
		 };

	
	/**
	 * With doLoad false the sprite counts as loaded without an image, so setImage must be called
	 * before any draw.
	 */
	public Sprite(byte id,int cols,int rows,boolean doLoad)
	{		
		imageId=id;
		columns=cols;
		this.rows=rows;
		image= null;
		loaded=false;
		if (doLoad) load();
		else loaded=true;
	}
	
	public void setImage(Image img)
	{
		image= img;
		frameWidth= image.getWidth();
		frameHeight= image.getHeight();		
		// Adds 3 before dividing, unlike load: a 98-pixel-wide image in 4 columns gives 25-pixel
		// cells here but 24 in load.
		cellWidth= (frameWidth+3)/columns;
		cellHeight= frameHeight/rows;
		loaded=true;
	}

	public boolean load()
	{
		try
		{
			// getImage returns null on failure, so getWidth throws, and the catch marks the sprite
			// unloaded. Later draws then retry the load.
			image= MainCanvas.instance.getImage(imageId);
						
			frameWidth= image.getWidth();
			frameHeight= image.getHeight();		

			cellWidth= frameWidth/columns;
			cellHeight= frameHeight/rows;

			loaded=true;
		}
		catch (Exception ex)
		{
				ex.printStackTrace();
				loaded=false;
		}		

		return loaded;
	}
	
	public Sprite(byte id,int cols,int rows, boolean doLoad, int screenWidth, int screenHeight)
	{
		imageId=id;
		columns=cols;
		this.rows=rows;
		this.screenWidth=screenWidth;
		this.screenHeight=screenHeight;
		image= null;
		loaded=false;
		if (doLoad) load();
		else loaded=true;		
	}

	public void drawIfLoaded(Graphics g,int x,int y,int f)
	{
		if (! loaded)
			load();
		if (loaded){
			drawAt(g,100,64);
		}
	}

  // nearest-neighbour scaling of the image to newWidth x newHeight
  public Image scalePixels(Image image, int newWidth, int newHeight) {
    int srcWidth = image.getWidth();
    int srcHeight = image.getHeight();
    short[] pixels;

    pixels= new short[srcWidth * srcHeight];
    Image copy = DirectUtils.createImage(srcWidth, srcHeight, 0);
    // getPixels needs a Graphics for the image, and MIDP gives one only for mutable images, so an
    // immutable source is first drawn into a mutable copy.
    if (image.isMutable()) {
      DirectUtils.getDirectGraphics(image.getGraphics()).getPixels(pixels , 0, srcWidth, 0, 0, srcWidth, srcHeight, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }else {
      copy.getGraphics().drawImage(image, 0, 0, 0);
      DirectUtils.getDirectGraphics(copy.getGraphics()).getPixels(pixels , 0, srcWidth, 0, 0, srcWidth, srcHeight, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    // rowLUT maps each output row to a source row by stepping two accumulators over max(source,
    // target) ticks. For 2 source rows scaled to 4, the loop yields {0, 0, 1, 1}.
    short rowLUT[]= new short[newHeight];
    short colLUT[]=  new short[newWidth];

    int i,j,k=0,l=0;
    int rowAccum=0,rowFwdAccum=0;
    int colAccum=0,colFwdAccum=0;
    int maxAccum= (srcHeight > newHeight)?
                      srcHeight: newHeight;

    for (j=0; j<=maxAccum;j++) {
      rowLUT[k] = (short) l;
      rowAccum += srcHeight;
      rowFwdAccum += newHeight;
      if (rowAccum > maxAccum) {
        rowAccum -= maxAccum;
        l++;
      }
      if (rowFwdAccum > maxAccum) {
        rowFwdAccum -= maxAccum;
        k++;
      }
    }

    k = 0;
    l = 0;
    maxAccum = (srcWidth > newWidth)? srcWidth:newWidth;
    // The same walk for columns with k and l swapped, so colLUT[l] holds the source column.
    for (j=0; j<=maxAccum;j++) {
      colLUT[l] = (short) k;
      colAccum += srcWidth;
      colFwdAccum += newWidth;
      if (colAccum > maxAccum) {
        colAccum -= maxAccum;
        k++;
      }
      if (colFwdAccum > maxAccum) {
        colFwdAccum -= maxAccum;
        l++;
      }
    }       

    short[] rgb = new short[newWidth * newHeight];
    
    int p2=0,p4=0;

    // rowAccum now holds the previous source row and starts at -1, so the first output row is
    // always sampled. A repeated source row copies the output row above instead of sampling again.
    rowAccum = -1;
    for (i=0; i<newHeight;i++){
      if (rowAccum == rowLUT[i]) {
        System.arraycopy(rgb, p2 - newWidth, rgb, p2,newWidth);

      }else{
        l = 0;
        for (j=0; j<newWidth; j++) {
          // Copy pixel
          rgb[p2 + l++] = pixels[p4 + colLUT[j]];
        }
        // p4 moves on by the gap between source rows times srcWidth, after sampling.
        p4 += (rowLUT[i] - rowAccum)*srcWidth;
      }
      rowAccum = rowLUT[i];
      p2 += newWidth; 
    }
    // The target starts filled with ARGB 0, and the true flag makes drawPixels keep the 4444
    // alpha.
    Image img = DirectUtils.createImage(newWidth, newHeight, 0x000000);
    DirectUtils.getDirectGraphics(img.getGraphics()).drawPixels(rgb, true,0, newWidth, 0, 0, newWidth, newHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    return img;
  }

	/**
	 * Works like drawAt but scales the whole image to width x height on every call. The clip and
	 * cell offsets still use the unscaled cell size. The first call on an unloaded sprite only
	 * loads it and draws nothing.
	 */
	public void drawClipped(Graphics g,int x,int y,int width,int height)
	{
		if (! loaded)
			load();
		else
		{
			int frame=frameIndex;

			// The image is shifted so the wanted cell lands at (x, y): frame 5 with 4 columns of
			// 20x30 cells is column 1, row 1, so the image is drawn from (x-20, y-30).
			g.setClip(x, y, cellWidth, cellHeight);
			int col=frame%columns; if (col<0) col=-col;
			int ox=x-(col)*cellWidth;
			int oy=y-(frame/columns)*cellHeight;
			g.drawImage(scalePixels(image,width,height),ox,oy, 0);
		}
	}
	public void drawAt(Graphics g,int x,int y)
	{
		if (! loaded)
			load();
		else
		{
			int frame=frameIndex;

			g.setClip(x, y, cellWidth, cellHeight);
			int col=frame%columns; if (col<0) col=-col;
			int ox=x-(col)*cellWidth;
			int oy=y-(frame/columns)*cellHeight;
			g.drawImage(image,ox,oy, 0);
		}
	}
	/**
	 * Halves the cell size to centre the frame: a 25x40 cell at (88, 100) is drawn from (76, 80).
	 */
	void drawCentered(Graphics g,int x,int y,int frame)
	{
		drawFrameAt(g,x-(cellWidth>>1),y-(cellHeight>>1), frame);
	}

	public void drawFrameAt(Graphics g,int x,int y,int frame)
	{
	  g.setClip(x, y, cellWidth, cellHeight);
	  // There is no load check here. Frames below 7 draw as in drawAt and leave the clip on the
	  // cell. From frame 7 on, the column is |frame % 6 - 7| - 1 modulo columns; for example,
	  // frame 8 with 7 columns gives |2 - 7| - 1 = 4. That passes xSrc = 4 * cellWidth to the
	  // flipped helper, which resets the clip.
	  if(frame < _wide.length){
	    int col=frame%columns; if (col<0) col=-col;
	    int ox=x-(col)*cellWidth;
	    int oy=y-(frame/columns)*cellHeight;
	    g.drawImage(image,ox,oy, 0);
	  }else{
	     // frames from 7 on are drawn mirrored
	     int ox=x-((Math.abs(frame % 6 - (_narrow.length)) - 1)%columns)*cellWidth;
	     Sprite.drawAnchoredDirect(g, image, x, y, (x-ox),0,cellWidth, cellHeight, Graphics.TOP | Graphics.LEFT);
	   }
	}
	
	public void drawStateSprite(Graphics g,int x,int y,int state) {
	  int ox = 0;
	  // ox is 8 while MenuScreen.blinkState is false and 0 otherwise. It shifts only state 3 left
	  // and state 10 right.
	  if( MenuScreen.blinkState == false )
	  {
		  ox = 8;
	  }	
	  if (! loaded)
		  load();
	  if (loaded)
	  {
		     // States 0 to 6 draw _narrow[state] plainly, and 7 to 13 draw the cell of state minus
		     // 7 flipped. States above 13 draw nothing.
		     if(state < 7){
		         if(state == 3){
		           drawWithAnchor(g,image,x - ox,y,_narrow[state][0],_narrow[state][1],25,40, Graphics.TOP | Graphics.LEFT);
		         }else{
		           drawWithAnchor(g,image,x,y,_narrow[state][0],_narrow[state][1],25,40, Graphics.TOP | Graphics.LEFT);
		         }
		     }else
		     switch (state) {
		       
		       case 7:
		           drawAnchoredDirect(g,image,x,y,_narrow[0][0], 0,25,40, Graphics.TOP | Graphics.LEFT);
		         break;
		       case 8:
		           drawAnchoredDirect(g,image,x,y,_narrow[1][0], 0,25,40, Graphics.TOP | Graphics.LEFT);
		         break;
		       case 9:
		           drawAnchoredDirect(g,image,x,y,_narrow[2][0], 0,25,40, Graphics.TOP | Graphics.LEFT);
		         break;
		       case 10:
		           drawAnchoredDirect(g,image,x + ox,y,_narrow[3][0], 0,25,40, Graphics.TOP | Graphics.LEFT);
		         break;
		       case 11:
		           drawAnchoredDirect(g,image,x,y,_narrow[4][0], 0,25,40, Graphics.TOP | Graphics.LEFT);
		         break;
		       case 12:
		           drawAnchoredDirect(g,image,x,y,_narrow[5][0], 0,25,40, Graphics.TOP | Graphics.LEFT);
		         break;
		       case 13:
		           drawAnchoredDirect(g,image,x,y,_narrow[6][0], 0,25,40, Graphics.TOP | Graphics.LEFT);
		         break;
		     }
	  }	   
	}

	/**
	 * The anchor says where (x, y) sits on the w x h cell: HCENTER|BOTTOM with a 25x40 cell at
	 * (88, 100) clips to (76, 60, 25, 40). Anchors outside the five cases draw nothing, and the
	 * clip is reset to the full screen afterwards.
	 */
	public static void drawWithAnchor(Graphics g, Image img , int x, int y, int xSrc, int ySrc, int w, int h, int anchor) {
	   switch (anchor) {
		case Graphics.HCENTER | Graphics.VCENTER: {
			g.setClip(x - (w >>> 1) , y - (h >>> 1), w, h);
			g.drawImage(img, x - xSrc - (w >>> 1), y - ySrc - (h >>> 1) ,
                                Graphics.LEFT | Graphics.TOP );
			break;
		}
		case Graphics.HCENTER | Graphics.TOP: {
			g.setClip(x - (w >>> 1) , y , w, h);
			g.drawImage(img, x - xSrc - (w >>> 1), y - ySrc,
	                               Graphics.LEFT | Graphics.TOP);
			break;
		}
		case Graphics.LEFT | Graphics.TOP: {
			g.setClip(x , y , w, h);
			g.drawImage(img, x - xSrc, y - ySrc ,
                                Graphics.LEFT | Graphics.TOP);
			break;
		}
		case Graphics.HCENTER | Graphics.BOTTOM: {
			g.setClip(x - (w >>> 1), y - h, w, h);
			g.drawImage(img, x - xSrc - (w >>> 1), y - ySrc - h ,
                                Graphics.LEFT | Graphics.TOP);
			break;
		}
		case Graphics.LEFT | Graphics.BOTTOM: {
			g.setClip(x, y - h, w, h);
			g.drawImage(img, x - xSrc, y - ySrc - h,
                            Graphics.LEFT | Graphics.TOP);
			break;
		}
		default: {
			break;
		}
	}
	   g.setClip(0, 0, 176, 208);
	}
	  public static void drawAnchoredDirect(Graphics g, Image img , int x, int y, int xSrc, int ySrc, int w, int h, int anchor) {
	        DirectGraphics DG = DirectUtils.getDirectGraphics(g);
	        // A horizontal flip mirrors the source, so the cell at xSrc ends up width - (xSrc + w)
	        // from the left: in a 100-pixel image, xSrc 25 and w 25 give 50. ySrc needs no change.
	        int srcTransX =img.getWidth()- (xSrc  + w);
	          switch (anchor) {
		case Graphics.HCENTER | Graphics.VCENTER: {
			g.setClip(x - (w >>> 1) , y - (h >>> 1), w, h);
			DG.drawImage(img, x - srcTransX - (w >>> 1), y - ySrc - (h >>> 1) ,
	                               Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL  );
			break;
		}
		case Graphics.HCENTER | Graphics.TOP: {
	        g.setClip(x - (w >>> 1) , y , w, h);
	        DG.drawImage(img, x - srcTransX - (w >>> 1), y - ySrc ,
                      Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
			break;
		}
		case Graphics.LEFT | Graphics.TOP: {
			g.setClip(x , y , w, h);
			DG.drawImage(img, x - srcTransX, y - ySrc ,
	                                Graphics.LEFT | Graphics.TOP , DirectGraphics.FLIP_HORIZONTAL);
			break;
		}
		case Graphics.HCENTER | Graphics.BOTTOM: {
			g.setClip(x - (w >>> 1) , y - h, w, h);
			DG.drawImage(img, x - srcTransX - (w >>> 1), y - ySrc - h ,
	                                Graphics.LEFT | Graphics.TOP , DirectGraphics.FLIP_HORIZONTAL );
			break;
		}
		case Graphics.LEFT | Graphics.BOTTOM: {
			g.setClip(x, y - h, w, h);
			DG.drawImage(img, x - srcTransX, y - ySrc - h ,
	                                Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL  );
			break;
		}
		default: {
			break;
		}
	}
	   g.setClip(0, 0, 176, 208);
	}
}
