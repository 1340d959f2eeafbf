/*
 * Drives a fresh level-1 race through GameDriver, which ticks the game 40 ms a frame from the test
 * thread. The tests check the player's gearbox, braking, off-road limits, the jump and nitro
 * actions, scoring for bumps and missile hits, and a Chaser's ride, steering and expiry. The tests
 * read and set Vehicle fields directly between frames, so each assertion sees the state left by
 * the last tick and paint.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Vehicle and Chaser rules in a level-1 race after GO. */
public class DrivingTest {
    private final GameDriver d;
    private final Vehicle player;
    private final RoadView track;

    /**
     * JUnit builds a new instance for each test, so every test starts from its own freshly loaded
     * race already at GO.
     */
    public DrivingTest() throws Exception {
        d = new GameDriver("memory", null);
        d.startRace();
        player = d.player();
        track = d.game.track;
    }

    /**
     * Entity 0 is the player's car, so rival k sits at index 1 + k.
     */
    private Vehicle rival(int k) {
        return (Vehicle) track.entities.elementAt(1 + k);
    }

    @Test
    public void gearsShiftOnePerPressOrEveryFourHundredMsHeld() {
        // Holding UP shifts once straight away, so the car is in gear 1 after 5 frames (200 ms).
        // After 12 frames (480 ms) held, the hold has passed 400 ms and has shifted again to gear
        // 2.
        d.hold(Canvas.UP, true);
        d.frames(5);
        assertEquals(1, player.gear);
        d.frames(7);
        assertEquals(2, player.gear);
        d.hold(Canvas.UP, false);
        // Seven presses up from gear 2 stop at 5, and seven presses down from 5 stop at 0, so the
        // gears are clamped at both ends.
        for (int i = 0; i < 7; i++) {
            d.press(Canvas.UP);
        }
        assertEquals(5, player.gear);
        for (int i = 0; i < 7; i++) {
            d.press(Canvas.DOWN);
        }
        assertEquals(0, player.gear);
        assertEquals(0, player.targetSpeed);
    }

    @Test
    public void fireWithNothingHeldBrakesAndGearZeroStalls() {
        d.shiftTo(3);
        // 75 frames is 3 s in gear 3, enough for the speed to settle near the cruising value
        // checked next.
        d.frames(75);
        int cruising = player.speed;
        assertEquals(86016, cruising, 6000);
        d.hold(Canvas.FIRE, true);
        d.frames(10);
        assertTrue("braking", player.speed < cruising - 15000);
        d.hold(Canvas.FIRE, false);
        d.shiftTo(0);
        d.frames(50);
        assertEquals(0, player.speed);
    }

    @Test
    public void offTheRoadTheSpeedIsCappedAndTheCarHeldNearTheEdge() {
        player.speed = 130000;
        // Road centre plus half the road's width is the right edge, so the car starts 10240
        // outside it.
        player.posX = track.xTable.valueAt(player.trackDistance) + track.widthTable.valueAt(player.trackDistance) / 2 + 10240;
        d.frame();
        assertEquals(10240, player.lateralOffset, 300);
        d.frames(10);
        // After 10 frames the speed is at most 143360 - 71680 + 2000 = 73680.
        assertTrue(player.speed <= 143360 - 7 * 10240 + 2000);
        player.posX += 50000;
        d.frame();
        // The edge is read again at the car's current distance; after being moved 50000 further
        // out, the car ends exactly 20480 past it.
        int edge = track.xTable.valueAt(player.trackDistance) + (track.widthTable.valueAt(player.trackDistance) >> 1);
        assertEquals("pushed back", 20480, player.posX - edge);
    }

    @Test
    public void jumpJetThrowsTheCarUpUntilItLands() {
        d.shiftTo(2);
        // Action 2 armed with FIRE makes a jump, and the action resets to -1 once it is used.
        player.pendingAction = 2;
        d.press(Canvas.FIRE);
        assertEquals(-1, player.pendingAction);
        assertTrue(player.airGap > 0);
        int top = 0;
        // The loop stops at 100 frames, so a car that never lands fails the assertion instead of
        // looping; top keeps the highest gap seen.
        for (int i = 0; i < 100 && player.airGap > 0; i++) {
            top = Math.max(top, player.airGap);
            d.frame();
        }
        assertTrue(top > 20000);
        assertEquals("landed", 0, player.airGap);
    }

    @Test
    public void nitroDoublesTheSpeedThenFades() {
        d.shiftTo(2);
        d.frames(20);
        player.pendingAction = 1;
        d.hold(Canvas.FIRE, true);
        d.frame();
        assertTrue(player.speed > 230000);
        d.hold(Canvas.FIRE, false);
        d.frames(40);
        assertTrue(player.speed <= 143360);
    }

    @Test
    public void onlyThePlayerScoresForBumpsAndOnlyTheAimedMissileForHits() {
        Vehicle rival = rival(0);
        // The player bumping a rival scores 50; the reverse scores nothing. A missile attached to
        // the player and locked on rival 1 scores 500 only when it hits rival 1.
        player.affect(rival, 0, 0);
        assertEquals(50, d.game.score);
        rival.affect(player, 0, 0);
        assertEquals(50, d.game.score);
        Chaser missile = new Chaser(track, track.missileFrames);
        missile.attach(player);
        missile.lock(rival(1));
        rival.affect(missile, 0, 0);
        assertEquals("aimed at another car", 50, d.game.score);
        rival(1).affect(missile, 0, 0);
        assertEquals(550, d.game.score);
    }

    @Test
    public void missileRidesBehindItsCarUntilReleased() {
        d.shiftTo(3);
        d.frames(20);
        Chaser missile = new Chaser(track, track.missileFrames);
        missile.lock(rival(0));
        // lock has no effect before attach, so the missile still has no target.
        assertNull("no car, no launch", missile.target);
        missile.attach(player);
        track.entities.addElement(missile);
        d.frames(3);
        // While attached, the missile trails the player by 409 at the same x. lock releases it
        // with the player's heading, a speed 20480 above the player's and a target speed of
        // 204800.
        assertEquals(player.trackDistance - 409, missile.trackDistance);
        assertEquals(player.posX, missile.posX);
        missile.lock(rival(0));
        assertNull(missile.leader);
        assertEquals(player.speed + 20480, missile.speed);
        assertEquals(204800, missile.targetSpeed);
        assertEquals(player.heading, missile.heading);
    }

    @Test
    public void missileSteersTowardItsTargetAndIsPooledWhenItsTimeRunsOut() {
        Chaser missile = new Chaser(track, track.missileFrames);
        missile.attach(player);
        track.entities.addElement(missile);
        Vehicle rival = rival(0);
        rival.posX = player.posX - 30000;
        missile.lock(rival);
        d.frames(2);
        assertTrue("turns left", missile.heading < 0);
        // Attaching again puts the missile back behind the player before it is aimed the other
        // way.
        missile.attach(player);
        rival.posX = player.posX + 30000;
        missile.lock(rival);
        d.frames(2);
        assertTrue("turns right", missile.heading > 0);
        missile.target = null;
        // 5000 / 40 + 2 = 127 frames outlast 5 s of flight, after which the missile is gone from
        // the entities.
        d.frames(5000 / GameDriver.FRAME + 2);
        assertFalse(track.entities.contains(missile));
    }
}
