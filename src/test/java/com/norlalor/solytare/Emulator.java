/*
 * Test helper: starts Solytare once in MicroEmulator's headless host, restarts it per test, sends
 * key, pointer and command events the way the host does, waits for the host's event queue, and
 * reads or sets piles through their own saved form.
 */
package com.norlalor.solytare;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

final class Emulator {
  static final int WASTE = 0, STOCK = 1, FOUNDATION = 2, TABLEAU = 6;

  private static MIDlet midlet;

  /** Starts a new instance of the MIDlet in the host, the first time by starting the host. */
  static synchronized SolitaireCanvas launch() throws Exception {
    if (midlet == null) {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", Solytare.class.getName() });
    } else {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    midlet = MIDletBridge.getCurrentMIDlet();
    settle();
    // a restored game shows the loading alert before the board; the headless host runs no alert
    // timer, so it is dismissed as a user would
    Displayable current = display().getCurrent();
    if (current instanceof Alert) {
      display().commandAction(Alert.DISMISS_COMMAND, current);
    }
    return board();
  }

  static MIDletAccess access() {
    return MIDletBridge.getMIDletAccess(midlet);
  }

  static DisplayAccess display() {
    return access().getDisplayAccess();
  }

  /** Starts the MIDlet afresh with no saved game and returns its board. */
  static SolitaireCanvas start() throws Exception {
    if (midlet != null) {
      if (MIDletBridge.getCurrentMIDlet() == midlet) {
        // the host would save the running game when it starts the next one
        access().destroyApp(true);
      }
      RecordStore.deleteRecordStore("Solytare");
    }
    return launch();
  }

  /** Waits until the host has handled every event queued so far, then returns the board shown. */
  static SolitaireCanvas board() throws Exception {
    settle();
    return (SolitaireCanvas) display().getCurrent();
  }

  static void settle() throws InterruptedException {
    // a screen change posts its hide and show notices from within an event, so wait a few rounds
    for (int round = 0; round < 3; round++) {
      final CountDownLatch done = new CountDownLatch(1);
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
        public void run() {
          done.countDown();
        }
      });
      done.await(5, TimeUnit.SECONDS);
    }
  }

  /** Presses and releases the pointer at a board point, as a screen tap does. */
  static void press(int x, int y) throws Exception {
    display().pointerPressed(x, y);
    display().pointerReleased(x, y);
    settle();
  }

  /** Taps a pile's top card (or its empty slot). */
  static void tap(SolitaireCanvas board, int pile) throws Exception {
    Pile p = pile(board, pile);
    press(p.getLeft() + p.getWidth() - 4, p.getTop() + p.getHeight() - 2);
  }

  static void key(SolitaireCanvas board, int gameAction) throws Exception {
    int code = board.getKeyCode(gameAction);
    display().keyPressed(code);
    display().keyReleased(code);
    settle();
  }

  static Pile pile(SolitaireCanvas board, int index) {
    // the score bar is the root's first child, then the piles in the board's own order
    return (Pile) board.getRoot().getChildren()[index + 1];
  }

  static Vector commands() throws Exception {
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    return (Vector) getCommands.invoke(display().getCurrent());
  }

  /** Chooses a command of the screen shown, as the soft keys do. */
  static void command(String label) throws Exception {
    Vector commands = commands();
    for (int i = 0; i < commands.size(); i++) {
      Command c = (Command) commands.elementAt(i);
      if (c.getLabel().equals(label)) {
        display().commandAction(c, display().getCurrent());
        settle();
        return;
      }
    }
    throw new AssertionError("no command " + label);
  }

  /** Picks an input type (Key, Mouse, Pointer) in the Options form. */
  static void chooseInput(int index) throws Exception {
    command("Options");
    ((ChoiceGroup) ((Form) display().getCurrent()).get(2)).setSelectedIndex(index, true);
    command("Ok");
  }

  static byte card(int suit, int rank) {
    return CardRenderer.encodeCard(suit, rank);
  }

  static byte[] saved(Persistable part) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    part.saveState(new DataOutputStream(out), 0);
    return out.toByteArray();
  }

  static DataInputStream in(Persistable part) throws Exception {
    return new DataInputStream(new ByteArrayInputStream(saved(part)));
  }

  /** Sets a pile through its own saved form: its ints, then its card bytes. */
  static void load(Pile pile, int[] ints, byte[] cards) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(out);
    for (int i = 0; i < ints.length; i++) {
      data.writeInt(ints[i]);
    }
    data.write(cards);
    pile.loadState(new DataInputStream(new ByteArrayInputStream(out.toByteArray())), 0);
  }

  /** Face-down count, card count, then the cards of a tableau column. */
  static int[] column(SolitaireCanvas board, int i) throws Exception {
    DataInputStream in = in(pile(board, TABLEAU + i));
    int faceDown = in.readInt();
    int[] result = new int[in.readInt() + 2];
    result[0] = faceDown;
    result[1] = result.length - 2;
    for (int c = 2; c < result.length; c++) {
      result[c] = in.readByte();
    }
    return result;
  }

  static void setColumn(SolitaireCanvas board, int i, int faceDown, byte[] cards) throws Exception {
    byte[] slots = new byte[19];
    System.arraycopy(cards, 0, slots, 0, cards.length);
    load(pile(board, TABLEAU + i), new int[] { faceDown, cards.length }, slots);
  }

  /** Card count of a foundation. */
  static int foundation(SolitaireCanvas board, int i) throws Exception {
    return in(pile(board, FOUNDATION + i)).readInt();
  }

  static void setFoundation(SolitaireCanvas board, int i, int count, int suit) throws Exception {
    load(pile(board, FOUNDATION + i), new int[] { count, suit }, new byte[0]);
  }

  /** The stock's top index, deal count, pass limit and passes, then its 24 card slots. */
  static int[] stock(SolitaireCanvas board) throws Exception {
    DataInputStream in = in(pile(board, STOCK));
    int[] result = new int[28];
    for (int i = 0; i < 28; i++) {
      result[i] = i < 4 ? in.readInt() : in.readByte();
    }
    return result;
  }

  /** Sets the stock's top index and cards, keeping its deal count, pass limit and passes. */
  static void setStock(SolitaireCanvas board, int top, byte[] cards) throws Exception {
    int[] stock = stock(board);
    load(pile(board, STOCK), new int[] { top, stock[1], stock[2], stock[3] }, cards);
  }
}
