/*
 * One test per job in the game, each driving the MIDlet in MicroEmulator through the host's own
 * pointer, key and command events.
 */
package com.norlalor.solytare;

import static com.norlalor.solytare.Emulator.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.norlalor.ui.Cursor;

/**
 * Each test calls start() first, which ends the running MIDlet, deletes its record store and
 * launches a new one, so no game carries over between tests. A test then sets piles through their
 * saved form, drives the board with the host's taps, keys and commands, and reads the piles, score
 * and shown screen back. Two tests call launch() instead of start() so that the saved record
 * survives into the new instance. The card spacing is shared across boards in the VM, so the test
 * that changes it restores it.
 */
public class JobsTest {

  @Test
  public void startShowsTheDealtBoard() throws Exception {
    SolitaireCanvas board = start();
    // 176 pixels hold seven of the widest slots
    assertEquals(15, pile(board, WASTE).getWidth());
    // Slot 0 holds the stock's top index, where -1 means nothing dealt yet, and slots 4 to 27 hold
    // its 24 card bytes.
    int[] stock = stock(board);
    assertEquals(-1, stock[0]);
    Set<Integer> cards = new HashSet<Integer>();
    for (int i = 4; i < 28; i++) {
      cards.add(stock[i]);
    }
    for (int f = 0; f < 4; f++) {
      assertEquals(0, foundation(board, f));
    }
    // Column c holds c face-down cards under one face-up card, so 24 stock cards plus 1 + 2 + ...
    // + 7 = 28 tableau cards give 52 distinct values only if each card is dealt once.
    for (int c = 0; c < 7; c++) {
      int[] column = column(board, c);
      assertEquals(c, column[0]);
      assertEquals(c + 1, column[1]);
      for (int i = 2; i < column.length; i++) {
        cards.add(column[i]);
      }
    }
    assertEquals(52, cards.size());
    // The default Vegas scoring opens each game at -52.
    assertEquals(-52, board.getScore());
    assertEquals(0, board.getHighScore());
    // Child 0 of the root is the score bar.
    assertTrue(board.getRoot().getChildren()[0].isVisible());
    Vector commands = commands();
    String labels = "";
    for (int i = 0; i < commands.size(); i++) {
      labels += ((Command) commands.elementAt(i)).getLabel() + " ";
    }
    // Each label is appended with a trailing space, hence the final space.
    assertEquals("Exit Deal Reset Options Display About ", labels);
    // a record too short to load gives a fresh board with the same commands and listener
    command("Exit");
    RecordStore store = RecordStore.openRecordStore("Solytare", false);
    store.setRecord(1, new byte[4], 0, 4);
    store.closeRecordStore();
    // launch() rather than start() keeps the overwritten record for the new instance to read.
    launch();
    assertEquals(commands, commands());
    // About still opening its alert shows the command listener is attached.
    command("About");
    assertTrue(display().getCurrent() instanceof Alert);
  }

  @Test
  public void recyclerDealsWithinTheVegasPassLimit() throws Exception {
    SolitaireCanvas board = start();
    // Under Draw 3 the first deal moves the top from -1 to 2, and seven more reach 2 + 7 * 3 = 23.
    tap(board, WASTE);
    assertEquals(2, stock(board)[0]);
    for (int i = 0; i < 7; i++) {
      tap(board, WASTE);
    }
    assertEquals(23, stock(board)[0]);
    // all dealt: the next tap starts the second pass
    tap(board, WASTE);
    assertEquals(-1, stock(board)[0]);
    // Slot 3 counts finished passes.
    assertEquals(1, stock(board)[3]);
    // Eight taps reach 23 again, one wraps to -1, and eight more reach 23: 8 + 1 + 8 = 17.
    for (int i = 0; i < 17; i++) {
      tap(board, WASTE);
    }
    int[] last = stock(board);
    assertEquals(23, last[0]);
    assertEquals(2, last[3]);
    // Draw 3 under Vegas allows three passes
    tap(board, WASTE);
    // With two passes done the third is spent, so the tap leaves all 28 slots unchanged.
    assertArrayEquals(last, stock(board));

    board.setDrawMode(SolitaireCanvas.DRAW_ONE);
    tap(board, WASTE);
    // After the switch the stock deals a single card, leaving the top at 0.
    assertEquals(0, stock(board)[0]);
  }

