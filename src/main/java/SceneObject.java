/*
 * Base for scene objects that move along a track. Subclasses supply update, paint and affect,
 * while this class keeps current and previous positions and track distances. Collision checks use
 * these to examine the last step of motion. findHitNode looks for nodes in the view's linked
 * object list that the step passed. findNeighbor scans view.entities for another active object
 * near the start, the end or the straight path of the step.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class SceneObject {
    /**
     * Per instance, cosDegrees of each whole degree 0 to 90, passed as i << 12.
     */
    protected int[] angleTable = new int[91];
    public int posX;
    public int posY;
    public int posZ;
    public int prevX;
    public int prevY;
    public int prevZ;
    /**
     * Their difference is the step length both collision searches interpolate over.
     */
    public int prevTrackDistance;
    public int trackDistance;
    public int spriteSize;
    public int screenX;
    public int screenY;
    public int speed;
    public int targetSpeed;
    public int projectedY;
    public int delay;
    public boolean active;

    public SceneObject() {
        int i = 0;
        while (i <= 90) {
            this.angleTable[i] = FixedMath.cosDegrees(i << 12);
            i++;
        }
    }

    public abstract void update(int elapsed);

    public abstract void paint(Graphics graphics);

    public abstract void affect(SceneObject other, int impulse, int speedBoost);

    /**
     * Black bar as wide as the frame image and a tenth of its height plus one, centred on screenX;
     * with height 40, anchorY 20 and screenY 100 it covers rows 96 to 100. The graphics color
     * stays black afterwards.
     */
    public void drawShadow(Graphics g, Frame frame, int layer) {
        g.setColor(0);
        g.fillRect(this.screenX - (frame.image.getWidth() / 2), (this.screenY - (frame.anchorY << 1)) + frame.image.getHeight() - (frame.image.getHeight() / 10), frame.image.getWidth(), (frame.image.getHeight() / 10) + 1);
    }

    /**
     * Returns the first node whose distance lies in [prevTrackDistance, trackDistance) and whose
     * layer test passes at this object's X at that moment. Returns null when trackDistance does
     * not exceed prevTrackDistance.
     */
    public Node findHitNode(RoadView view) {
        Node node = view.objectHead;
        int delta = this.trackDistance - this.prevTrackDistance;
        // Inside the switch, continue moves to the next node, while break falls through to the
        // half-width test after the switch.
        for (; delta > 0 && node != null; node = node.next) {
            if (node.distance >= this.prevTrackDistance && node.distance < this.trackDistance) {
                int x = node.x;
                int steps = this.trackDistance - node.distance;
                // Long math keeps the product from overflowing. With prevX 0, posX 100, distances 0
                // to 10 and node distance 4, sx is 60 and ox is 40.
                int sx = (int) ((((long) (this.posX - this.prevX)) * ((long) steps)) / ((long) delta));
                int ox = this.posX - sx;
                // The low 8 bits of the id give the layer, which indexes view.objectFrames, whose
                // first frame supplies the width and height.
                int layer = node.id & 0xff;
                switch (layer) {
                    case 10:
                        continue;
                    case 11:
                        // Layer 11 ignores X and hits whenever posY - playerRoadY is at most the
                        // frame height.
                        if (this.posY - view.playerRoadY <= view.objectFrames[layer][0].height) {
                            return node;
                        }
                        break;
                    case 12:
                    case 13:
                    case 15:
                        break;
                    case 14:
                        // Layer 14 hits only when ox lies outside playerLeftEdge to
                        // playerRightEdge and the height test passes.
                        if (ox >= view.playerLeftEdge && ox <= view.playerRightEdge || this.posY - view.playerRoadY > view.objectFrames[layer][0].height) {
                            continue;
                        }
                        return node;
                    default:
                        // A full frame width either side: with x 100 and width 20, ox from 80 to
                        // 120 qualifies.
                        if (ox >= x - view.objectFrames[layer][0].width && ox <= x + view.objectFrames[layer][0].width && this.posY - view.playerRoadY <= view.objectFrames[layer][0].height) {
                            return node;
                        }
                        continue;
                }
                // narrower hit band for these layers
                if (ox >= x - view.objectFrames[layer][0].width / 2 && ox <= x + view.objectFrames[layer][0].width / 2 && this.posY - view.playerRoadY <= view.objectFrames[layer][0].height) {
                    return node;
                }
            }
        }
        return null;
    }

    public SceneObject findNeighbor(RoadView view) {
        // Delayed objects neither search nor are found.
        if (this.delay > 0) {
            return null;
        }
        Vector objects = view.entities;
        int delta = this.trackDistance - this.prevTrackDistance;
        int i = objects.size() - 1;
        // Each branch that does not return decrements i itself; a new branch without it would
        // never end the loop.
        while (i >= 0) {
            SceneObject obj = (SceneObject) objects.elementAt(i);
            if (obj != this && obj.active && obj.delay <= 0 && obj.posZ - 6144 <= this.posZ && obj.posZ + 6144 >= this.posZ - delta) {
                // posZ - delta is taken as the Z at the start of the step, treating the
                // trackDistance change as Z travel.
                int startZ = this.posZ - delta;
                int dx = obj.posX - this.prevX;
                int dy = obj.posY - this.prevY;
                int dz = obj.posZ - startZ;
                if (dx < 0) {
                    dx = -dx;
                }
                if (dy < 0) {
                    dy = -dy;
                }
                if (dz < 0) {
                    dz = -dz;
                }
                // The box limits keep each square within int range before the cast; the sum is
                // compared with 18432 << 12, a radius near 8689. For dx and dy 6000 and dz 0 the
                // test yields 17578 and hits.
                if (dx <= 10923 && dy <= 10923 && dz <= 2730) {
                    if (((((long) (dx * dx)) + ((long) (dy * dy))) + ((long) (dz * dz))) >> 12 <= 18432) {
                        return obj;
                    }
                }
                // Same test against the current position.
                int dx2 = obj.posX - this.posX;
                int dy2 = obj.posY - this.posY;
                int dz2 = obj.posZ - this.posZ;
                if (dx2 < 0) {
                    dx2 = -dx2;
                }
                if (dy2 < 0) {
                    dy2 = -dy2;
                }
                if (dz2 < 0) {
                    dz2 = -dz2;
                }
                if (dx2 <= 10923 && dy2 <= 10923 && dz2 <= 2730) {
                    if (((((long) (dx2 * dx2)) + ((long) (dy2 * dy2))) + ((long) (dz2 * dz2))) >> 12 <= 18432) {
                        return obj;
                    }
                }
                int zGap = obj.posZ - (this.posZ - delta);
                // The swept test runs only when moving forward and obj lies strictly between the
                // start Z and posZ.
                if (delta <= 0 || obj.posZ >= this.posZ || zGap <= 0) {
                    i--;
                } else {
                    // This object's X and Y where it reaches obj's Z: prevX 0, posX 1000, delta
                    // 100 and zGap 40 give sx 400. Z needs no check, as the point lies at
                    // obj.posZ.
                    int sx = zGap * (this.posX - this.prevX) / delta + this.prevX;
                    int sy = zGap * (this.posY - this.prevY) / delta + this.prevY;
                    int sdx = sx - obj.posX;
                    int sdy = sy - obj.posY;
                    if (sdx < 0) {
                        sdx = -sdx;
                    }
                    if (sdy < 0) {
                        sdy = -sdy;
                    }
                    if (sdx <= 10923 && sdy <= 10923) {
                        return obj;
                    }
                    i--;
                }
            } else {
                i--;
            }
        }
        return null;
    }
}
