/*
 * Forms a tree of rectangular UI nodes in which each child's left and top are offsets inside its
 * parent. Key events are broadcast to the whole tree. Pointer events are hit-tested from the
 * topmost child down and delivered to a single node in that node's own coordinates. Painting
 * follows the tree: each visible child is clipped to where its bounds meet the current clip, then
 * translated. Any change to position, size, visibility or children is passed upward through
 * repaintRegion, each level adding its offset, until a root turns it into a canvas repaint.
 */
package com.norlalor.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * <p>Title: Component</p>
 * <p>Description: A UI component</p>
 */
public class Component {
  // Event types
  public static final int POINTER_PRESS = 0;
  public static final int POINTER_RELEASE = 1;
  public static final int KEY_PRESS = 2;
  public static final int KEY_RELEASE = 3;

  // Properties
  private Component parent;
  /**
   * Replaced by a copy one element longer on each addChild. Array order is paint order, and
   * hit-testing walks it backwards.
   */
  private Component[] children = new Component[0];
  private int left;
  private int top;
  private int width;
  private int height;

  public Component() {
  }

  /**
   * Dispatch an event to subcomponents. Note that pointer events are routed.
   */
  public void dispatchEvent(int eventType, int keyCode, int gameAction) {
    // The node handles the key before its children, so the subtree sees it depth-first, parent
    // first. Pointer types fall to the default branch and throw.
    switch (eventType) {
    case KEY_PRESS:
      onKeyPress(keyCode, gameAction);
      break;
    case KEY_RELEASE:
      onKeyRelease(keyCode, gameAction);
      break;
    default:
      throw new IllegalStateException();
    }

    for (int i = 0; i < children.length; i++) {
      children[i].dispatchEvent(eventType, keyCode, gameAction);
    }
  }

  /**
   * Route pointer events to appropriate components, handling the local event
   * when the correct component is found. The last child in children is
   * considered to be on top and is thus checked first.
   */
  public void routePointerEvent(int eventType, int x, int y) {
    // Walk down the component hierarchy
    for (int i = children.length - 1; i >= 0; i--) {
      // Bounds are half-open and in this node's coordinates. A child at left 10 with width 20
      // covers x 10 to 29, and x 15 reaches it as 5.
      Component child = children[i];
      int childLeft = child.getLeft();
      int childTop = child.getTop();
      if (x >= childLeft && x < childLeft + child.getWidth()
	  && y >= childTop && y < childTop + child.getHeight()) {
	child.routePointerEvent(eventType, x - childLeft, y - childTop);
	return;
      }
    }

    // The event must have been on the local component, so handle it
    switch (eventType) {
    // Reached only when no child contains the point. Siblings lying under a hit child never see
    // the event.
    case POINTER_PRESS:
      onPointerPress(x, y);
      break;
    case POINTER_RELEASE:
      onPointerRelease(x, y);
      break;
    default:
      throw new IllegalStateException();
    }
  }

  /**
   * Event called on the Component that actually received the event. Default
   * does nothing.
   */
  public void onPointerPress(int x, int y) {
  }

  /**
   * @see onPointerPress()
   */
  public void onPointerRelease(int x, int y) {
  }

  /**
   * Event notifying of a key press. Default does nothing.
   */
  public void onKeyPress(int keyCode, int gameAction) {
  }

  /**
   * @see onKeyPress()
   */
  public void onKeyRelease(int keyCode, int gameAction) {
  }

  /**
   * Set the component parent.
   */
  public void setParent(Component parent) {
    this.parent = parent;
  }

  /**
   * Get the component parent.
   */
  public Component getParent() {
    return parent;
  }

  /**
   * Add a child to this component and make this component its parent.
   */
  public void addChild(Component child) {
    // This parent link is what lets the child's later invalidations and getRoot calls climb to the
    // root.
    child.setParent(this);
    int length = children.length;
    Component[] newChildren = new Component[length + 1];
    System.arraycopy(children, 0, newChildren, 0, length);
    newChildren[length] = child;
    children = newChildren;

    invalidate();
  }

  public Component[] getChildren() {
    // Returns the array itself. Because addChild swaps in a new array, a held reference misses
    // children added later.
    return children;
  }

