/*
 * Builds and renders a pseudo-3D road. A ring of up to 100 road segments runs from just behind the
 * player to 204800 units ahead, and each segment is projected by dividing by its depth and filled
 * as coloured bands from near to far. start resets the scene and lays the first segments. Each
 * frame, update moves the player, handles hits on road objects, eases the camera offset and tilt,
 * retires passed objects and segments, spawns new ones and updates the other entities. draw
 * projects everything, paints road, backdrop and sprites in depth order, and sets lateralShift,
 * which the next update reads. Road objects are Nodes in a linked list pooled in freeObjects, and
 * Chasers are pooled in recycledCars.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoadView {
    // 赛道场景：路段生成、物体更新与透视绘制
    public static int clipY;
    /**
     * Ring of 100 reused segments. firstSegIndex is the nearest live one, nextSegIndex is the slot
     * the next addSegment fills and segCount is how many are live.
     */
    private RoadSegment[] segments;
    private int firstSegIndex;
    private int nextSegIndex;
    private int segCount;
    public int cameraX;
    public int cameraY;
    /**
     * Depth origin for projection, kept one spacing (12288) behind the player's trackDistance.
     */
    public int baseZ;
    /**
     * Eased toward update's edgeHalf argument and clamped to ±286720; draw divides it by 45 into
     * lateralShift.
     */
    public int lateralOffset;
    public int lateralShift;
    public int cameraTilt;
    /**
     * Camera tilt in 12-bit fixed point; cameraTilt is tiltState >> 12.
     */
    private int tiltState;
    public int screenWidth;
    public int screenHeight;
    /**
     * One single-frame entry per object type 0..15, sized from RoadSegment's tables.
     */
    public Frame[][] objectFrames;
    public Frame[] missileFrames;
    public Image background;
    private int bgWidth;
    private int bgHeight;
    private int horizonOffset;
    private int skyColor;
    private int groundColor;
    public boolean alternate = false;
    public int playerRoadX;
    public int playerRoadWidth;
    public int playerLeftEdge;
    public int playerRightEdge;
    public int playerRoadY;
    /**
     * Moving scene objects; start always puts the player first, and Chasers enter and leave the
     * list as they are obtained and recycled.
     */
    public Vector entities;
    private Vector freeObjects;
    /**
     * Road objects in spawn order, which is increasing distance, so the nearest is at the head.
     * The id's second byte is a category (256 is consumed on hit, 768 is driven through, any other
     * slows the player) and its low byte is the type.
     */
    public Node objectHead;
    public Node objectTail;
    private Vehicle player;
    private Vector addedEntities;
    private Vector recycledCars;
    /**
     * Text shown with the 250-point bonus.
     */
    private static final String bonusMessage = String.valueOf(250);
    /**
     * Track profiles sampled by distance for road centre x, width and height; these, colorTable,
     * segLength, totalSegs and seedBase must be set before start.
     */
    public LookupTable xTable;
    public LookupTable widthTable;
    public LookupTable yTable;
    /**
     * Two triples of left, road and right colours at indexes 0..2 and 3..5, alternated per
     * segment.
     */
    public int[] colorTable;
    /**
     * Length of one repeat of the track; segment numbering and entity depths are wrapped by it.
     */
    public int segLength;
    public int totalSegs;
    public int pendingCount;
    /**
     * Cumulative start distances, one per interval plus the end; reaching the next entry places a
     * 768 marker and reseeds.
     */
    public int[] segStarts;
    private int eventIndex;
    /**
     * Smallest half-size fillSpan keeps subdividing, screenHeight / 40 but at least 2.
     */
    private int stripHeight;
    /**
     * Bit n allows side object type n in addSideObject.
     */
    public int sideMask;
    /**
     * Distance of the last segment added; segments are added 12288 apart until it is 204800 past
     * baseZ.
     */
    private int spawnZ;
    /**
     * Holds the nearest segment cut at the near plane baseZ + 409 in draw; the sprite pass uses it
     * as its last, nearest step.
     */
    private RoadSegment scratchSegment = new RoadSegment();
    /**
     * World x of the last two added segments, compared to spot sharp bends for stone placement.
     */
    private int prevX;
    private int prevPrevX;
    /**
     * State of nextRandom; it is reset to seedBase at each event marker so seeded choices restart
     * from the same point.
     */
    public static int randomSeed;
    public int seedBase;

    /**
     * Allocates all 100 segments up front so addSegment only refills them; a 320-row screen gives
     * screenHeight 321 and stripHeight 8.
     */
    public RoadView(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height + 1;
        this.stripHeight = this.screenHeight / 40;
        if (this.stripHeight < 2) {
            this.stripHeight = 2;
        }
        this.segments = new RoadSegment[100];
        for (int i = 0; i < 100; i++) {
            this.segments[i] = new RoadSegment();
        }
        this.entities = new Vector();
        this.objectFrames = new Frame[16][];
        buildLanes();
        this.freeObjects = new Vector();
        this.recycledCars = new Vector();
        this.addedEntities = new Vector();
    }

    private void buildLanes() {
        for (int i = 0; i < 16; i++) {
            Frame[] lanes = new Frame[1];
            lanes[0] = new Frame();
            lanes[0].width = RoadSegment.widthTable[i];
            lanes[0].height = RoadSegment.heightTable[i];
            this.objectFrames[i] = lanes;
        }
    }

    /**
     * Resets the scene for a new run with vehicle as the player. segStarts is rebuilt, e.g.
     * totalSegs 3 and segLength 1000 give 0, 1000, 2000, 3000. All road objects are pooled and
     * segments refilled from distance 0.
     */
    public void start(Vehicle vehicle) {
        this.entities.removeAllElements();
        this.player = vehicle;
        this.entities.addElement(this.player);
        if (this.segStarts == null || this.segStarts.length != this.totalSegs + 1) {
            this.segStarts = new int[this.totalSegs + 1];
        }
        this.segStarts[0] = 0;
        for (int i = 0; i < this.totalSegs; i++) {
            this.segStarts[i + 1] = this.segStarts[i] + this.segLength;
        }
        this.tiltState = 0;
        this.baseZ = 0;
        this.lateralShift = 0;
        this.cameraTilt = 0;
        this.lateralOffset = 0;
        // Starting tilt; cameraTilt stays 0 until the first update derives it from this.
        this.tiltState = 13418496;
        this.cameraX = this.xTable.valueAt(0);
        this.cameraY = this.yTable.valueAt(0) + 122880;
        // -1 lets the segment at distance 0 match segStarts[0], so the first marker is placed
        // there.
        this.eventIndex = -1;
        this.nextSegIndex = 0;
        this.segCount = 0;
        this.firstSegIndex = 0;
        // Objects from a previous run go back to the pool before the list is emptied.
        while (this.objectHead != null) {
            this.freeObjects.addElement(this.objectHead);
            this.objectHead = this.objectHead.unlink();
        }
        this.objectTail = null;
        // Starting one spacing below zero puts the first segment at 0; with baseZ 0 the loop adds
        // 18 segments, at 0 through 208896.
        this.spawnZ = -12288;
        while (this.spawnZ - this.baseZ < 204800) {
            this.spawnZ += 12288;
            addSegment(this.spawnZ);
        }
    }

    public void addEntity(SceneObject v) {
        this.addedEntities.addElement(v);
        this.entities.addElement(v);
    }

    public int getTrackLength() {
        return this.totalSegs * this.segLength;
    }

    /**
     * Advances one frame of dt units and requires start to have set the player. A center above
     * zero fixes the camera height over the start, turns off bumps and uses the slow tilt rate.
     */
    public void update(int dt, InputState input, int edgeHalf, int center) {
        this.playerRoadX = this.xTable.valueAt(this.player.trackDistance);
        this.playerRoadWidth = this.widthTable.valueAt(this.player.trackDistance);
        // Edges are centre ± half the width, e.g. x 1000 and width 400 give 800 and 1200.
        this.playerLeftEdge = this.playerRoadX - this.playerRoadWidth / 2;
        this.playerRightEdge = this.playerRoadX + this.playerRoadWidth / 2;
        this.playerRoadY = this.yTable.valueAt(this.player.trackDistance);
        // 每2.5秒把类型10与11的物体互相切换
        int kind = Main.instance.elapsedMillis % 5000 < 2500 ? 10 : 11;
        // alt is the other of the pair (21 - 10 = 11, 21 - 11 = 10), and only the low type byte is
        // replaced, keeping the category.
        int alt = 21 - kind;
        for (Node node = this.objectHead; node != null; node = node.next) {
            if ((node.id & 255) == kind) {
                node.id = (node.id & -256) | alt;
            }
        }
        // The player moves before the hit test, so hits use its new position.
        this.player.advanceWithInput(dt, input);
        Node hit = this.player.findHitNode(this);
        // A category-256 object is taken off the road at once, and its segment loses its object.
        if (hit != null && (hit.id & 0xff00) == 256) {
            RoadSegment hitSegment = hit.data;
            releaseSegmentObject(hitSegment);
            boolean applyAction = true;
            Chaser chaser = null;
            switch (hit.id & 255) {
                // Type 0 is only a score bonus and leaves the player's pending action as it was.
                case 0:
                    Main.addScore(250);
                    applyAction = false;
                    Main.instance.showMessage(bonusMessage);
                    break;
                // Type 3 attaches a pooled or new Chaser to the player.
                case 3:
                    Chaser newChaser = obtainCar();
                    newChaser.attach(this.player);
                    this.entities.addElement(newChaser);
                    chaser = newChaser;
                    break;
                default:
                    break;
            }
            // The new pickup replaces the pending one, and a Chaser held by an earlier type 3 is
            // taken out of the scene and pooled; pendingTarget is null for every type but 3.
            if (applyAction) {
                switch (this.player.pendingAction) {
                    case 3:
                        Chaser old = (Chaser) this.player.pendingTarget;
                        this.entities.removeElement(old);
                        this.recycledCars.addElement(old);
                        break;
                }
                this.player.pendingAction = (hit.id & 255);
                this.player.pendingTarget = chaser;
            }
        } else if (hit != null && (hit.id & 0xff00) != 768) {
            // 撞到障碍物时速度降为五分之一并向路中弹回
            this.player.speed /= 5;
            // Bounce toward the middle: left of centre gives a positive impulse, right of it a
            // negative one, and exactly on centre none. Markers (768) skip this branch.
            if (this.player.lateralOffset < 0) {
                this.player.impulse = 6144;
                this.player.delay = 150;
            } else if (this.player.lateralOffset > 0) {
                this.player.impulse = -6144;
                this.player.delay = 150;
            }
        }
        // Contact with a Chaser is left to the Chaser; other contacts bump only when center is 0.
        SceneObject contact = this.player.findNeighbor(this);
        if (contact != null && !(contact instanceof Chaser) && center == 0) {
            resolveCollision(this.player, contact);
        }
        int collPosX = this.player.posX;
        int collPosY = this.player.posY;
        int collPosZ = this.player.trackDistance;
        // Puts the player at depth 12288 in the projection.
        this.baseZ = collPosZ - 12288;
        // Moves at most 4000 * dt per frame toward edgeHalf without overshoot; e.g. from 0 toward
        // 10000 with dt 2 gives 8000, then 10000.
        if (edgeHalf > this.lateralOffset) {
            this.lateralOffset += 4000 * dt;
            if (this.lateralOffset > edgeHalf) {
                this.lateralOffset = edgeHalf;
            }
        } else if (edgeHalf < this.lateralOffset) {
            this.lateralOffset -= 4000 * dt;
            if (this.lateralOffset < edgeHalf) {
                this.lateralOffset = edgeHalf;
            }
        }
        if (this.lateralOffset > 286720) {
            this.lateralOffset = 286720;
        } else if (this.lateralOffset < -286720) {
            this.lateralOffset = -286720;
        }
        if (center > 0) {
            this.cameraY = this.yTable.valueAt(0) + 12288 + center;
        } else {
            this.cameraY = collPosY + 4096;
        }
        if (this.cameraX > 9216 + collPosX) {
            this.cameraX = 9216 + collPosX;
        } else if (this.cameraX < collPosX - 9216) {
            this.cameraX = collPosX - 9216;
        }
        // Camera follows the player's x, offset by the previous draw's lateralShift; e.g. 4096
        // moves it 409 units left.
        this.cameraX = collPosX - ((409 * this.lateralShift) >> 12);
        // Tilt speed per dt unit, fast in normal play or in the air and slow otherwise.
        int pls = center == 0 || this.player.airGap > 0 ? 25000 : 2500;
        // On the ground the target follows the road slope under the player; in the air it snaps to
        // a limit once vertical speed passes ±8192 and otherwise holds the current tilt.
        int angle = 2048 - this.yTable.slopeAt(collPosZ);
        if (this.player.airGap > 0) {
            if (this.player.verticalSpeed < -8192) {
                angle = 4096;
            } else if (this.player.verticalSpeed > 8192) {
                angle = -4096;
            } else {
                angle = this.tiltState >> 12;
            }
        }
        if (angle > 4096) {
            angle = 4096;
        } else if (angle < -4096) {
            angle = -4096;
        }
        // Target in 12-bit fixed point (angle 1 is 4096); tiltState steps toward it without
        // overshoot.
        int target = angle << 12;
        if (target > this.tiltState) {
            this.tiltState += pls * dt;
            if (this.tiltState > target) {
                this.tiltState = target;
            }
        } else if (target < this.tiltState) {
            this.tiltState -= pls * dt;
            if (this.tiltState < target) {
                this.tiltState = target;
            }
        }
        this.cameraTilt = this.tiltState >> 12;
        // distance is that of the owning segment, so objects behind baseZ go back to the
        // pool.
        while (this.objectHead != null && this.objectHead.distance < this.baseZ) {
            this.freeObjects.addElement(this.objectHead);
            this.objectHead = this.objectHead.unlink();
        }
        if (this.objectHead == null) {
            this.objectTail = null;
        }
        while (this.spawnZ - this.baseZ < 204800) {
            this.spawnZ += 12288;
            addSegment(this.spawnZ);
        }
        // Counts leading segments at most 409 ahead of baseZ; passed starts at -1 so the last of
        // them stays as the one draw interpolates from. Three such segments drop two, one drops
        // none.
        int i = this.firstSegIndex;
        int passed = -1;
        int remaining = this.segCount;
        while (remaining > 0) {
            if (this.segments[i].distance - this.baseZ > 409) {
                remaining = 0;
            } else {
                remaining--;
                passed++;
                i++;
                if (i >= 100) {
                    i = 0;
                }
            }
        }
        if (passed > 0) {
            this.segCount -= passed;
            this.firstSegIndex += passed;
            if (this.firstSegIndex >= 100) {
                this.firstSegIndex -= 100;
            }
        }
        // Walks backwards so that a Chaser recycled here, which leaves entities, does not make the
        // loop skip one.
        for (int i2 = this.entities.size() - 1; i2 >= 0; i2--) {
            SceneObject entity = (SceneObject) this.entities.elementAt(i2);
            if (entity != this.player) {
                entity.update(dt);
                SceneObject neighbor = entity.findNeighbor(this);
                // A Chaser that reaches the player is not bounced off it.
                if (neighbor != null && center == 0 && (neighbor != this.player || !(entity instanceof Chaser))) {
                    resolveCollision(entity, neighbor);
                }
                // A Chaser whose timer has run out is pooled.
                if ((entity instanceof Chaser) && ((Chaser) entity).timer < 0) {
                    recycleCar((Chaser) entity);
                }
            }
        }
    }

    /**
     * Paints three passes: road bands near to far with a clip row saved per segment, the tiled
     * backdrop above the road, then entities and road objects far to near. setBackground must have
     * been called, as its width is the tiling modulus.
     */
    public void draw(Graphics g) {
        // Clears any translation so drawing is in screen coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        RoadSegment prevSeg = null;
        int segIndex = this.firstSegIndex;
        int horizonY = this.yTable.valueAt(this.baseZ);
        // Keeps the camera no lower than the road at baseZ.
        if (this.cameraY < horizonY) {
            this.cameraY = horizonY;
        }
        // Recomputed here; the next update reads it to place cameraX.
        this.lateralShift = this.lateralOffset / 45;
        clipY = this.screenHeight;
        for (int i = 0; i < this.segCount; i++) {
            RoadSegment seg = this.segments[segIndex];
            // A nearest segment closer than 409 is replaced by a copy cut at baseZ + 409 between
            // it and the next one.
            if (i == 0 && seg.distance - this.baseZ < 409) {
                this.scratchSegment.interpolate(seg, this.segments[(segIndex + 1) % 100], this.baseZ + 409);
                seg = this.scratchSegment;
            }
            int width = seg.width;
            int depth = seg.distance - this.baseZ;
            // Tilt and side shift add offsets that are zero at depth 11879 and grow linearly with
            // depth.
            int relY = seg.worldY - this.cameraY + ((depth - 11879) * this.cameraTilt >> 12);
            int relX = seg.worldX - this.cameraX + ((depth - 11879) * this.lateralShift >> 12);
            // Perspective divide: the offset shifted by precisionShift over depth, centred; a
            // point above the camera lands above the middle row.
            seg.screenY = (-relY << ModelRenderer.precisionShift) / depth + this.screenHeight / 2;
            seg.startX = (relX - width / 2 << ModelRenderer.precisionShift) / depth + this.screenWidth / 2;
            seg.endX = (relX + width / 2 << ModelRenderer.precisionShift) / depth + this.screenWidth / 2;
            seg.scale = depth;
            if (seg.node != null) {
                seg.node.screenX = (seg.node.x - this.cameraX + ((depth - 11879) * this.lateralShift >> 12) << ModelRenderer.precisionShift) / depth + this.screenWidth / 2;
            }
            // The nearest segment fills everything below its row with its road colour.
            if (prevSeg == null) {
                if (seg.screenY < this.screenHeight) {
                    g.setColor(seg.roadColor);
                    g.fillRect(0, seg.screenY, this.screenWidth, this.screenHeight - seg.screenY);
                }
            } else if (prevSeg.screenY > seg.screenY && seg.screenY < clipY) {
                // Reached only when the farther row is higher than the nearer one and above clipY;
                // if the nearer row lies under clipY, clipping keeps the band off road already
                // drawn.
                if (prevSeg.screenY > clipY) {
                    g.setClip(0, 0, this.screenWidth, clipY);
                }
                drawSegment(g, prevSeg, seg);
            }
            prevSeg = seg;
            // clipY only moves up, so road hidden behind a nearer rise is skipped.
            if (seg.screenY < clipY) {
                clipY = seg.screenY;
            }
            // clipY saves the clip row for this segment so the sprite pass can reuse it.
            seg.clipY = clipY;
            segIndex++;
            if (segIndex >= 100) {
                segIndex = 0;
            }
        }
        // The backdrop is clipped to above the highest road row.
        g.setClip(0, 0, this.screenWidth, clipY);
        // The backdrop moves with tilt and scrolls with camera x; bgX is wrapped to at most 0 so
        // tiles start at or left of the edge, e.g. width 100 and raw value 30 give -70.
        int bgY = this.screenHeight / 2 - this.horizonOffset - (this.cameraTilt << ModelRenderer.precisionShift >> 12);
        int bgX = (-this.cameraX + (this.lateralShift << ModelRenderer.precisionShift) >> 12) % this.bgWidth;
        if (bgX > 0) {
            bgX -= this.bgWidth;
        }
        // Sky colour above the image, ground colour between its bottom and the road.
        if (bgY > 0) {
            g.setColor(this.skyColor);
            g.fillRect(0, 0, this.screenWidth, bgY);
        }
        while (bgX < this.screenWidth) {
            g.drawImage(this.background, bgX, bgY, Graphics.TOP | Graphics.LEFT);
            bgX += this.bgWidth;
        }
        if (bgY + this.bgHeight < clipY) {
            g.setColor(this.groundColor);
            g.fillRect(0, bgY + this.bgHeight, this.screenWidth, clipY - (bgY + this.bgHeight));
        }
        // First pass over entities: project each one inside the visible depth range and find the
        // farthest.
        int farthestDist = -2147483647;
        SceneObject farthest = null;
        int activeCount = 0;
        for (int i3 = 0; i3 < this.entities.size(); i3++) {
            SceneObject v = (SceneObject) this.entities.elementAt(i3);
            // Depth ahead of baseZ wrapped by segLength, e.g. segLength 1000, baseZ 950 and
            // trackDistance 20 give -930, then 70.
            int rel = (v.trackDistance - this.baseZ) % this.segLength;
            if (rel < 0) {
                rel += this.segLength;
            }
            // Only depths strictly between the near plane 409 and 204800 are drawn; the rest are
            // marked inactive and skipped by the paint pass.
            if (rel >= 204800 || rel <= 409) {
                v.active = false;
            } else {
                v.active = true;
                activeCount++;
                int relY = v.posY - this.cameraY + ((rel - 11879) * this.cameraTilt >> 12);
                int relX = v.posX - this.cameraX + ((rel - 11879) * this.lateralShift >> 12);
                v.projectedY = this.screenHeight / 2 - (relY << ModelRenderer.precisionShift) / rel;
                v.screenX = this.screenWidth / 2 + (relX << ModelRenderer.precisionShift) / rel;
                // screenY is the drawing base: vehicles are lifted by airGap while projectedY
                // stays on posY, and other objects stand on the road height at their distance.
                if (v instanceof Vehicle) {
                    v.screenY = v.posY - ((Vehicle) v).airGap - this.cameraY + ((rel - 11879) * this.cameraTilt >> 12);
                    v.screenY = this.screenHeight / 2 - (v.screenY << ModelRenderer.precisionShift) / rel;
                } else {
                    v.screenY = this.yTable.valueAt(v.trackDistance) - this.cameraY + ((rel - 11879) * this.cameraTilt >> 12);
                    v.screenY = this.screenHeight / 2 - (v.screenY << ModelRenderer.precisionShift) / rel;
                }
                v.posZ = rel;
                if (rel > farthestDist) {
                    farthestDist = rel;
                    farthest = v;
                }
            }
        }
        // Second pass walks segments farthest first, painting the entities beyond each one before
        // its road object, so nearer items overdraw farther ones.
        this.player.target = null;
        int idx = this.nextSegIndex - 1;
        if (idx < 0) {
            idx = 99;
        }
        for (int i4 = 0; i4 < this.segCount; i4++) {
            // The nearest step uses scratchSegment, the near-plane cut made in the first pass.
            RoadSegment seg2 = (i4 == this.segCount - 1) ? this.scratchSegment : this.segments[idx--];
            // Each segment's saved clip row hides sprites behind nearer road rises.
            g.setClip(0, 0, this.screenWidth, seg2.clipY);
            // Paints every entity at least half a spacing (6144) deeper than this segment.
            while (farthest != null && seg2.scale + 6144 <= farthestDist) {
                farthest.paint(g);
                // As painting runs far to near, the target ends as the nearest self-driving
                // vehicle painted between depth 16384 and 204391.
                if (farthest instanceof Vehicle && ((Vehicle) farthest).autoDrive && farthest.posZ < 204391 && farthest.posZ > 16384) {
                    this.player.target = (Vehicle) farthest;
                }
                activeCount--;
                if (activeCount > 0) {
                    // This finds the next farthest active entity by scanning for the largest
                    // trackDistance below the current one.
                    int absDist = farthestDist + this.baseZ;
                    int nextDist = -2147483647;
                    for (int i5 = this.entities.size() - 1; i5 >= 0; i5--) {
                        SceneObject v2 = (SceneObject) this.entities.elementAt(i5);
                        if (v2.active && v2.trackDistance < absDist && v2.trackDistance > nextDist) {
                            farthest = v2;
                            nextDist = v2.trackDistance;
                        }
                    }
                    farthestDist = nextDist - this.baseZ;
                } else {
                    farthest = null;
                }
            }
            // The nearest step draws no road object.
            if (i4 != this.segCount - 1 && seg2.node != null) {
                seg2.drawMarkers(g, this.objectFrames);
            }
            if (idx < 0) {
                idx = 99;
            }
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Bumps two touching objects apart. The side is set by b.posX against a.prevX, and a is pushed
     * away by 24576 while b gets the opposite push. a gets three quarters of b.speed - a.speed and
     * b the negative, e.g. a difference of 800 gives 600 and -600.
     */
    private void resolveCollision(SceneObject a, SceneObject b) {
        int evtDrag = b.speed - a.speed;
        int evtImpulse = b.posX - a.prevX;
        if (evtImpulse > 0) {
            evtImpulse = -24576;
        } else if (evtImpulse < 0) {
            evtImpulse = 24576;
        } else {
            evtImpulse = 0;
        }
        a.affect(b, evtImpulse, evtDrag * 6 >> 3);
        b.affect(a, -evtImpulse, -(evtDrag * 6 >> 3));
        b.delay = 300;
        a.delay = 300;
    }

    public void recycleCar(Chaser chaser) {
        // A car that hits its target as its time runs out is handed back twice in one frame;
        // only the first, which takes it out of the race, pools it.
        if (this.entities.removeElement(chaser)) {
            this.recycledCars.addElement(chaser);
        }
    }

    /**
     * Fills the band between the nearer row and the farther one: side colours across
     * the full width, then the road between the two edges.
     */
    private void drawSegment(Graphics graphics, RoadSegment near, RoadSegment far) {
        int leftColor = near.leftColor;
        int rightColor = near.rightColor;
        int roadColor = near.roadColor;
        int startX = near.startX;
        int endX = near.endX;
        int y2 = near.screenY;
        int height = y2 - far.screenY;
        // If the near row is below the screen, both edges are cut at the bottom row by linear
        // interpolation. E.g. near start 0 at row 330, far start 100 at row 230 and screenHeight
        // 321 give start 0 + 100 * 9 / 100 = 9.
        if (y2 >= this.screenHeight && far.screenY < this.screenHeight - 1) {
            startX += (far.startX - startX) * (y2 - this.screenHeight) / height;
            endX += (far.endX - endX) * (y2 - this.screenHeight) / height;
            y2 = this.screenHeight - 1;
            height = this.screenHeight - far.screenY;
        }
        int fogColor = this.groundColor;
        // 按距离把颜色混合到地面色
        int fog = (near.scale - 409) * 255 / 204391;
        // Fog runs from 0 at the near plane (409) to 255 at 204800. Each channel is mixed as (c *
        // (255 - fog) + ground * fog) >> 8 with alpha forced opaque, e.g. red 200 and ground 0 at
        // fog 128 give 99.
        int leftShade = (leftColor >> 16 & 255) * (255 - fog) + (fogColor >> 16 & 255) * fog >> 8 << 16
                | (leftColor >> 8 & 255) * (255 - fog) + (fogColor >> 8 & 255) * fog >> 8 << 8
                | (leftColor & 255) * (255 - fog) + (fogColor & 255) * fog >> 8 | -16777216;
        int rightShade;
        // A shade equal to one already computed is reused.
        if (rightColor == near.leftColor) {
            rightShade = leftShade;
        } else {
            rightShade = (rightColor >> 16 & 255) * (255 - fog) + (fogColor >> 16 & 255) * fog >> 8 << 16
                    | (rightColor >> 8 & 255) * (255 - fog) + (fogColor >> 8 & 255) * fog >> 8 << 8
                    | (rightColor & 255) * (255 - fog) + (fogColor & 255) * fog >> 8 | -16777216;
        }
        int roadShade;
        if (roadColor == near.leftColor) {
            roadShade = leftShade;
        } else if (roadColor == near.rightColor) {
            roadShade = rightShade;
        } else {
            roadShade = (roadColor >> 16 & 0xFF) * (255 - fog) + (fogColor >> 16 & 0xFF) * fog >> 8 << 16
                    | (roadColor >> 8 & 0xFF) * (255 - fog) + (fogColor >> 8 & 0xFF) * fog >> 8 << 8
                    | (roadColor & 0xFF) * (255 - fog) + (fogColor & 0xFF) * fog >> 8 | -16777216;
        }
        // checker becomes true when side and road shades are all equal, and the road then needs no
        // drawing of its own.
        boolean checker = false;
        // Without triangle support the road's sloped edges are built from rectangles.
        int flags = BaseCanvas.drawer.getFlags() & Drawer.TRIANGLES;
        if (flags == 0) {
            if (leftShade == rightShade) {
                graphics.setColor(leftShade);
                graphics.fillRect(0, far.screenY, this.screenWidth, y2 - far.screenY);
                checker = leftShade == roadShade;
            } else {
                // Sides are filled only up to the inner x of each edge pair, leaving the sloped
                // parts to the road pass.
                int leftEdge = (startX > far.startX) ? startX : far.startX;
                graphics.setColor(leftShade);
                graphics.fillRect(0, far.screenY, leftEdge, y2 - far.screenY);
                int rightEdge = (endX < far.endX) ? endX : far.endX;
                graphics.setColor(rightShade);
                graphics.fillRect(rightEdge, far.screenY, this.screenWidth - rightEdge, y2 - far.screenY);
            }
            // The road rectangle spans the outer x of each edge pair, and the wedge between the
            // outer x and the slope is painted back in side colour. FromTop tells whether the
            // wedge's square corner is on the far (top) row or the near (bottom) one.
            int left = startX;
            int right = endX;
            int leftInner = far.startX;
            int rightInner = far.endX;
            int leftFromTop = 1;
            int rightFromTop = 1;
            if (leftInner < left) {
                left = leftInner;
                leftInner = startX;
                leftFromTop = 0;
            }
            if (rightInner > right) {
                right = rightInner;
                rightInner = endX;
                rightFromTop = 0;
            }
            if (!checker) {
                graphics.setColor(roadShade);
                graphics.fillRect(left, far.screenY, right - left + 1, height);
                graphics.setColor(leftShade);
                if (leftFromTop != 0) {
                    this.fillSpan(graphics, left, far.screenY, leftInner - left, height, 5, this.stripHeight);
                } else {
                    // A negative height makes the staircase grow upward from the near row.
                    this.fillSpan(graphics, left, y2, leftInner - left, -height, 5, this.stripHeight);
                }
                graphics.setColor(rightShade);
                if (rightFromTop != 0) {
                    // On the right the width is negative, so the staircase grows leftward from
                    // right + 1.
                    this.fillSpan(graphics, right + 1, far.screenY, rightInner - right, height, 5, this.stripHeight);
                } else {
                    this.fillSpan(graphics, right + 1, y2, rightInner - right, -height, 5, this.stripHeight);
                }
            }
        } else {
            if (leftShade == rightShade) {
                graphics.setColor(leftShade);
                graphics.fillRect(0, far.screenY, this.screenWidth, y2 - far.screenY);
                checker = (leftShade == roadShade);
            } else {
                int leftEdge = (startX > far.startX) ? startX : far.startX;
                graphics.setColor(leftShade);
                graphics.fillRect(0, far.screenY, leftEdge, y2 - far.screenY);
                int rightEdge = (endX < far.endX) ? endX : far.endX;
                graphics.setColor(rightShade);
                graphics.fillRect(rightEdge, far.screenY, this.screenWidth - rightEdge, y2 - far.screenY);
            }
            if (!checker) {
                // Two triangles cover the trapezoid between the near and far edges.
                BaseCanvas.drawer.drawTriangle(graphics, startX, y2, endX, y2, far.endX, far.screenY, roadShade);
                BaseCanvas.drawer.drawTriangle(graphics, far.endX, far.screenY, far.startX, far.screenY, startX, y2, roadShade);
            }
        }
    }

    /**
     * Approximates a right triangle with its square corner at (x, y) and signed legs w and h. It
     * fills the corner quarter, then recurses on the two corner triangles beside and below it. It
     * stops when a half-size is at most minSize or at depth 0, so depth 5 draws at most 63
     * rectangles; e.g. w 40 and h 20 first fill 20 by 10.
     */
    private void fillSpan(Graphics g, int x, int y, int w, int h, int depth, int minSize) {
        int hw = w >> 1;
        int hh = h >> 1;
        int absHw = hw < 0 ? -hw : hw;
        int absHh = hh < 0 ? -hh : hh;
        // A negative half-size moves the origin so the rectangle still extends away from the
        // corner.
        g.fillRect(hw < 0 ? x + hw : x, hh < 0 ? y + hh : y, absHw, absHh);
        if (absHw <= minSize || absHh <= minSize || depth-- < 1) {
            return;
        }
        fillSpan(g, x + hw, y, hw, hh, depth, minSize);
        fillSpan(g, x, y + hh, hw, hh, depth, minSize);
    }

    /**
     * Fills the next ring slot at distance from the track tables and stripe colours, then may
     * attach road objects by the segment's number within the lap; does nothing once 100 segments
     * are live.
     */
    public void addSegment(int distance) {
        if (this.segCount >= 100) {
            return;
        }
        RoadSegment segment = this.segments[this.nextSegIndex];
        segment.worldX = this.xTable.valueAt(distance);
        segment.worldY = this.yTable.valueAt(distance);
        segment.distance = distance;
        segment.width = this.widthTable.valueAt(distance);
        segment.node = null;
        // Colour triples alternate per segment, giving the stripes.
        this.alternate = !this.alternate;
        int colorIndex = this.alternate ? 0 : 3;
        segment.leftColor = this.colorTable[colorIndex];
        segment.roadColor = this.colorTable[colorIndex + 1];
        segment.rightColor = this.colorTable[colorIndex + 2];
        // patternIndex is the segment number within the lap. RoadSegment spacing is 12288.
        int patternIndex = ((distance % this.segLength) / 12288);
        // Numbers 128 to 138 of each block of 256 get type 14, number 223 gets type 10, and number
        // 184 gets a type 2 pickup.
        if ((patternIndex & 255) > 127 && (patternIndex & 127) <= 10) {
            createObject(segment, 512 | 14);
        } else if ((patternIndex & 255) == 223) {
            createObject(segment, 512 | 10);
        } else if ((patternIndex & 255) == 184) {
            Node obstaclePiece = createObject(segment, 256 | 2);
            // The pickup is offset uniformly within the road width, from −width/2 up to just
            // under +width/2.
            obstaclePiece.x += (segment.width * (Main.nextRandom() & 255) >> 8) - (segment.width >> 1);
        } else if ((patternIndex & 127) > 30 && (patternIndex & 127) < 70) {
            // In numbers 31 to 69 of each 128, a stone goes just past the left edge when the x
            // step grows by more than 682 over the previous step, or past the right edge when it
            // shrinks by more; e.g. steps 100 then 900 put it on the left.
            if (segment.worldX - this.prevX > this.prevX - this.prevPrevX + 682) {
                Node stonePiece = createObject(segment, 512 | 9);
                stonePiece.x -= (segment.width >> 1) + 128;
            } else if (segment.worldX - this.prevX < this.prevX - this.prevPrevX - 682) {
                Node stonePiece = createObject(segment, 512 | 9);
                stonePiece.x += (segment.width >> 1) + 128;
            }
        }
        // Only a segment still without an object can get a random one.
        if (segment.node == null) {
            // Segments whose number mod 4 is 1 get one 730 times in 1024 from the seeded
            // generator.
            if ((patternIndex & 3) == 1 && (nextRandom() & 1023) < 730) {
                // Draws type 4..15, then remaps 9, 10, 11 and 14, so those types never come from
                // here.
                int id = 4 + nextRandom() % 12;
                if (id == 11 || id == 10) {
                    id = 12;
                } else if (id == 14) {
                    id = 13;
                } else if (id == 9) {
                    id = 15;
                }
                Node obstaclePiece = createObject(segment, 512 | id);
                // A random side, -1 or +1, taken from the global generator.
                int objectData = (Main.nextRandom() & 1) * 2 - 1;
                // Types 7 and 8 go past either edge by 128 plus up to about half the width; 12
                // goes just past an edge; 13 sits on the left edge; 15 goes past an edge by 4096
                // plus up to about half the width; the rest stay on the centre line.
                switch (id) {
                    case 7:
                    case 8:
                        obstaclePiece.x += objectData * ((segment.width >> 1) + 128 + (segment.width * (nextRandom() & 127) >> 8));
                        break;
                    case 12:
                        obstaclePiece.x += objectData * ((segment.width >> 1) + 128);
                        break;
                    case 13:
                        obstaclePiece.x -= segment.width >> 1;
                        break;
                    case 15:
                        obstaclePiece.x += objectData * ((segment.width >> 1) + 4096 + (segment.width * (nextRandom() & 127) >> 8));
                        break;
                }
            } else if ((patternIndex & 31) == 15 && (Main.nextRandom() & 1023) <= 470) {
                addSideObject(segment, patternIndex % 3);
            }
        }
        // When distance reaches the next entry of segStarts, a 768 marker is placed and the seeded
        // generator restarts from seedBase.
        if (this.eventIndex < this.segStarts.length - 1 && this.segStarts[this.eventIndex + 1] <= distance) {
            this.eventIndex++;
            randomSeed = this.seedBase;
            createObject(segment, 768);
        }
        // Advances the ring slot, wrapping after 99.
        this.nextSegIndex++;
        if (this.nextSegIndex >= 100) {
            this.nextSegIndex = 0;
        }
        this.segCount++;
        // Keeps the last two x values for the bend test on the next segment.
        this.prevPrevX = this.prevX;
        this.prevX = segment.worldX;
    }

    /**
     * Seeded generator: seed becomes seed * 171 mod 30269 plus 1, e.g. 1 gives 172, with the sign
     * bit cleared on return.
     */
    public static int nextRandom() {
        randomSeed = ((randomSeed * 171) % 30269) + 1;
        return randomSeed & Integer.MAX_VALUE;
    }

    /**
     * Places side object type sideIndex only if its bit is set in sideMask; position 0 keeps it on
     * the centre line, 1 moves it to the left edge and 2 to the right edge.
     */
    private void addSideObject(RoadSegment segment, int position) {
        int sideIndex = Main.nextRandom() % 4;
        if ((this.sideMask & (1 << sideIndex)) != 0) {
            Node sidePiece = createObject(segment, sideIndex | (sideIndex < 4 ? 256 : 512));
            if (position == 1) {
                sidePiece.x -= segment.width / 2;
            } else if (position == 2) {
                sidePiece.x += segment.width / 2;
            }
        }
    }

    /**
     * Takes a pooled object if one is free. It then records the segment's lateral x and
     * distance, and links the object back to its segment. A segment keeps only the last object
     * created for it.
     */
    private Node createObject(RoadSegment segment, int id) {
        Node result = null;
        if (this.freeObjects.size() > 0) {
            // The oldest pooled node is reused first.
            result = (Node) this.freeObjects.elementAt(0);
            this.freeObjects.removeElementAt(0);
        } else {
            result = new Node();
        }
        result.x = segment.worldX;
        result.distance = segment.distance;
        result.id = id;
        result.data = segment;
        // A newer object replaces an earlier one as the segment's node, while the earlier one
        // stays linked in the list.
        segment.node = result;
        linkObject(result);
        return result;
    }

    /**
     * Appends at the tail, which keeps the list in distance order because segments arrive at
     * growing distance.
     */
    private void linkObject(Node obj) {
        if (this.objectHead == null) {
            this.objectTail = obj;
            this.objectHead = obj;
            obj.prev = null;
            obj.next = null;
        } else {
            this.objectTail = this.objectTail.insertAfter(obj);
        }
    }

    /**
     * Releases the segment's current object, if it has one.
     */
    private void releaseSegmentObject(RoadSegment segment) {
        if (segment != null) {
            Node obj = segment.node;
            releaseObject(obj);
        }
    }

    /**
     * Pools obj and moves head or tail past it before unlinking, and clears its segment's link so
     * the segment no longer points at a pooled node.
     */
    private void releaseObject(Node obj) {
        if (obj == null) {
            return;
        }
        this.freeObjects.addElement(obj);
        if (this.objectTail == obj) {
            this.objectTail = obj.prev;
        }
        obj.data.node = null;
        if (this.objectHead == obj) {
            this.objectHead = obj.next;
        }
        obj.unlink();
    }

    /**
     * Reuses the oldest pooled Chaser or builds one that draws with missileFrames.
     */
    private Chaser obtainCar() {
        Chaser chaser = null;
        if (this.recycledCars.size() == 0) {
            chaser = new Chaser(this, this.missileFrames);
        } else {
            chaser = (Chaser) this.recycledCars.elementAt(0);
            this.recycledCars.removeElementAt(0);
        }
        return chaser;
    }

    /**
     * Sets the backdrop image and its sky and ground colours; draw needs this, because the image
     * width is its tiling modulus.
     */
    public void setBackground(Image bg, int offset, int bgColor, int fgColor) {
        this.horizonOffset = offset;
        this.skyColor = bgColor;
        this.groundColor = fgColor;
        this.background = bg;
        this.bgWidth = this.background.getWidth();
        this.bgHeight = this.background.getHeight();
    }
}
