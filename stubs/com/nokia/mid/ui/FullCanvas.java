/*
 * Stand-in for the Nokia UI API's full-screen canvas, which no package registry serves. It is a
 * MIDP 2.0 Canvas switched to full-screen mode, so the game draws on the whole 128x128 screen and
 * gets the soft keys as key events.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
