/*
 * Stand-in for the phone's own com.nokia.mid.ui.FullCanvas, which no package registry serves:
 * a Canvas that takes the whole screen, so the soft keys reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