  @Test
  public void cardsMoveByPickingAndDropping() throws Exception {
    SolitaireCanvas board = start();
    // Ranks count from zero, so card(0, 6) is the black seven and card(1, 5) the red six.
    setColumn(board, 0, 1, new byte[] { card(2, 5), card(0, 6) });
    setColumn(board, 1, 0, new byte[] { card(1, 5) });
    setColumn(board, 2, 1, new byte[] { card(2, 1), card(3, 12) });
    // red six on black seven
    tap(board, TABLEAU + 1);
    tap(board, TABLEAU + 0);
    // The result reads face-down count, card count, then cards bottom to top.
    assertArrayEquals(new int[] { 1, 3, card(2, 5), card(0, 6), card(1, 5) }, column(board, 0));
    assertEquals(0, column(board, 1)[1]);
    // king to the empty column, then the face-down card left behind is turned up
    tap(board, TABLEAU + 2);
    tap(board, TABLEAU + 1);
    assertArrayEquals(new int[] { 0, 1, card(3, 12) }, column(board, 1));
    assertArrayEquals(new int[] { 1, 1, card(2, 1) }, column(board, 2));
    tap(board, TABLEAU + 2);
    // Tapping the column's lone face-down card turns it up, so the face-down count drops to 0.
    assertEquals(0, column(board, 2)[0]);
    // stock top card: black five on the red six
    byte[] cards = new byte[24];
    cards[0] = card(0, 4);
    // A top index of 0 makes slot 0 the card shown on the stock pile, which is what taps pick
    // from.
    setStock(board, 0, cards);
    tap(board, STOCK);
    tap(board, TABLEAU + 0);
    // Index 5 is the fourth card of the column.
    assertEquals(card(0, 4), column(board, 0)[5]);
    assertEquals(-1, stock(board)[0]);
    // foundation top card back to a column costs 5 points
    setFoundation(board, 0, 5, 3);
    setColumn(board, 3, 0, new byte[] { card(2, 5) });
    tap(board, FOUNDATION);
    tap(board, TABLEAU + 3);
    assertArrayEquals(new int[] { 0, 2, card(2, 5), card(3, 4) }, column(board, 3));
    assertEquals(4, foundation(board, 0));
    // Tableau moves left the score at -52, so the foundation return gives -52 - 5 = -57.
    assertEquals(-57, board.getScore());
    // red five on the black five is refused
    byte[] game = saved(board);
    tap(board, TABLEAU + 3);
    tap(board, TABLEAU + 0);
    assertArrayEquals(game, saved(board));
    // A refused drop also clears the picked cards.
    assertNull(board.getDragCards());
  }

  @Test
  public void foundationsBuildUpBySuit() throws Exception {
    SolitaireCanvas board = start();
    setColumn(board, 0, 0, new byte[] { card(1, 0) });
    setColumn(board, 1, 0, new byte[] { card(1, 1) });
    tap(board, TABLEAU + 0);
    tap(board, FOUNDATION + 2);
    assertEquals(1, foundation(board, 2));
    // An ace to a foundation adds 5: -52 + 5 = -47.
    assertEquals(-47, board.getScore());
    // the two dropped back on its own column goes to the foundation that takes it
    tap(board, TABLEAU + 1);
    tap(board, TABLEAU + 1);
    assertEquals(2, foundation(board, 2));
    assertEquals(0, column(board, 1)[1]);
    // A second foundation card adds another 5: -47 + 5 = -42.
    assertEquals(-42, board.getScore());
  }

  @Test
  public void completingTheFoundationsWins() throws Exception {
    SolitaireCanvas board = start();
    // Three full foundations and a fourth at 12 cards leave only its king to play.
    for (int f = 0; f < 3; f++) {
      setFoundation(board, f, 13, f);
    }
    setFoundation(board, 3, 12, 3);
    setColumn(board, 0, 0, new byte[] { card(3, 12) });
    board.setScore(100);
    tap(board, TABLEAU + 0);
    tap(board, FOUNDATION + 3);
    // The winning move adds 5 to the score of 100, and that total becomes the high score.
    assertEquals(105, board.getHighScore());
    assertEquals(105 - 52, board.getScore());
    // The win starts a fresh deal that charges 52 again and leaves the foundations empty and
    // column 6 with 7 cards.
    assertEquals(0, foundation(board, 3));
    assertEquals(7, column(board, 6)[1]);
    Alert alert = (Alert) display().getCurrent();
    assertEquals("Play again!", alert.getTicker().getString());
  }