  public void setLeft(int left) {
    if (this.left != left) {
      // Invalidating before and after the change repaints both the area being left and the one
      // being entered. The other setters follow the same pattern.
      invalidate();
      this.left = left;
      invalidate();
    }
  }

  public int getLeft() {
    return left;
  }

  public void setTop(int top) {
    if (this.top != top) {
      invalidate();
      this.top = top;
      invalidate();
    }
  }

  public int getTop() {
    return top;
  }

  public void setWidth(int width) {
    if (this.width != width) {
      invalidate();
      this.width = width;
      invalidate();
    }
  }

  public int getWidth() {
    return width;
  }

  public void setHeight(int height) {
    if (this.height != height) {
      invalidate();
      this.height = height;
      invalidate();
    }
  }

  public int getHeight() {
    return height;
  }

  // a component that is not visible will not be drawn, and neither will
  // its children
  public void setVisible(boolean visible) {
    if (this.visible != visible) {
      this.visible = visible;
      invalidate();
    }
  }
  public boolean isVisible() {
    return this.visible;
  }

  /**
   * <p> Paint the component. The painting is subject to these rules: <ul> <li>
   * The painting will have the current component located at 0,0 <li> The
   * painting will be properly clipped to only affect the current component <li>
   * The stroke style will start off solid <li> The color will start off
   * black </ul> </p>
   */
  public void paint(Graphics g) {
    // Set sane defaults
    g.setStrokeStyle(Graphics.SOLID);
    // Resetting these on every node keeps a colour or stroke left by a parent or an earlier
    // sibling out of this node's painting.
    g.setColor(0x000000);
    g.setFont(Font.getDefaultFont());

    paintSelf(g);
    paintChildren(g);
  }

  private boolean visible=true;

  /**
   * Causes an entire component to be repainted.
   */
  public void invalidate() {
    // Uses the current size, which is why the setters call this both before and after a change.
    repaintRegion(0, 0, getWidth(), getHeight());
  }

  public void repaintRegion(int x, int y, int width, int height) {
    Component parent = getParent();
    if (parent != null) {
      // Adds this node's offset at each level: a region at 2,3 in a child placed at 10,20 reaches
      // the parent as 12,23. With no parent, the request is dropped.
      parent.repaintRegion(getLeft() + x, getTop() + y, width, height);
    }
  }

  /**
   * Accessor for the root component.
   */
  public RootComponent getRoot() {
    // Recurses through parents until RootComponent returns itself, so the node must be attached
    // under a root.
    return parent.getRoot();
  }

  /**
   * Paint the actual component.
   */
  protected void paintSelf(Graphics g) {
  }

  /**
   * Paint the children of the component.
   */
  protected void paintChildren(Graphics g) {
    // Remember where we started
    int clipX = g.getClipX();
    // The saved clip is restored after each child, so every sibling starts from the parent's clip.
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    int numChildren = children.length;
    for (int i = 0; i < numChildren; i++) {
      Component child = children[i];

      // Skip invisible children, along with their own children
      if (!child.isVisible()) {
        continue;
      }

      int childLeft = child.getLeft();
      int childTop = child.getTop();
      int childRight = childLeft + child.getWidth();
      int childBottom = childTop + child.getHeight();

      // Calculate the clip offsets. Note that we're doing this before
      // translation, so childLeft / childTop will actually be 0, 0 for the
      // child.
      int left = clipX;
      // With a clip of 0,0,50,50 and a child at 40,40 sized 20 by 20, the intersection runs from
      // 40,40 to 50,50, so only a 10 by 10 corner is redrawn.
      int top = clipY;
      int right = left + clipWidth;
      int bottom = top + clipHeight;
      if (left < childLeft) {
        left = childLeft;
      }
      if (top < childTop) {
        top = childTop;
      }
      if (right > childRight) {
        right = childRight;
      }
      if (bottom > childBottom) {
        bottom = childBottom;
      }

      // Size of the intersection
      int width = right - left;
      int height = bottom - top;
      if (width <= 0 || height <= 0) {
        // Nothing displayable (the child must not have intersected the dirty
        // region)
        continue;
      }

      // Set the up clipping and draw
      g.setClip(left, top, width, height);

      // Setup transform stuff for the child into its own coordinate space
      g.translate(childLeft, childTop);

      // Render the child
      child.paint(g);

      // Undo the translation
      g.translate(-childLeft, -childTop);

      // Undo the clipping
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }
}
