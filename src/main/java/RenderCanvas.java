import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class RenderCanvas extends FullCanvas implements Runnable {

   
    private Townsmen2 game;
    private int waitTime;
    private int flags;
    private boolean released;

    public boolean running;
    public boolean repaintOn;
    private long lastFrameTime;

    public RenderCanvas(Townsmen2 game, int waitTime, int flags) {
        this.game = game;
        this.waitTime = waitTime;
        this.flags = flags;
    }

    public void start(boolean running, boolean repaintOn) {
        this.running = running;
        this.repaintOn = repaintOn;
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        game.paintScreen(g);
    }

    protected void keyPressed(int key) {

        if (Townsmen2.keysLocked){
            return;
        }

        // Presses and repeats are dropped while keys are locked.
        if ((flags & 0x1000) != 0) {
            game.onKeyPressed(key);
        }
    }

    protected void keyRepeated(int key) {
        keyPressed(key);
    }

    protected void keyReleased(int key) {

        if ((flags & 0x1000) != 0) {
            game.onKeyReleased(key);
        } else {
            // Overwrites all flags with 4 before waking the waiting thread, which then passes 4 |
            // 0x400 on. A release before the thread waits is kept, so it does not wait at all.
            flags = 4;
            synchronized(this) {
                released = true;
                this.notifyAll();
            }
        }
    }

    public void run() {

	// The frame loop runs only while flag 0x1000 is set; otherwise the thread waits once for a key
	// release or the timeout, then continues.
	if ((flags & 0x1000) != 0) { // Continuous mode: run the frame loop
	    do{
		System.gc();
		if(repaintOn){
		    game.runCityTick();
		    this.repaint();
		    this.serviceRepaints();
		}

		// lastFrameTime starts at 0, so the first pass never sleeps; later passes sleep the
		// remainder, e.g. 30 ms elapsed gives a 70 ms sleep.
		long elapsed = System.currentTimeMillis() - lastFrameTime;
		
		// Limit to one frame every 100 ms
		if (elapsed < 100){
		    try {
			Thread.sleep(100-elapsed);
		    }catch (Exception e) {
		    }
			
		}
		lastFrameTime = System.currentTimeMillis();

	    }while(running);

	} else {
	    // Wait for a key press
	    synchronized(this) {
		try {
		    // A waitTime of 0 waits with no timeout, until a key release.
		    if (!released) {
			this.wait(waitTime);
		    }
		} catch (Exception e) { }
	    }
	    game.handleCommand(flags | 0x400, false);
	}
    }

    public void showNotify() {
    }

    public void hideNotify(){
	game.pauseApp();
    }
	
}