  @Test
  public void dealKeepsTheRunningScore() throws Exception {
    SolitaireCanvas board = start();
    tap(board, WASTE);
    board.setScore(10);
    command("Deal");
    // Deal charges 52 against the running score: 10 - 52 = -42.
    assertEquals(-42, board.getScore());
    assertEquals(10, board.getHighScore());
    assertEquals(-1, stock(board)[0]);
  }

  @Test
  public void resetStartsTheScoreAgain() throws Exception {
    SolitaireCanvas board = start();
    tap(board, WASTE);
    board.setScore(10);
    command("Reset");
    // Reset drops the running score and opens at -52 again.
    assertEquals(-52, board.getScore());
    assertEquals(-1, stock(board)[0]);
  }

  @Test
  public void optionsApplyOnOkOnly() throws Exception {
    SolitaireCanvas board = start();
    tap(board, WASTE);
    command("Options");
    Form form = (Form) display().getCurrent();
    // The form items are scoring, draw and input, in that order.
    ChoiceGroup scoring = (ChoiceGroup) form.get(0);
    ChoiceGroup draw = (ChoiceGroup) form.get(1);
    ChoiceGroup input = (ChoiceGroup) form.get(2);
    assertEquals("Vegas", scoring.getString(scoring.getSelectedIndex()));
    assertEquals("Draw 3", draw.getString(draw.getSelectedIndex()));
    assertEquals("Pointer", input.getString(input.getSelectedIndex()));
    scoring.setSelectedIndex(0, true);
    draw.setSelectedIndex(1, true);
    input.setSelectedIndex(0, true);
    command("Ok");
    // Ok returns to the same board object.
    assertSame(board, board());
    assertFalse(board.getRoot().getChildren()[0].isVisible());
    int[] stock = stock(board);
    // The earlier tap had moved the top to 2, so -1 here means the stock was dealt again; draw one
    // shows as deal count 1 and pass limit -1.
    assertEquals(-1, stock[0]);
    assertEquals(1, stock[1]);
    assertEquals(-1, stock[2]);
    assertEquals(SolitaireCanvas.INPUT_KEY, board.getInputMode());
    // Key input gives the board a cursor.
    assertNotNull(board.getCursor());

    command("Options");
    ((ChoiceGroup) ((Form) display().getCurrent()).get(0)).setSelectedIndex(1, true);
    command("Cancel");
    // Cancel discards the scoring change, so the variant stays 0.
    assertEquals(0, board.getVariant());
  }

  @Test
  public void displayGaugesReLayTheBoard() throws Exception {
    SolitaireCanvas board = start();
    command("Display");
    Form form = (Form) display().getCurrent();
    Gauge visible = (Gauge) form.get(0);
    Gauge hidden = (Gauge) form.get(1);
    Gauge height = (Gauge) form.get(2);
    // The gauges open at 4, 3 and 8.
    assertEquals(4, visible.getValue());
    assertEquals(3, hidden.getValue());
    assertEquals(8, height.getValue());
    visible.setValue(6);
    hidden.setValue(1);
    height.setValue(4);
    command("Ok");
    try {
      // Gauge values 6, 1 and 4 become face-up offset 7, face-down offset 1, stock height 15 and
      // tableau top 16.
      assertEquals(7, board.getFaceUpOffset());
      assertEquals(1, board.getFaceDownOffset());
      assertEquals(15, pile(board, STOCK).getHeight());
      assertEquals(16, pile(board, TABLEAU).getTop());

      command("Display");
      ((Gauge) ((Form) display().getCurrent()).get(0)).setValue(0);
      command("Cancel");
      // Cancel keeps the offset set by the previous Ok.
      assertEquals(7, board.getFaceUpOffset());
    } finally {
      // the card renderer is shared by every board in this VM
      board.setSpacing(9);
    }
  }

  @Test
  public void aboutShowsTheAboutText() throws Exception {
    start();
    command("About");
    Alert alert = (Alert) display().getCurrent();
    assertEquals("About Solytare", alert.getTitle());
    assertTrue(alert.getString().startsWith("Solytare v1.0"));
  }

