import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: creates the game canvas, shows it and sets its loop going. */
public class RaceMIDlet extends MIDlet {
    private Main game;

    protected void startApp() {
        if (game == null) {
            game = new Main();
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp() {
        game.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }
}
