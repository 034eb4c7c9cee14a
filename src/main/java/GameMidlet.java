import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it only hosts GameScreen, which runs the whole game.
public final class GameMidlet extends MIDlet {
    // Kept so that a resume after pauseApp shows the same screen instead of a new game.
    private GameScreen screen;

    protected void startApp() {
        // startApp also runs after each pause. Only the first call builds the screen and starts
        // the thread, since a thread can be started once.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            // The constructor creates the game loop thread but leaves starting it to us.
            GameScreen.gameThread.start();
        } else {
            // Back from a pause the screen is still the one shown: setting it again would make the
            // host hide it once more, so the screen is told it shows again.
            screen.showNotify();
        }
    }

    // A pause hides the game: play stops under the pause menu and the sound stops.
    protected void pauseApp() {
        screen.hideNotify();
    }

    // Public because GameScreen calls it when the player quits.
    public void destroyApp(boolean unconditional) {
        // The game stops before notifyDestroyed, after which the platform does not call destroyApp
        // again.
        GameScreen.stop();
        notifyDestroyed();
    }
}
