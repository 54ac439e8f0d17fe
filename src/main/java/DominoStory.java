import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DominoStory extends MIDlet {
  
  public Display display;
  private DominoCanvas canvas;
  private Thread gameThread = null;
  /** Creates a new instance of DominoStory */
  public DominoStory() { 
     this.canvas = new DominoCanvas (this);
  }
  
  public final void startApp() {
    // Show the canvas and start its thread only on the first start
    if (gameThread == null) {
      display = Display.getDisplay(this);
      display.setCurrent(canvas);
      gameThread = new Thread(canvas);
      gameThread.start();
    }
  }
  
  /**
   * Nothing here stops the game thread, and a later startApp call starts no second one.
   */
  public final void pauseApp () {
  }
  
  public final void destroyApp (boolean unconditional) {
    // Only the canvas state changes; the thread is not joined.
    this.canvas.state = 1;
  }
}
