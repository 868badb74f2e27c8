/*
 * Runs on the display thread once per tick, counting repeats and moving the cursor only while some
 * direction is held.
 */
package com.norlalor.ui;

class CursorRepeatTask implements Runnable {
  private final CursorTask task;

  CursorRepeatTask(CursorTask task) {
    this.task = task;
  }

  public void run() {
    if (task.cursor.heldDirections != 0x00) {
      task.cursor.repeatCount++;
      task.cursor.moveCursor(task.cursor.heldDirections);
    }
  }
}