  @Test
  public void exitSavesTheGameForTheNextStart() throws Exception {
    SolitaireCanvas board = start();
    tap(board, WASTE);
    board.setScore(33);
    board.setFaceUpOffset(6);
    // Seventeen cards cycle through the four suits and thirteen ranks.
    byte[] run = new byte[17];
    for (int i = 0; i < run.length; i++) {
      run[i] = card(i % 4, i % 13);
    }
    // Six face-down cards under the 17-card run give column 6 23 cards.
    setColumn(board, 6, 6, run);
    byte[] game = saved(board);
    command("Exit");

    SolitaireCanvas restored = launch();
    // A new board instance whose saved bytes match shows the whole game came back through the
    // record store.
    assertNotSame(board, restored);
    assertArrayEquals(game, saved(restored));
  }

  @Test
  public void keysMoveTheFocusAndFirePicksAndDrops() throws Exception {
    SolitaireCanvas board = start();
    chooseInput(0);
    Cursor cursor = board.getCursor();
    Pile waste = pile(board, WASTE);
    // The cursor rests 11 pixels right of a focused pile's left edge.
    assertEquals(waste.getLeft() + 11, cursor.getLeft());
    // LEFT wraps within the top row
    key(board, Canvas.LEFT);
    assertEquals(pile(board, FOUNDATION + 3).getLeft() + 11, cursor.getLeft());
    // From the last foundation, RIGHT wraps to the waste and the second RIGHT reaches the stock.
    key(board, Canvas.RIGHT);
    key(board, Canvas.RIGHT);
    // DOWN from the stock reaches the second column's face-up card, and FIRE picks it
    key(board, Canvas.DOWN);
    Pile column = pile(board, TABLEAU + 1);
    assertEquals(column.getLeft() + 11, cursor.getLeft());
    // Column 1 holds one face-down card, so its face-up card is 3 pixels below the column's top.
    assertEquals(column.getTop() + 3, cursor.getTop());
    key(board, Canvas.FIRE);
    // Index 3 is that column's second card, the face-up one.
    assertArrayEquals(new byte[] { (byte) column(board, 1)[3] }, board.getDragCards());
    key(board, Canvas.UP);
    key(board, Canvas.LEFT);
    assertEquals(waste.getLeft() + 11, cursor.getLeft());
    // the recycler refuses the card, then deals
    key(board, Canvas.FIRE);
    assertNull(board.getDragCards());
    key(board, Canvas.FIRE);
    assertEquals(2, stock(board)[0]);
  }

  @Test
  public void aHeldKeyMovesTheMouseCursorFaster() throws Exception {
    SolitaireCanvas board = start();
    chooseInput(1);
    Cursor cursor = board.getCursor();
    int left = cursor.getLeft();
    int right = board.getKeyCode(Canvas.RIGHT);
    display().keyPressed(right);
    Thread.sleep(1000);
    display().keyReleased(right);
    settle();
    // six ticks or more at 1, 1, 2, 3, 3, 3 pixels
    assertTrue(cursor.getLeft() - left > 10);
    Pile waste = pile(board, WASTE);
    // With the cursor inside the waste, FIRE acts as a tap there and deals three.
    cursor.setLeft(waste.getLeft() + 2);
    cursor.setTop(waste.getTop() + 2);
    key(board, Canvas.FIRE);
    assertEquals(2, stock(board)[0]);
  }

  @Test
  public void pointerPressesPickAndDropDirectly() throws Exception {
    SolitaireCanvas board = start();
    chooseInput(0);
    // Going from Key to Pointer input removes the cursor the Key mode made.
    chooseInput(2);
    assertNull(board.getCursor());
    setColumn(board, 0, 0, new byte[] { card(0, 6) });
    setColumn(board, 1, 0, new byte[] { card(1, 5) });
    tap(board, TABLEAU + 1);
    assertArrayEquals(new byte[] { card(1, 5) }, board.getDragCards());
    // a press off the piles lets the card go
    press(1, 100);
    assertNull(board.getDragCards());
    tap(board, TABLEAU + 1);
    tap(board, TABLEAU + 0);
    // The red six now sits on the black seven, giving column 0 two cards.
    assertEquals(2, column(board, 0)[1]);
  }
}
