import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it only hosts GameScreen, which runs the whole game.
public final class GameMidlet extends MIDlet {
    // Kept so that a resume after pauseApp shows the same screen instead of a new game.
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            // The constructor creates the game loop thread but leaves starting it to us.
            GameScreen.gameThread.start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    // The game loop pauses itself on hideNotify, so nothing to do here.
    protected void pauseApp() {
    }

    // Public because GameScreen calls it when the player quits.
    public void destroyApp(boolean unconditional) {
        GameScreen.stop();
        notifyDestroyed();
    }
}
