/*
 * Ends the component tree: it reports itself as the root, takes the canvas size when attached, and
 * turns dirty regions into canvas repaints.
 */
package com.norlalor.ui;

/**
 * <p>Title: RootComponent</p>
 * <p>Description: The root component of the hierarchy</p>
 */
public class RootComponent extends Component {
  private GameCanvas canvas;

  public RootComponent() {
    // Do nothing
  }

  // Attach to the canvas and take on its size.
  public void attach(GameCanvas canvas) {
    this.canvas = canvas;
    setWidth(canvas.getWidth());
    setHeight(canvas.getHeight());
  }

  public RootComponent getRoot() {
    return this;
  }

  public GameCanvas getCanvas() {
    return canvas;
  }

  public void repaintRegion(int x, int y, int width, int height) {
    // Limit the dirty region to only the height of the root
    if (y + height > getHeight()) {
      // Only the bottom edge is trimmed. For example, y 100 and height 30 on a root 120 tall
      // become height 20.
      height = getHeight() - y;
    }

    canvas.repaint(x, y, width, height);
  }
}
