import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Tennis extends MIDlet {

    private Display display;
    private TennisCanvas canvas = new TennisCanvas(this);

    public Tennis() {
        // The display is looked up in the constructor, so the game canvas is current before
        // startApp runs. startGame makes the arrays that showNotify writes, so it comes first.
        display = Display.getDisplay(this);
        canvas.startGame();
        display.setCurrent(canvas);
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.requestStop();
        }
        // Cleared after shutdown so a repeated destroyApp skips calling requestStop again.
        canvas = null;
    }

    public void pauseApp() {
    }

    public void startApp() {
    }
}
