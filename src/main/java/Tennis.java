import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Tennis extends MIDlet {

    private Display Disp;
    private a Gamer = new a(this);

    public Tennis() {
        // The display is looked up in the constructor, so the game canvas is current before
        // startApp runs.
        Disp = Display.getDisplay(this);
        Disp.setCurrent(this.Gamer);
        Gamer.a();
    }

    public void destroyApp(boolean unconditional) {
        if (Gamer != null) {
            Gamer.b();
        }
        // Cleared after shutdown so a repeated destroyApp skips calling b again.
        Gamer = null;
    }

    public void pauseApp() {
    }

    public void startApp() {
    }
}
