/*
 * Holds one sampled point of the road and draws what stands at it. interpolate builds a segment
 * between two others by blending world position and width linearly on distance, taking node from
 * the end segment and colours from the start. drawMarkers reads the projected fields (scale,
 * screenY, startX, endX) and node.screenX as already set, and draws the node's roadside object or
 * a pair of posts with a bar across the road, sized inversely to scale. drawLabel is a static
 * helper that draws one of three text labels in a box.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A sampled point on the road, holding its world position, its projected
    screen position, and the markers drawn at it */
public class RoadSegment
{

    /** Horizontal road cross sections, for each possible node type */
    public final static int [] widthTable = {
        0x1800, 0x3400, 0x2c00, 0x2800, 0, 0, 0, 
        0x1800, 0x1c00, 0x800, 0x19000, 0x19000, 0x2400, 0x2000, 0x19000, 0x6400
    };

    /** Vertical road cross sections, for each possible node type */
    public final static int [] heightTable = {
        0x1800, 0x1800, 0x1c00, 0x1c00, 0, 0, 0, 
        0x3c00, 0x3c00, 0x2000, -0x400, 0x1c00, 0x6800, 0x6000, 0x3c00, 0x2c00
    };

    
    public int clipY;

    /** Width of the road surface */
    public int width;

    /** Screen x coordinate of left-hand edge of road, at screen y coordinate */
    public int startX;

    /** Screen x coordinate of right-hand edge of road, at screen y coordinate */
    public int endX;

    /** Screen y coordinate of road */
    public int screenY;
    /** Projection divisor; markers are drawn smaller as it grows */
    public int scale;
   /** The node that this segment terminates with */    
    public Node node;
    

    /** X coordinate of the centre of road surface */
    public int worldX;

    /** Distance along the road network */
    public int distance;
    /** Y coordinate of the centre of road surface */
    public int worldY;

    public int roadColor;

    public int leftColor;

    /** Colour right of the road; leftColor is left of it and roadColor on it */
    public int rightColor;

    
    /**
     * Fields start at zero or null; drawMarkers reads node.id at once, so node must be set, for
     * example through interpolate, before drawing.
     */
    public RoadSegment()
    {
    }
    
    /** Returns the factor 0-4096 used to interpolate between the two
        given road segments to construct this one */
    public int interpolate( RoadSegment s0, RoadSegment s1, int distance)
    {
        int factor;
	this.distance = distance;
	// Factor is the distance's position between the two segments in 12-bit fixed point: with
	// s0.distance 1000, s1.distance 3000 and distance 1500 it is (500 << 12) / 2000 = 1024, a
	// quarter of the way. Equal distances give 0, copying s0 and avoiding a division by zero; the
	// factor is not clamped, so a distance outside the pair gives a factor outside 0..4096 and the
	// blends below extrapolate.
	factor = s1.distance == s0.distance
                 ? 0
                 : ((distance - s0.distance) << 12) / (s1.distance - s0.distance);
	// Weights s1 by factor and s0 by 4096 - factor; with factor 1024, worldX 0 at s0 and 4096 at
	// s1 gives 1024.
	worldX = (s1.worldX * factor + s0.worldX * (4096 - factor)) >> 12;
	worldY = (s1.worldY * factor + s0.worldY * (4096 - factor)) >> 12;
	width = (s1.width * factor + s0.width * (4096 - factor)) >> 12;
	// Only the positions and width are blended. node comes from the end segment; the colours come
	// from the start segment.
	node = s1.node;
	roadColor = s0.roadColor;
        leftColor = s0.leftColor;
	rightColor = s0.rightColor;

	return( factor );
    }

