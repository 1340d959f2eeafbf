/*
 * Runs the whole game through GameDriver, one scenario per test: startup progress, the title, the
 * level intro, the countdown and gears, a missile pickup and shot, lap scoring, winning a level,
 * and losing every retry. Most tests use an in-memory store. The last uses a file store and builds
 * a second driver to read the stored best back. The states seen here are 0 on the title, 3 in the
 * intro and 1 in the race.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** One test a job of ../shared/JOBS.md, through the MIDlet as the host starts it. */
public class JobsTest {
    @Test
    public void startShowsProgressThenTitleWithBest() throws Exception {
        List<Integer> progress = new ArrayList<Integer>();
        // The driver's constructor runs startup and appends each progress value it reports to this
        // list.
        GameDriver d = new GameDriver("memory", progress);
        assertTrue("progress advanced: " + progress, progress.size() > 3);
        // Each report must be strictly above the one before, and the final value must be 100.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
        assertEquals(100, d.game.progress);
        for (int i = 0; i < 10; i++) {
            assertNotNull("car view " + i + " rendered", d.game.track.missileFrames[i]);
        }
        d.frame();
        assertEquals(0, d.game.state);
        assertEquals("Best: 0", d.field("bestText"));
    }

    @Test
    public void fireOnTitleStartsLevelOneIntroThenRace() throws Exception {
        GameDriver d = new GameDriver("memory", null);
        d.frame();
        d.press(Canvas.FIRE);
        assertEquals(3, d.game.state);
        assertEquals(0, d.game.score);
        assertEquals(3, d.game.retries);
        assertEquals(0, d.game.level);
        assertFalse(d.game.retrying);
        // Five frames short of 3 s the intro is still on; the next ten frames cross the 3 s mark
        // and the race begins.
        d.frames(3000 / GameDriver.FRAME - 5);
        assertEquals("intro lasts 3 s", 3, d.game.state);
        d.frames(10);
        assertEquals(1, d.game.state);
    }

    @Test
    public void raceCountdownGearsSteeringAndRivals() throws Exception {
        GameDriver d = new GameDriver("memory", null);
        d.press(Canvas.FIRE);
        d.until(1, 200);
        Vehicle player = d.player();
        assertEquals("player and 2 rivals", 3, d.game.track.entities.size());
        Vehicle rival = (Vehicle) d.game.track.entities.elementAt(1);
        int rivalStart = rival.trackDistance;
        d.press(Canvas.UP);
        // For 2500 ms nothing moves even with UP pressed: gear 0, speed 0, and the rival still at
        // its start.
        d.frames(2500 / GameDriver.FRAME);
        assertEquals("held in the countdown", 0, player.gear);
        assertEquals(0, player.speed);
        assertEquals(rivalStart, rival.trackDistance);
        d.frames(20);
        d.shiftTo(1);
        // Target speed is gear fifths of 143360. Gear 1 gives 28672, gear 5 gives 143360, and DOWN
        // from 5 to gear 4 gives 114688.
        assertEquals(143360 / 5, player.targetSpeed);
        int heading = player.heading;
        d.hold(Canvas.RIGHT, true);
        d.frames(5);
        assertTrue("RIGHT turns right", player.heading > heading + 30000);
        d.hold(Canvas.RIGHT, false);
        d.hold(Canvas.LEFT, true);
        d.frames(6);
        assertTrue("LEFT turns left", player.heading < heading);
        d.shiftTo(5);
        assertEquals(143360, player.targetSpeed);
        d.press(Canvas.DOWN);
        assertEquals(4, player.gear);
        assertEquals(143360 * 4 / 5, player.targetSpeed);
        for (int i = 0; i < 1000 && player.trackDistance <= rival.trackDistance; i++) {
            d.steer(player);
            d.frame();
        }
        assertTrue(player.speed > 80000);
        assertTrue("rivals drive themselves", rival.trackDistance > rivalStart + 50000);
        assertTrue("overtaken", player.trackDistance > rival.trackDistance);
    }

    @Test
    public void missileIsPickedUpThenFiredAtTheRivalAheadAndScores500() throws Exception {
        GameDriver d = new GameDriver("memory", null);
        d.startRace();
        d.shiftTo(5);
        Vehicle player = d.player();
        // Steers toward kind-3 pickups for up to 10000 frames until one is held; the held Chaser
        // then rides on the car as its leader.
        for (int i = 0; i < 10000 && player.pendingAction != 3; i++) {
            d.steerForPickup(player, 3);
            d.frame();
        }
        assertEquals("Missile held", 3, player.pendingAction);
        Chaser missile = (Chaser) player.pendingTarget;
        assertSame("rides with the car", player, missile.leader);
        d.shiftTo(1);
        // In first gear this loop waits, for up to 5000 frames, until player.target is a rival at
        // least 40000 ahead of the car.
        for (int i = 0; i < 5000 && (player.target == null || player.target.trackDistance < player.trackDistance + 40000); i++) {
            d.steerForPickup(player, 3);
            d.frame();
        }
        Vehicle rival = player.target;
        assertNotNull("a rival ahead in view", rival);
        int score = d.game.score;
        assertEquals("still held", 3, player.pendingAction);
        // FIRE hands the missile from the car to the rival: leader cleared, target set, and
        // pendingAction back to -1.
        d.press(Canvas.FIRE);
        assertNull("released", missile.leader);
        assertSame(rival, missile.target);
        assertEquals(-1, player.pendingAction);
        for (int i = 0; i < 100 && d.game.score == score; i++) {
            d.frame();
        }
        assertEquals("hit", score + 500, d.game.score);
        assertFalse("and gone", d.game.track.entities.contains(missile));
    }

