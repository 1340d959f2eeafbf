import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Starts RaceMIDlet in MicroEmulator's headless host, as the README's start does in the window,
 * then stops its loop and runs its frames from the test: key presses into the canvas, one tick
 * and one paint a frame.
 */
public class GameDriver {
    public static final int FRAME = 40;
    /** Main's random seed at the start, so each run lays the same road objects */
    public static int seed = 7;
    public final Main game;
    private final Image screen;

    /** rms is "memory" or "file"; progress gets each loading percentage seen, if not null. */
    public GameDriver(String rms, java.util.List<Integer> progress) throws Exception {
        Main before = Main.instance;
        Main.seed = seed;
        org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "RaceMIDlet"});
        long deadline = System.currentTimeMillis() + 60000;
        while (Main.instance == before || !Main.instance.loaded) {
            if (Main.instance != before && progress != null
                    && (progress.isEmpty() || progress.get(progress.size() - 1) != Main.instance.progress)) {
                progress.add(Main.instance.progress);
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the MIDlet did not finish loading");
            }
            Thread.sleep(1);
        }
        game = Main.instance;
        Thread loop = game.thread;
        game.stop();
        loop.join();
        game.elapsedMillis = 0;
        screen = Image.createImage(game.screenWidth, game.screenHeight);
    }

    public void frame() {
        game.tick(FRAME);
        paint();
    }

    /** Draws the screen, which also places each car in view for the collision tests. */
    public void paint() {
        game.paint(screen.getGraphics());
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    public void hold(int gameAction, boolean held) {
        int code = game.getKeyCode(gameAction);
        if (held) {
            game.keyPressed(code);
        } else {
            game.keyReleased(code);
        }
    }

    /** Presses and releases a key, a frame each. */
    public void press(int gameAction) {
        hold(gameAction, true);
        frame();
        hold(gameAction, false);
        frame();
    }

    /** Runs frames until the state is reached; fails after maxFrames. */
    public void until(int state, int maxFrames) {
        drive(state, maxFrames, false);
    }

    /** Runs frames, steering the player's car if steering, until the state is reached. */
    public void drive(int state, int maxFrames, boolean steering) {
        for (int i = 0; game.state != state; i++) {
            if (i > maxFrames) {
                throw new AssertionError("state " + state + " not reached, still in " + game.state);
            }
            if (steering) {
                steer(player());
            }
            frame();
        }
    }

    /** Shifts up or down to the gear, a press each 0.5 s. */
    public void shiftTo(int gear) {
        while (player().gear != gear) {
            press(player().gear < gear ? Canvas.UP : Canvas.DOWN);
            frames(11);
        }
    }

    /** A private field of the game, read as the HUD reads it. */
    public Object field(String name) throws Exception {
        java.lang.reflect.Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    /** From the title: a new game, through its intro and countdown, to GO. */
    public void startRace() {
        press(Canvas.FIRE);
        until(1, 200);
        frames(3000 / FRAME + 1);
    }

    /** Steers toward the road's centre a little ahead, as a player would, for one frame. */
    public void steer(Vehicle car) {
        steerTo(car, game.track.xTable.valueAt(car.trackDistance + (car.speed >> 2)));
    }

    /** Steers toward x a little ahead for one frame. */
    public void steerTo(Vehicle car, int x) {
        int ahead = car.trackDistance + (car.speed >> 2);
        int want = game.track.xTable.slopeAt(ahead) + (x - car.posX >> 3);
        int have = FixedMath.tanDegrees(car.heading);
        hold(Canvas.RIGHT, have < want - 300);
        hold(Canvas.LEFT, have > want + 300);
    }

    /** Steers onto the next pickup ahead if it is the kind wanted, else around it. */
    public void steerForPickup(Vehicle car, int kind) {
        int center = game.track.xTable.valueAt(car.trackDistance + (car.speed >> 2));
        for (Node n = game.track.objectHead; n != null; n = n.next) {
            if ((n.id & 0xff00) == 0x100 && n.distance > car.trackDistance && n.distance < car.trackDistance + 150000) {
                steerTo(car, (n.id & 0xff) == kind ? n.x : n.x > center ? center - 12288 : center + 12288);
                return;
            }
        }
        steerTo(car, center);
    }

    /** The player's car, the first entity RoadView.start adds. */
    public Vehicle player() {
        return (Vehicle) game.track.entities.elementAt(0);
    }
}
