/*
 * Checks SceneObject's crossing tests with a minimal Body that moves in one step from (prevX,
 * prevTrackDistance) to (posX, trackDistance). findHitNode is given a RoadView whose object list
 * holds only the node laid by the latest node() call. findNeighbor scans the view's entities
 * vector.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** SceneObject's hit test against road objects and its neighbour test against other objects. */
public class HitTest {
    /**
     * JUnit builds a new HitTest for each test method, so this view, its entities and its object
     * list start fresh every time.
     */
    private final RoadView view = new RoadView(176, 220);

    /**
     * A body whose single move keeps x fixed at x while its distance runs from z0 to z1, with posZ
     * at the end distance; it is active so neighbour searches see it.
     */
    private static class Body extends SceneObject {
        Body(int x, int z0, int z1) {
            prevX = posX = x;
            prevTrackDistance = z0;
            trackDistance = posZ = z1;
            active = true;
        }

        public void update(int i) {
        }

        public void paint(Graphics g) {
        }

        public void affect(SceneObject other, int i, int j) {
        }
    }

    /**
     * Replaces the view's object list with this one node, so each call discards the node laid
     * before it.
     */
    private Node node(int id, int z, int x) {
        Node n = new Node();
        n.id = id;
        n.distance = z;
        n.x = x;
        view.objectHead = n;
        return n;
    }

    @Test
    public void pickupHitsWithinItsWidthAndHeightAtTheCrossingTime() {
        Node n = node(0x101, 1000, 0);
        // At x 13312 a body still hits this node; at 13313 it misses.
        assertSame(n, new Body(13312, 0, 2000).findHitNode(view));
        assertNull("beside it", new Body(13313, 0, 2000).findHitNode(view));
        Body high = new Body(0, 0, 2000);
        high.posY = 6145;
        assertNull("above it", high.findHitNode(view));
        // A move that starts at 1001 is already past the node at 1000, and a move from 1000 to
        // 1000 covers no distance.
        assertNull("not crossed yet", new Body(0, 1001, 2000).findHitNode(view));
        assertNull("no move", new Body(0, 1000, 1000).findHitNode(view));
        // The body sweeps x from 0 to 40000 over z 0 to 1000. At the node's z of 250 it is a
        // quarter of the way, at x 10000, exactly the node's x, while its end x of 40000 is far
        // off.
        Body diagonal = new Body(40000, 0, 1000);
        diagonal.prevX = 0;
        node(0x100, 250, 10000);
        assertNotNull("x taken where it crosses", diagonal.findHitNode(view));
    }

    @Test
    public void gateBarrierAndPostsHaveTheirOwnTests() {
        // The posts node is judged against these edges: x 0 lies between them and misses, x 25000
        // lies outside and hits.
        view.playerLeftEdge = -20000;
        view.playerRightEdge = 20000;
        node(0x20a, 1000, 0);
        assertNull("an open gate", new Body(0, 0, 2000).findHitNode(view));
        node(0x20b, 1000, 0);
        assertNotNull("a closed gate, anywhere across", new Body(90000, 0, 2000).findHitNode(view));
        node(0x20e, 1000, 0);
        assertNull("between the posts", new Body(0, 0, 2000).findHitNode(view));
        assertNotNull("outside the posts", new Body(25000, 0, 2000).findHitNode(view));
        node(0x20c, 1000, 0);
        // For this node x 0x2400 / 2 still hits and one unit more misses.
        assertNotNull(new Body(0x2400 / 2, 0, 2000).findHitNode(view));
        assertNull("half width only", new Body(0x2400 / 2 + 1, 0, 2000).findHitNode(view));
    }

    @Test
    public void neighbourWithinReachIsFound() {
        Body me = new Body(0, 0, 10000);
        Body other = new Body(5000, 9000, 9000);
        view.entities.addElement(me);
        view.entities.addElement(other);
        // The other body at z 9000 and x 5000 lies inside this body's move from 0 to 10000; moving
        // it to x 20000, clearing active or giving either body a delay makes the search return
        // null.
        assertSame(other, me.findNeighbor(view));
        other.posX = 20000;
        assertNull("too far aside", me.findNeighbor(view));
        other.posX = 0;
        other.active = false;
        assertNull("not in view", me.findNeighbor(view));
        other.active = true;
        other.delay = 10;
        assertNull("still bouncing", me.findNeighbor(view));
        other.delay = 0;
        me.delay = 10;
        assertNull(me.findNeighbor(view));
    }

    @Test
    public void neighbourPassedWithinOneFrameIsFound() {
        Body me = new Body(0, 2000, 10000);
        Body passed = new Body(3000, 6000, 6000);
        view.entities.addElement(me);
        view.entities.addElement(passed);
        // A body passed during the move from 2000 to 10000 counts at x 3000 but not at x 12000.
        assertSame(passed, me.findNeighbor(view));
        passed.posX = 12000;
        assertNull(me.findNeighbor(view));
    }
}
