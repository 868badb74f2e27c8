/*
 * Timer task that hands each tick to the display thread through callSerially, so movement runs in
 * turn with painting and key events.
 */
package com.norlalor.ui;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

class CursorTask extends TimerTask {
  final Cursor cursor;
  CursorTask(Cursor cursor) {
    this.cursor = cursor;
  }
  public void run() {
    Display display = Display.getDisplay(cursor.getRoot().getCanvas().getMidlet());
    display.callSerially(new CursorRepeatTask(this));
  }
}