    @Test
    public void eachLapLineShowsLapTimeBonusAndPlaceThenTheRaceEnds() throws Exception {
        GameDriver d = new GameDriver("memory", null);
        d.startRace();
        d.shiftTo(5);
        RoadView track = d.game.track;
        Vehicle player = d.player();
        // Drives until the first lap line at segStarts[1]; that frame records lapTime, which
        // equals the race time so far.
        while (player.trackDistance < track.segStarts[1]) {
            d.steer(player);
            d.frame();
        }
        int lapTime = ((Integer) d.field("lapTime")).intValue();
        int bonus = Integer.parseInt((String) d.field("lapTimeText"));
        assertEquals(1, ((Integer) d.field("lapFlag")).intValue());
        assertEquals(d.game.raceTime, lapTime);
        // Integer maths throughout. For example, with segLength >> 12 at 400 and a 20000 ms lap,
        // 400 / 20 = 20, minus 17 is 3, and times 210 gives a bonus of 630.
        assertEquals(210 * ((track.segLength >> 12) / (lapTime / 1000) - 17), bonus);
        assertTrue("the time bonus is added", d.game.score >= bonus && bonus > 0);
        assertEquals(1, ((Integer) d.field("place")).intValue());
        while (player.trackDistance < track.segStarts[3]) {
            d.steer(player);
            d.frame();
        }
        d.frame();
        assertEquals(3, ((Integer) d.field("lapFlag")).intValue());
        assertEquals("finished", 2, ((Integer) d.field("phase")).intValue());
        int end = player.trackDistance;
        d.frames(100);
        // Within 100 frames after the finish the car must drop below speed 20000 and roll less
        // than 200000 further.
        assertTrue("the car stops at the end", player.speed < 20000 && player.trackDistance - end < 200000);
    }

    @Test
    public void winningMovesToWellDoneAndTheNextLevel() throws Exception {
        GameDriver d = new GameDriver("memory", null);
        d.startRace();
        d.shiftTo(5);
        int firstLap = d.game.track.segLength;
        d.drive(4, 5000, true);
        assertEquals(1, ((Integer) d.field("place")).intValue());
        // A win reaches the next intro within 3 s plus two frames; the level moves to 1, retrying
        // stays false and all three retries are kept.
        d.until(3, 3000 / GameDriver.FRAME + 2);
        assertEquals(1, d.game.level);
        assertFalse(d.game.retrying);
        assertEquals(3, d.game.retries);
        d.frames(3);
        assertTrue(d.game.levelReady);
        // A few frames into that intro the next level is ready, with a different lap length and a
        // third rival.
        assertTrue("another layout", d.game.track.segLength != firstLap);
        assertEquals("three rivals", 4, d.game.track.entities.size());
    }

    @Test
    public void losingUsesRetriesThenGameOverStoresTheBest() throws Exception {
        // Clears this directory first so the file store starts without a best score, as the "Best:
        // 0" check requires.
        deleteTree(new java.io.File(System.getProperty("user.home"), ".microemulator"));
        GameDriver d = new GameDriver("file", null);
        assertEquals("Best: 0", d.field("bestText"));
        d.press(Canvas.FIRE);
        // Four races are lost in a row. Each of the three with retries left sets retrying, drops
        // retries by one and keeps level 0; the fourth ends the game with a new best.
        for (int retries = 3; retries >= 0; retries--) {
            d.until(1, 200);
            d.frames(3000 / GameDriver.FRAME + 1);
            d.shiftTo(2);
            d.drive(retries > 0 ? 3 : 2, 10000, true);
            assertTrue(((Integer) d.field("place")).intValue() > 1);
            if (retries > 0) {
                assertTrue("Try again.", d.game.retrying);
                assertEquals(retries - 1, d.game.retries);
                assertEquals(0, d.game.level);
            }
        }
        d.frame();
        int score = d.game.score;
        assertTrue(score > 0);
        assertTrue("New hi-score", d.game.newBest);
        d.until(0, 3000 / GameDriver.FRAME + 2);
        assertEquals("Best: " + score, d.field("bestText"));

        // A fresh driver on the same file store must show the best saved by the game above.
        GameDriver again = new GameDriver("file", null);
        again.frame();
        assertEquals("Best: " + score, again.field("bestText"));
    }

    /**
     * Children go first because a directory must be empty before it can be deleted. listFiles
     * returns null for a plain or missing file, which ends the recursion, and a failed delete is
     * ignored.
     */
    static void deleteTree(java.io.File f) {
        java.io.File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        f.delete();
    }
}
