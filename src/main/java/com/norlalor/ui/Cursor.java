/*
 * Provides a keypad-driven pointer. Held arrow keys are kept as a bit mask, and a 100 ms timer
 * moves the cursor in those directions, faster the longer they stay held. FIRE presses and
 * releases are replayed as pointer events at the cursor's position through the root. Movement is
 * clamped to the root's size, and stopTimer does nothing when no timer runs.
 */
package com.norlalor.ui;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * <p>Title: Cursor</p>
 * <p>Description: Keypad driven input cursor</p>
 */
public class Cursor extends Component {
  // Key direction constants
  protected static final byte DIR_LEFT = 1;
  protected static final byte DIR_RIGHT = 2;
  protected static final byte DIR_UP = 4;
  protected static final byte DIR_DOWN = 8;

  private Timer timer;

  public Cursor() {
    setWidth(8);
    setHeight(8);
  }

  /**
   * Get the cursor started.
   */
  public void startTimer() {
    timer = new Timer();
    // The first run is immediate, then one every 100 ms. Each tick leads to one CursorRepeatTask
    // on the display thread.
    timer.schedule(new CursorTask(this), 0, 100);
  }

  /**
   * Halt the cursor.
   */
  public void stopTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Track the held directions and mimic a pointer press on fire.
   */
  public void onKeyPress(int keyCode, int gameAction) {
    // OR-ing lets several directions be held at once, such as up and left for a diagonal. Keys
    // that are not directions add 0.
    heldDirections |= directionFor(keyCode, gameAction);

    // Fire should mimic tapping at the cursor location
    if (gameAction == Canvas.FIRE) {
      // The cursor's parent is the root, so its left and top are already root coordinates.
      getRoot().routePointerEvent(POINTER_PRESS, getLeft(), getTop());
    }
  }

  /**
   * @see onKeyPress()
   */
  public void onKeyRelease(int keyCode, int gameAction) {
    heldDirections &= ~directionFor(keyCode, gameAction);

    // Fire should mimic tapping at the cursor location
    if (gameAction == Canvas.FIRE) {
      getRoot().routePointerEvent(POINTER_RELEASE, getLeft(), getTop());
    }

    // No directions are held so reset the repeat count
    if (heldDirections == 0x00) {
      // The next held direction therefore starts again at the slowest step.
      repeatCount = 0;
    }
  }

  protected void paintSelf(Graphics g) {
    // fill
    g.setColor(0xffffff);
    g.fillRect(1, 1, 4, 4);

    // outline
    g.setColor(0);
    g.drawLine(0, 0, 0, 5);
    g.drawLine(1, 0, 5, 0);
    g.drawLine(4, 1, 4, 2);
    g.drawLine(1, 4, 2, 4);
    g.drawLine(5, 3, 3, 5);

  }

  byte heldDirections;
  int repeatCount;
  protected void moveCursor(byte direction) {
    // Move faster the longer a direction is held
    int distance = (repeatCount > 2) ? ((repeatCount > 3) ? 3 : 2) : 1;

    // Current position and bounds
    int left = getLeft();
    int top = getTop();
    int maxRight = getRoot().getWidth();
    int maxBottom = getRoot().getHeight();

    // Move in each held direction, staying within the root
    if ((direction & DIR_LEFT) != 0) {
      // Position stays between 0 and the root size minus 1. At left 1 with distance 3, the cursor
      // stops at 0 rather than -2.
      if (left - distance >= 0) {
	left -= distance;
      } else {
	left = 0;
      }
    }
    if ((direction & DIR_RIGHT) != 0) {
      if (left + distance < maxRight) {
	left += distance;
      } else {
	left = maxRight - 1;
      }
    }
    if ((direction & DIR_UP) != 0) {
      if (top - distance >= 0) {
	top -= distance;
      } else {
	top = 0;
      }
    }
    if ((direction & DIR_DOWN) != 0) {
      if (top + distance < maxBottom) {
	top += distance;
      } else {
	top = maxBottom - 1;
      }
    }

    // Move the cursor
    setLeft(left);
    setTop(top);
  }

  protected byte directionFor(int keyCode, int gameAction) {
    // Only the game action decides the direction; keyCode is ignored.
    byte direction = 0x00;
    switch (gameAction) {
    case Canvas.UP:
      direction |= DIR_UP;
      break;
    case Canvas.DOWN:
      direction |= DIR_DOWN;
      break;
    case Canvas.LEFT:
      direction |= DIR_LEFT;
      break;
    case Canvas.RIGHT:
      direction |= DIR_RIGHT;
      break;
    }
    return direction;
  }
}
