/*
 * Starts the game only once: the first startApp builds GameCore, shows it and runs it on its own
 * thread. destroyApp stops it through the shared GameCore.running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private GameCore core;

    protected void startApp() {
        // startApp can be called again after a pause, and this check keeps a second core and
        // thread from being made.
        if (core == null) {
            core = new GameCore(this);
            Display.getDisplay(this).setCurrent(core);
            new Thread(core).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCore.running = false;
    }
}
