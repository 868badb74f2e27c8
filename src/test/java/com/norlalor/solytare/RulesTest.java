/*
 * The rules the jobs rest on: refused drops, the stock's removed slots, the key focus along a
 * column's face-up run and the cursor timer following the board on and off the screen.
 */
package com.norlalor.solytare;

import static com.norlalor.solytare.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.norlalor.ui.Cursor;

public class RulesTest {

  /** Picks a pile's top card, drops it on another and checks that no pile or score changed. */
  private static void refused(SolitaireCanvas board, int from, int to) throws Exception {
    byte[] game = saved(board);
    tap(board, from);
    assertNotNull(board.getDragCards());
    tap(board, to);
    assertNull(board.getDragCards());
    assertArrayEquals(game, saved(board));
  }

  @Test
  public void tableauTakesOnlyTheNextLowerRankOfTheOtherColourOnAFaceUpCard() throws Exception {
    SolitaireCanvas board = start();
    setColumn(board, 0, 0, new byte[] { card(0, 6) });
    setColumn(board, 1, 0, new byte[] { card(1, 3) });
    setColumn(board, 2, 0, new byte[0]);
    setColumn(board, 3, 1, new byte[] { card(0, 6) });
    setColumn(board, 4, 0, new byte[] { card(1, 5) });
    refused(board, TABLEAU + 1, TABLEAU + 0);
    refused(board, TABLEAU + 4, TABLEAU + 2);
    refused(board, TABLEAU + 4, TABLEAU + 3);
  }

  @Test
  public void foundationsTakeOneCardAtATimeFromTheAceOfTheirSuit() throws Exception {
    SolitaireCanvas board = start();
    setColumn(board, 0, 0, new byte[] { card(1, 1) });
    setColumn(board, 1, 0, new byte[] { card(1, 0), card(2, 1) });
    setColumn(board, 2, 0, new byte[] { card(2, 3), card(0, 2) });
    setFoundation(board, 1, 1, 1);
    refused(board, TABLEAU + 0, FOUNDATION + 0);
    refused(board, TABLEAU + 1, FOUNDATION + 1);
    // a two-card run is refused even where its first card fits
    setFoundation(board, 2, 3, 2);
    byte[] game = saved(board);
    press(pile(board, TABLEAU + 2).getLeft() + 2, pile(board, TABLEAU + 2).getTop() + 1);
    assertEquals(2, board.getDragCards().length);
    tap(board, FOUNDATION + 2);
    assertArrayEquals(game, saved(board));
  }

  @Test
  public void theStockSkipsCardsThatHaveLeftIt() throws Exception {
    SolitaireCanvas board = start();
    byte[] cards = new byte[24];
    for (int i = 0; i < cards.length; i++) {
      cards[i] = card(3, 12);
    }
    cards[1] = card(1, 1);
    cards[2] = card(1, 0);
    setStock(board, -1, cards);
    tap(board, WASTE);
    tap(board, STOCK);
    tap(board, FOUNDATION);
    tap(board, STOCK);
    tap(board, FOUNDATION);
    assertEquals(2, foundation(board, 0));
    assertEquals(0, stock(board)[0]);
    tap(board, WASTE);
    assertEquals(5, stock(board)[0]);
    for (int i = 0; i < 7; i++) {
      tap(board, WASTE);
    }
    // the second pass deals slot 0, then 3 and 4
    tap(board, WASTE);
    assertEquals(4, stock(board)[0]);
  }

  @Test
  public void upAndDownStepAlongAFaceUpRunBeforeLeavingTheColumn() throws Exception {
    SolitaireCanvas board = start();
    chooseInput(0);
    setColumn(board, 1, 1, new byte[] { card(3, 9), card(0, 6), card(1, 5), card(0, 4) });
    Cursor cursor = board.getCursor();
    Pile column = pile(board, TABLEAU + 1);
    int run = column.getTop() + board.getFaceDownOffset();
    key(board, Canvas.RIGHT);
    key(board, Canvas.DOWN);
    assertEquals(run, cursor.getTop());
    key(board, Canvas.DOWN);
    assertEquals(run + board.getFaceUpOffset(), cursor.getTop());
    key(board, Canvas.FIRE);
    assertArrayEquals(new byte[] { card(1, 5), card(0, 4) }, board.getDragCards());
    key(board, Canvas.UP);
    key(board, Canvas.UP);
    assertEquals(pile(board, STOCK).getTop(), cursor.getTop());
  }

  /** Waits up to a second for the live timer threads to number as expected, then counts them. */
  private static int timers(int expected) throws Exception {
    int count = 0;
    for (int tries = 0; tries < 20 && count != expected; tries++) {
      Thread.sleep(50);
      count = 0;
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (thread.getClass().getName().equals("java.util.TimerThread")) {
          count++;
        }
      }
    }
    return count;
  }

  @Test
  public void theCursorTimerRunsOnceWhileTheBoardIsShown() throws Exception {
    final Vector<Throwable> thrown = new Vector<Throwable>();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread thread, Throwable e) {
        thrown.add(e);
      }
    });
    try {
      start();
      chooseInput(1);
      command("Exit");
      // the board is shown with no cursor, the saved Mouse state makes one, the loading alert hides it
      launch();
      command("Options");
      int hidden = timers(-1);
      command("Cancel");
      assertEquals(hidden + 1, timers(hidden + 1));
      // Deal and Reset show the board again while it stays current
      command("Deal");
      command("Reset");
      assertEquals(hidden + 1, timers(hidden + 1));
      command("Options");
      assertEquals(hidden, timers(hidden));
      // a cursor switched off and on while the board is shown takes its timer with it
      command("Cancel");
      SolitaireCanvas board = board();
      board.setCursorEnabled(false);
      assertEquals(hidden, timers(hidden));
      board.setCursorEnabled(true);
      assertEquals(hidden + 1, timers(hidden + 1));
      assertEquals(0, thrown.size());
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(null);
    }
  }
}
