/*
 * Binds the component tree to an MIDP canvas. It owns the root, which takes the canvas size when
 * attached, and a keypad cursor created only when the device lacks pointer events. Keys go to the
 * cursor first and then through the whole tree, while real pointer events reach the tree only when
 * no cursor exists. Painting fills the clip with the background colour, paints the tree, then
 * draws the cursor last so it sits on top. The cursor timer runs only while the canvas is shown.
 */
package com.norlalor.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * <p>Title: GameCanvas</p>
 * <p>Description: A canvas for handling input and output</p>
 */
public class GameCanvas extends Canvas {
  // Members
  private MIDlet midlet;
  private RootComponent root;
  private Cursor cursor;
  private byte flags;
  private int showCount;
  private int backgroundColor = 0xffffff;

  public GameCanvas(MIDlet midlet) {
    this.midlet = midlet;
    root = createRoot();
    root.attach(this);

    setCursorEnabled(!hasPointerEvents());
  }

  public MIDlet getMidlet() {
    return midlet;
  }

  public void showNotify() {
    // Set current again while shown, the canvas is told of a show and then a hide though it stays
    // on screen, so the timer starts and stops only as the count of shows leaves and reaches 0.
    if(showCount++ == 0 && cursor != null) {
      cursor.startTimer();
    }
  }

  public void hideNotify() {
    if(--showCount == 0 && cursor != null) {
      cursor.stopTimer();
    }
  }

  public RootComponent getRoot() {
    return root;
  }

  public Cursor getCursor() {
    return cursor;
  }

  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor  = backgroundColor;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }


  /**
   * Set if the cursor should be visible and controllable. If attempting to
   * disable the cursor on a device whose screen cannot be tapped, an exception
   * will be thrown.
   */
  public void setCursorEnabled(boolean enabled) {
    if (enabled) {
      if (getCursor() == null) {
	cursor = createCursor();
	cursor.setParent(getRoot());
	// The cursor starts at the canvas centre, in root coordinates.
	cursor.setLeft(getWidth() / 2);
	cursor.setTop(getHeight() / 2);
	// Enabled while shown, no showNotify follows, so the timer starts here.
	if (showCount > 0) {
	  cursor.startTimer();
	}
      }
    } else {
      if (!hasPointerEvents()) {
	// Without pointer events the cursor is the only way to point, so disabling it is refused.
	throw new IllegalArgumentException();
      }
      if (cursor != null) {
        // Repaints the area the cursor covered before the reference is dropped, because the cursor
        // is painted only through this field.
        cursor.invalidate();
        cursor.stopTimer();
        cursor = null;
      }
    }
  }

  public boolean isCursorEnabled() {
    return cursor != null;
  }

  /**
   * Create the root component. Override this to supply your own subclass.
   */
  protected RootComponent createRoot() {
    return new RootComponent();
  }

  /**
   * Create the cursor. Override this to supply your own subclass.
   */
  protected Cursor createCursor() {
    return new Cursor();
  }

  protected void paint(Graphics g) {
    // Clear the background
    g.setColor(backgroundColor);
    g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

    // Render the root component
    getRoot().paint(g);

    if (cursor != null) {
      // Translate to the cursor top left
      int left = cursor.getLeft();
      int top = cursor.getTop();
      g.translate(left, top);

      // The cursor is not among the root's children, so this is its only painting. The translation
      // puts its corner at 0,0, as paintSelf expects.
      cursor.paint(g);

      // Restore the translation
      g.translate(-left, -top);
    }
  }



  protected void keyPressed(int keyCode) {
    int gameAction = getGameAction(keyCode);

    if (cursor != null) {
      cursor.onKeyPress(keyCode, gameAction);
    }

    getRoot().dispatchEvent(Component.KEY_PRESS, keyCode, gameAction);
  }

  protected void keyReleased(int keyCode) {
    int gameAction = getGameAction(keyCode);

    if (cursor != null) {
      cursor.onKeyRelease(keyCode, gameAction);
    }

    getRoot().dispatchEvent(Component.KEY_RELEASE, keyCode, gameAction);
  }

  protected void pointerPressed(int x, int y) {
    // Ignore pointer events while the cursor is in use
    if (cursor == null) {
      root.routePointerEvent(Component.POINTER_PRESS, x, y);
    }
  }

  protected void pointerReleased(int x, int y) {
    // Ignore pointer events while the cursor is in use
    if (cursor == null) {
      root.routePointerEvent(Component.POINTER_RELEASE, x, y);
    }
  }
}
