/*
 * Checks Main's race rules through GameDriver and by reading its private fields by reflection,
 * with each test starting from its own freshly started race. cross() puts the player just short of
 * a lap line at speed 100000 and runs one frame, so lap events come without driving the lap.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Main's race rules: rivals' speeds, laps, places, bonuses, the finish and the levels. */
public class RaceTest {
    private final GameDriver d;
    private final RoadView track;

    public RaceTest() throws Exception {
        d = new GameDriver("memory", null);
        d.startRace();
        track = d.game.track;
    }

    private int intField(String name) throws Exception {
        return ((Integer) d.field(name)).intValue();
    }

    /** Puts the player just before the line ending lap n, a second after the last, and crosses it. */
    private void cross(int n) {
        d.frames(1000 / GameDriver.FRAME);
        // Ten units short of the line, the single frame below carries the car across it.
        d.player().trackDistance = track.segStarts[n] - 10;
        d.player().speed = 100000;
        d.frame();
    }

    @Test
    public void rivalsRunAtTheirOwnSpeedAndSpeedUpWhenBehind() throws Exception {
        Vehicle rival = ((Vehicle[]) d.field("cars"))[1];
        int base = ((int[]) d.field("carBaseSpeeds"))[1];
        d.frames(250);
        assertEquals("ahead: its own speed", base, rival.maxEngine);
        assertEquals(base, rival.targetSpeed);
        assertEquals(base, rival.speed, 8000);
        d.player().trackDistance = rival.trackDistance + 1000000;
        d.frames(10);
        // While a rival is behind the player, its maxEngine rises by FRAME << 2 each frame up to
        // 77824, so after 10 frames it is base + 10 * (FRAME << 2) unless that cap is reached
        // first.
        assertEquals(Math.min(77824, base + 10 * (GameDriver.FRAME << 2)), rival.maxEngine);
        int top = 0;
        for (int i = 0; i < 200; i++) {
            d.frame();
            // maxEngine never falls below its base and may pass 77824 by less than one step.
            assertTrue(rival.maxEngine >= base && rival.maxEngine < 77824 + (GameDriver.FRAME << 2));
            top = Math.max(top, rival.maxEngine);
        }
        assertTrue("up to the level's limit", top >= 77824);
    }

    @Test
    public void rivalsStartAimingAtTheirOwnLane() throws Exception {
        d.game.setLevel(2);
        int center = track.xTable.valueAt(0);
        int width = track.widthTable.valueAt(0);
        for (int k = 1; k < track.entities.size(); k++) {
            Vehicle rival = (Vehicle) track.entities.elementAt(k);
            // Each rival starts at the road centre plus laneAim times (width - 6144), with the
            // whole product shifted right 13 bits, to within 1024.
            assertEquals(rival.posX, center + (rival.laneAim * (width - 6144) >> 13), 1024);
        }
    }

    @Test
    public void placeCountsOnlyTheCarsInThisRace() throws Exception {
        Vehicle[] cars = (Vehicle[]) d.field("cars");
        // cars[5] is not in this race, so its huge lead must leave the player first at the first
        // line.
        cars[5].trackDistance = 50000000;
        Vehicle player = d.player();
        cross(1);
        assertEquals(1, intField("lapFlag"));
        assertEquals(1, intField("place"));
        cars[0].trackDistance = track.segStarts[2] + 5000;
        cross(2);
        assertEquals(2, intField("lapFlag"));
        assertEquals(2, intField("place"));
    }

    @Test
    public void lapBonusIsHeldWithinZeroAndFiveThousand() throws Exception {
        cross(1);
        // After a lap of about a second the bonus is shown as "5000"; after another minute it is
        // shown as "0".
        assertEquals("5000", d.field("lapTimeText"));
        assertTrue(d.game.score >= 5000);
        d.frames(60000 / GameDriver.FRAME);
        cross(2);
        assertEquals("0", d.field("lapTimeText"));
    }

    @Test
    public void raceEndsOnceTheLastLapHasBeenShown() throws Exception {
        Vehicle player = d.player();
        cross(1);
        cross(2);
        cross(3);
        // One frame after the third line the phase turns 2 and onGround is cleared. The state then
        // stays 1 for 6400 ms and turns 4 about 300 ms later.
        d.frame();
        assertEquals(2, intField("phase"));
        assertEquals(3, intField("lapFlag"));
        assertFalse("held at the end", player.onGround);
        d.frames(6400 / GameDriver.FRAME);
        assertEquals(1, d.game.state);
        d.frames(300 / GameDriver.FRAME);
        assertEquals(4, d.game.state);
    }

    @Test
    public void afterTheFifthLevelTheLayoutsRepeatWithMoreRivals() throws Exception {
        int firstLap = track.segLength;
        int[] laps = new int[5];
        for (int level = 0; level < 5; level++) {
            d.game.setLevel(level);
            laps[level] = track.segLength;
            // The entity count is the rivals, 2 + level capped at 6, plus the player; the last
            // segStarts entry equals segLength times totalSegs.
            assertEquals(Math.min(2 + level, 6) + 1, track.entities.size());
            assertEquals(track.segLength * track.totalSegs, track.segStarts[track.totalSegs]);
            for (int k = 0; k < level; k++) {
                assertTrue("layouts differ", laps[k] != laps[level]);
            }
        }
        // Level 5 brings back level 0's lap length with the full six rivals.
        d.game.setLevel(5);
        assertEquals(firstLap, track.segLength);
        assertEquals(7, track.entities.size());
    }

    @Test
    public void aLogoWiderThanTheScreenFallsBackToTheNarrowOne() throws Exception {
        Image logo = (Image) d.field("logoImage");
        // The logo in use has t2's width, while t1 is more than 8 pixels wider than the screen. A
        // missing resource makes ImageLoader.load throw a RuntimeException.
        assertEquals(ImageLoader.load("/t2.png").getWidth(), logo.getWidth());
        assertTrue(ImageLoader.load("/t1.png").getWidth() > d.game.screenWidth + 8);
        try {
            ImageLoader.load("/none.png");
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