    /** Draw the visual indicator for the node this segment terminates with */
    public final void drawMarkers( Graphics g, Frame [][] objFrames )
    {
        // The high byte of node.id selects the kind of marker: 0x1 and 0x2 are objects drawn from
        // the low byte, 0x3 is a pair of posts spanning the road, and any other high byte draws
        // nothing.
        if((node.id & 0xFF00) == 0x100
            || (node.id & 0xFF00) == 0x200)
        {
            // Objects are drawn only while scale lies in 8192..136533 (8192 + 128341); screenRatio
            // is then reused below for the marker's size.
            int screenRatio = scale - 8192;
            if(screenRatio < 0 || screenRatio > 128341)
            {
                return;
            }
	    // node.screenX is used as the marker's screen x, and screenY as its base line.
	    int screenWidth = node.screenX;
	    int screenHeight = screenY;

            // Only single-frame objects get a drawn marker
            if ( objFrames[node.id & 0xFF].length == 1 ) {

                // Marker unit size, inversely proportional to scale, so doubling scale halves
                // every rectangle; at the nearest allowed scale, 8192, the unit is 1 <<
                // precisionShift.
                screenRatio = (1024 << (ModelRenderer.precisionShift+3)) / scale;
                // Eighths of the unit are built from truncating shifts, so they are not exact: a
                // unit of 20 gives eigth 2, quarter 5, half 10, threeEighths 7, fiveEighths 12,
                // threeQtrs 15 and sevenEighths 17.
                int eigth      = screenRatio >> 3;
                int quarter    = screenRatio >> 2;
                int half       = screenRatio >> 1;
                int threeEighths = quarter + eigth;
                int fiveEighths = half   + eigth;
                int threeQtrs  = half   + quarter;
                int sevenEighths = half + threeEighths;

                // The low byte picks the shape, placed relative to the base point (screenWidth,
                // screenHeight) with most y offsets subtracted so the shape rises above the base
                // line. Low bytes 4, 5, 6 and any above 15 match no case and draw nothing.
                switch(node.id & 0xFF) {
                case 0:
                    g.setColor(0x2100f0);
                    g.fillRect(screenWidth-threeEighths, screenHeight-half, threeQtrs, quarter);
                    g.fillRect(screenWidth-eigth, screenHeight-threeQtrs, quarter, threeQtrs);
                    break;
                case 1:
                    g.setColor(0x000000);
                    g.fillRect(screenWidth-screenRatio,screenHeight-fiveEighths, screenRatio+fiveEighths, half);
                    g.setColor(0x4eff00);
                    g.fillRect(screenWidth-threeQtrs,screenHeight-threeQtrs,screenRatio+eigth, threeQtrs);
                    break;
                case 2:
		    g.setColor(0xff0000);
		    g.fillRect(screenWidth-fiveEighths, screenHeight-threeEighths,
		            screenRatio+threeEighths, threeEighths);
		    g.setColor(0xff9c00);
		    g.fillRect(screenWidth-threeEighths, screenHeight-fiveEighths,
		            sevenEighths, threeEighths);
		    g.setColor(0xf6ff00);
		    g.fillRect(screenWidth-eigth, screenHeight-sevenEighths,
		            threeEighths, threeEighths);
                    break;
                case 3:
                    g.setColor(0);
                    g.fillRect(screenWidth-fiveEighths, screenHeight-threeEighths,
                            screenRatio+quarter, quarter);
                    g.fillRect(screenWidth-eigth, screenHeight-sevenEighths, quarter, threeEighths);
                    g.setColor(0xff2420);
                    g.fillRect(screenWidth-quarter, screenHeight-half, half, half);
                    g.setColor(0xf4ff20);
                    g.fillRect(screenWidth-eigth, screenHeight-threeEighths, quarter, quarter);
                    break;
                case 7:
                    g.setColor(0x2222ff);
                    g.fillRect(screenWidth-threeEighths, screenHeight-screenRatio-sevenEighths,
                            threeQtrs, sevenEighths);
                    g.setColor(0xffffff);
                    g.fillRect(screenWidth-quarter,screenHeight-screenRatio-threeQtrs,
                            half, fiveEighths);
                    g.setColor(0x636363);
                    g.fillRect(screenWidth-eigth, screenHeight-screenRatio, quarter, screenRatio);
                    break;
                case 8:
                    g.setColor(0x636363);
                    g.fillRect(screenWidth-eigth, screenHeight-screenRatio, quarter, screenRatio);
                    // Alternates between a rectangular and a triangular flag
                    if ((BaseCanvas.drawer.frameCount() & 8) == 0) {
                    	// frameCount() & 8 is zero for frames 0..7 of every 16, so the rectangular
                    	// flag and the triangles each show for 8 frames in turn.
                    	g.setColor(0xff0000);
			            g.fillRect(screenWidth-threeEighths, screenHeight-screenRatio-sevenEighths,
                            threeQtrs, sevenEighths);
                    	g.setColor(0xffffff);
                    	g.fillRect(screenWidth-quarter,screenHeight-screenRatio-threeQtrs,
                            half, fiveEighths);
                    } else {
			            // A triangle standing on the pole top, half a unit either side of it and
			            // sevenEighths tall, then a smaller one inside it with its base an eighth
			            // higher.
			            BaseCanvas.drawer.drawTriangle(g, screenWidth, 
			            		screenHeight-screenRatio-sevenEighths, 
			            		screenWidth-half, screenHeight-screenRatio,
			                	screenWidth+half, screenHeight-screenRatio,
			                	0xff0000);
			            BaseCanvas.drawer.drawTriangle(g, screenWidth, 
	            		    	screenHeight-screenRatio-fiveEighths, 
				            	screenWidth-quarter, screenHeight-screenRatio-eigth,
			                	screenWidth+quarter, screenHeight-screenRatio-eigth,
			                	0xffffff);
                    }
                    break;
                case 9:
                    g.setColor(0x636363);
                    g.fillRect(screenWidth-eigth, screenHeight-screenRatio, quarter, screenRatio);
                    g.setColor(0xd5d5d5);
                    g.fillRect(screenWidth-eigth, screenHeight-screenRatio, quarter, eigth);
                    break;
                // Cases 10, 11 and 14 are placed from the road edges startX and endX rather than
                // from node.screenX.
                case 10:
                    g.setColor(0xfeffaa);
                    g.fillRect(endX, screenHeight-3*screenRatio - sevenEighths,
                            quarter, 3*screenRatio + quarter);
                    g.setColor(0x313131);
                    g.fillRect(endX, screenHeight - fiveEighths, threeEighths, fiveEighths);
                    g.fillRect(startX - threeEighths, screenHeight-screenRatio - half,
                            quarter, screenRatio + half);
                    g.setColor(0x6c6c6c);
                    g.fillRect(startX - half, screenHeight-2*screenRatio - quarter, half, sevenEighths);
                    g.setColor(0x9b5549);
                    g.fillRect(startX - threeEighths, screenHeight-2*screenRatio - eigth,
                            quarter, quarter);
                    g.setColor(0x3cff00);
                    g.fillRect(startX - threeEighths, screenHeight-screenRatio - threeQtrs,
                            quarter, quarter);
                    break;
                case 11:
                    g.setColor(0xfeffaa);
                    // This bar runs across the road from startX to an eighth past endX, quarter +
                    // 1 high, its top sevenEighths above the base line.
                    g.fillRect(startX, screenHeight-sevenEighths,
                            endX - startX + eigth, quarter+1);
                    g.setColor(0x313131);
                    g.fillRect(endX, screenHeight - fiveEighths, threeEighths, fiveEighths);
                    g.fillRect(startX - threeEighths, screenHeight-screenRatio - half,
                            quarter, screenRatio + half);
                    g.setColor(0x6c6c6c);
                    g.fillRect(startX - half, screenHeight-2*screenRatio - quarter, half, sevenEighths);
                    g.setColor(0xff2400);
                    g.fillRect(startX - threeEighths, screenHeight-2*screenRatio - eigth,
                            quarter, quarter);
                    g.setColor(0x5d9b49);
                    g.fillRect(startX - threeEighths, screenHeight-screenRatio - threeQtrs,
                            quarter, quarter);
                    break;
                case 12:
                    g.setColor(0x853708);
                    g.fillRect(screenWidth-fiveEighths,screenHeight-3*screenRatio - quarter,
                            screenRatio+eigth, quarter);
                    g.fillRect(screenWidth-fiveEighths,screenHeight-3*screenRatio - quarter,
                            eigth, threeEighths);
                    g.fillRect(screenWidth+threeEighths,screenHeight-3*screenRatio - quarter,
                            eigth, threeEighths);
                    g.fillRect(screenWidth-quarter,screenHeight-3*screenRatio - quarter,
                            threeEighths, 3*screenRatio + quarter);
                    break;
                case 13:
                    g.setColor(0x636363);
                    g.fillRect(screenWidth-quarter,screenHeight-3*screenRatio,
                            quarter, 3*screenRatio);
                    g.fillRect(screenWidth-quarter,screenHeight-3*screenRatio,
                            sevenEighths, eigth);
                    g.fillRect(screenWidth+threeEighths,screenHeight-3*screenRatio,
                            threeEighths, threeEighths);
                    g.setColor(0xfcff00);
                    g.fillRect(screenWidth+threeEighths,screenHeight-2*screenRatio - threeQtrs,
                            threeEighths, eigth);
                    break;
                case 14:
                    g.setColor(0x363636);
                    g.fillRect(startX-threeEighths,screenHeight-screenRatio-sevenEighths,
                            threeEighths, screenRatio+sevenEighths);
                    g.fillRect(endX, screenHeight-screenRatio-sevenEighths,
                            threeEighths, screenRatio+sevenEighths);
                    // The crossbar joins the two posts, running from an eighth left of startX to
                    // an eighth past endX (width endX - startX + quarter), level with the posts'
                    // tops.
                    g.fillRect(startX-eigth,screenHeight-screenRatio-sevenEighths,
                            endX-startX+quarter, threeEighths);
                    break;
                case 15:
                    g.setColor(0xe40c0c);
                    g.fillRect(screenWidth-screenRatio-half,screenHeight-screenRatio-threeEighths,
                            3*screenRatio, screenRatio);
                    g.fillRect(screenWidth-screenRatio-half,screenHeight-half,
                            quarter, half);
                    g.fillRect(screenWidth+screenRatio+threeEighths,screenHeight-screenRatio-threeEighths,
                            quarter, screenRatio+threeEighths);
                    g.setColor(0xffc525);
                    g.fillRect(screenWidth-screenRatio-quarter,screenHeight-screenRatio-eigth,
                            2*screenRatio+fiveEighths, half);
                    break;
                }
                return;
            }
        }
	    else if( (node.id & 0xFF00) == 0x300 )
	    {
		    // setColor(int) ignores the top byte of its argument, so this fills with 0xee9930.
		    g.setColor(0xffee9930);
            // Post width and height scale inversely with scale, the height ten times the width; a
            // scale of zero throws ArithmeticException from the integer division.
            int segmentWidth = (2048 << ModelRenderer.precisionShift) / scale;
		    int segmentHeight = (20480 << ModelRenderer.precisionShift) / scale;
		    int left  = startX - segmentWidth;
            int right = endX;
		    // The left post stands just outside the road's left edge, ending at startX; the right
		    // post starts at endX.
		    g.fillRect(startX-segmentWidth,screenY-segmentHeight,segmentWidth,segmentHeight);
            g.fillRect(endX, screenY-segmentHeight,segmentWidth,segmentHeight);
            // left + segmentWidth equals startX and the width works out to endX - startX, so the
            // bar spans the road exactly, one post width thick, at the posts' top.
            g.fillRect(left+segmentWidth, screenY-segmentHeight, right-left-segmentWidth, segmentWidth);
	    }
    }

    /**
     * Draws one of three labels chosen by the low byte of type: 1 gives Nitro, 3 gives Missile and
     * every other value, 0 and 2 included, gives Jump Jet. The text is centred on screenX with its
     * bottom at screenY, over a black box.
     */
    public static void drawLabel( Graphics g2D, int type, int screenX, int screenY)
    {
        String msg;
        switch( type & 0xFF ) {
        case 1:
            msg = "Nitro";
            break;

        case 3:
            msg = "Missile";
            break;

        default:
            msg = "Jump Jet";
            break;
        }
        // Measures with the graphics' current font; the box is w + h wide, half a line height of
        // margin each side, and h + 2 tall, one pixel above and below the text. With w = 40 and h
        // = 12 it starts at screenX - 26 and screenY - 13 and is 52 by 14.
        Font f = g2D.getFont();
        int w  = f.stringWidth( msg );
        int h  = f.getHeight();
        g2D.setColor( 0 );
        g2D.fillRect( screenX - ((w+h)>>1), screenY-h-1, w+h, h+2 );    
        g2D.setColor( 0xffff00 );
        g2D.drawString( msg, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER );
    }
}
