import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Tennis extends MIDlet {

    private Display Disp;
    private TennisCanvas Gamer = new TennisCanvas(this);

    public Tennis() {
        // The display is looked up in the constructor, so the game canvas is current before
        // startApp runs. startGame makes the arrays that showNotify writes, so it comes first.
        Disp = Display.getDisplay(this);
        Gamer.startGame();
        Disp.setCurrent(this.Gamer);
    }

    public void destroyApp(boolean unconditional) {
        if (Gamer != null) {
            Gamer.requestStop();
        }
        // Cleared after shutdown so a repeated destroyApp skips calling requestStop again.
        Gamer = null;
    }

    public void pauseApp() {
    }

    public void startApp() {
    }
}
