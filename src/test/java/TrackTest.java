/*
 * Runs a race started by startRace in second gear and checks RoadView's segment window, road
 * pickups and obstacles, missile reuse and car-to-car collisions. lay() splices a node onto the
 * head of the view's object list just ahead of the player. field() reads RoadView's private state
 * by reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** RoadView in a level-1 race: the segment window, pickups, obstacles and collisions. */
public class TrackTest {
    private final GameDriver d;
    private final Vehicle player;
    private final RoadView track;

    public TrackTest() throws Exception {
        d = new GameDriver("memory", null);
        d.startRace();
        d.shiftTo(2);
        player = d.player();
        track = d.game.track;
    }

    /** Lays a road object just ahead of the player, at lateral x, as RoadView's own list holds it. */
    private Node lay(int id, int x) {
        Node n = new Node();
        n.id = id;
        n.distance = player.trackDistance + 10;
        n.x = x;
        n.data = new RoadSegment();
        n.data.node = n;
        // Head insertion keeps the list doubly linked: the old head's prev is set to the new node.
        n.next = track.objectHead;
        track.objectHead.prev = n;
        track.objectHead = n;
        return n;
    }

    private Object field(String name) throws Exception {
        java.lang.reflect.Field f = RoadView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(track);
    }

    @Test
    public void segmentsCoverTheRoadAheadAsTheCarMoves() throws Exception {
        for (int lap = 0; lap < 3; lap++) {
            d.frames(100);
            RoadSegment[] segments = (RoadSegment[]) field("segments");
            int first = ((Integer) field("firstSegIndex")).intValue();
            int count = ((Integer) field("segCount")).intValue();
            // The window's first segment lies at or behind baseZ + 409 and the next one past it.
            // Segments follow every 12288 in a ring of 100 slots, each with xTable's value at its
            // distance, and the last reaches at least baseZ + 204800 - 12288.
            assertTrue(segments[first].distance <= track.baseZ + 409);
            assertTrue(segments[(first + 1) % 100].distance > track.baseZ + 409);
            for (int i = 1; i < count; i++) {
                RoadSegment s = segments[(first + i) % 100];
                assertEquals(segments[(first + i - 1) % 100].distance + 12288, s.distance);
                assertEquals(track.xTable.valueAt(s.distance), s.worldX);
            }
            assertTrue(segments[(first + count - 1) % 100].distance >= track.baseZ + 204800 - 12288);
        }
    }

    @Test
    public void bonusScoresAndShowsItsMessageForAWhile() {
        // Kind 0x100 at the car's x scores 250 and shows "250" without becoming a held item. The
        // one laid 100000 aside is missed and stays at the head, while the one taken is unlinked;
        // the message clears after 1200 ms.
        Node bonus = lay(0x100, player.posX);
        Node missed = lay(0x100, player.posX + 100000);
        d.frame();
        assertEquals(250, d.game.score);
        assertEquals("250", d.game.message);
        assertEquals(-1, player.pendingAction);
        assertSame("the one missed stays", missed, track.objectHead);
        assertNotSame("taken off the road", bonus, missed.next);
        d.frames(1200 / GameDriver.FRAME + 1);
        assertNull(d.game.message);
    }

    @Test
    public void onlyOnePickupIsHeldAndAMissileReplacedGoesToThePool() {
        // Only one item is held at a time. 0x101 gives action 1, then 0x103 replaces it with a
        // missile riding on the car; a second missile drops the first from the entities, and a
        // third pickup gives back that first object.
        lay(0x101, player.posX);
        d.frame();
        assertEquals(1, player.pendingAction);
        lay(0x103, player.posX);
        d.frame();
        assertEquals(3, player.pendingAction);
        Chaser first = (Chaser) player.pendingTarget;
        assertSame(player, first.leader);
        assertTrue(track.entities.contains(first));
        lay(0x103, player.posX);
        d.frame();
        assertNotSame(first, player.pendingTarget);
        assertFalse("replaced", track.entities.contains(first));
        lay(0x103, player.posX);
        d.frame();
        assertSame("taken from the pool", first, player.pendingTarget);
    }

    @Test
    public void aMissileThatHitsAsItsTimeRunsOutIsPooledOnce() {
        Vehicle rival = (Vehicle) track.entities.elementAt(1);
        Chaser missile = new Chaser(track, track.missileFrames);
        missile.attach(player);
        missile.lock(rival);
        track.entities.addElement(missile);
        rival.trackDistance = missile.trackDistance;
        rival.posX = missile.posX;
        rival.posY = missile.posY;
        // A timer of 1 makes the hit and the end of the missile's time fall in the same frame.
        missile.timer = 1;
        d.paint();
        d.frame();
        assertEquals("hit", 500, d.game.score);
        lay(0x103, player.posX);
        d.frame();
        // The next two pickups give this missile once and then a different one, so it was put back
        // only once.
        assertSame(missile, player.pendingTarget);
        lay(0x103, player.posX);
        d.frame();
        assertNotSame(missile, player.pendingTarget);
        assertTrue(track.entities.contains(player.pendingTarget));
    }

    @Test
    public void obstacleCutsSpeedToAFifthAndBouncesTowardTheRoad() {
        d.frames(50);
        int left = track.xTable.valueAt(player.trackDistance) - (track.widthTable.valueAt(player.trackDistance) >> 1);
        // The car sits 8000 left of the road's left edge. An obstacle at its x cuts speed below a
        // quarter, sets impulse to +6144 and starts a delay.
        player.posX = left - 8000;
        d.frame();
        int speed = player.speed;
        lay(0x20c, player.posX);
        d.frame();
        assertTrue(player.speed < speed / 4);
        assertEquals(6144, player.impulse);
        assertTrue(player.delay > 0);
        // This one lies 30000 aside and is not hit, so the car gains speed again.
        lay(0x20c, player.posX + 30000);
        int slower = player.speed;
        d.frames(5);
        assertTrue("missed it", player.speed > slower);
    }

    @Test
    public void carsSideBySidePushApartAndShareSpeed() {
        d.frames(50);
        Vehicle rival = (Vehicle) track.entities.elementAt(1);
        rival.trackDistance = player.trackDistance;
        // The rival is 6000 to the right and 8000 faster. The bump scores 50, gives the player an
        // impulse of -24576 and the rival +24576, starts both delays and raises the player's
        // speed.
        rival.posX = player.posX + 6000;
        rival.posY = player.posY;
        rival.speed = player.speed + 8000;
        int before = player.speed;
        d.paint();
        d.frame();
        assertEquals(50, d.game.score);
        assertEquals(-24576, player.impulse);
        assertEquals(24576, rival.impulse);
        assertTrue(player.delay > 0 && rival.delay > 0);
        assertTrue("pushed by the faster car", player.speed > before);
    }
}
