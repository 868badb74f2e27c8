/*
 * Runs the game as a MIDlet. startApp builds the board canvas, restores any saved game and then
 * attaches the menu commands, and commandAction handles everything afterwards. Menu commands open
 * Options and Display forms whose controls stay in fields until Ok copies their values into the
 * board or Cancel discards them. The game is stored in record 1 as a version int followed by the
 * board's own bytes. It is written on Exit and in destroyApp, read once at start, and errors
 * either way are swallowed.
 */
package com.norlalor.solytare;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * <p>Title: Solytare</p>
 * <p>Description: Solitaire for the J2ME</p>
 */
public final class Solytare extends MIDlet implements CommandListener {

  private static final String RECORD_STORE_NAME = "Solytare";

  /**
   * These values are indices into the matching names arrays below.
   */
  private final static int DRAW_3 = 0;
  private final static int MAX_CARD_HEIGHT = 9;
  private final static int SCORING_NONE = 0;
  private final static int MAX_HIDDEN_SPACING = 4;
  private final static int DRAW_1 = 1;
  private final static int SCORING_VEGAS = 1;
  private final static int MAX_CARD_SPACING = 10;

  // Global commands
  private final static Command CMD_EXIT = new Command("Exit", Command.EXIT, 1);
  private final static Command CMD_OPTIONS = new Command("Options", Command.SCREEN, 2);
  private final static Command CMD_DISPLAY = new Command("Display", Command.SCREEN, 2);
  private final static Command CMD_DEAL = new Command("Deal", Command.SCREEN, 2);
  private final static Command CMD_RESET = new Command("Reset", Command.SCREEN, 2);
  private final static Command CMD_ABOUT = new Command("About", Command.HELP, 3);

  // Option commands
  private final static Command CMD_OK = new Command("Ok", Command.OK, 1);
  private final static Command CMD_CANCEL = new Command("Cancel", Command.CANCEL, 1);

  // Display commands
  private final static Command CMD_DISPLAY_OK = new Command("Ok", Command.OK, 1);
  private final static Command CMD_DISPLAY_CANCEL = new Command("Cancel", Command.CANCEL, 1);

  // Resources
  private final static String SCORING_NAMES[] = new String[2];
  private final static String DRAW_NAMES[] = new String[2];
  private final static String INPUT_NAMES[] = new String[3];
  private final static String INPUT_NAMES_NO_POINTER[] = new String[2];
  private final static String ABOUT_TEXT =
      "Solytare v1.0\nCopyright 2002 by Alex Sample"
      + "\n\nMore information at http://games.example/solytare";
  static {
    // Each label is stored at the index the board reports for that setting, so setSelectedIndex
    // can use board values directly.
    SCORING_NAMES[SCORING_NONE] = "None";
    SCORING_NAMES[SCORING_VEGAS] = "Vegas";
    DRAW_NAMES[DRAW_3] = "Draw 3";
    DRAW_NAMES[DRAW_1] = "Draw 1";
    INPUT_NAMES[SolitaireCanvas.INPUT_KEY] = "Key";
    INPUT_NAMES[SolitaireCanvas.INPUT_MOUSE] = "Mouse";
    INPUT_NAMES[SolitaireCanvas.INPUT_POINTER] = "Pointer";
    // The list for devices without pointer events repeats the first two labels and leaves out the
    // third.
    INPUT_NAMES_NO_POINTER[0] = INPUT_NAMES[0];
    INPUT_NAMES_NO_POINTER[1] = INPUT_NAMES[1];
  }

  // UI Components
  private SolitaireCanvas board;
  private Gauge visibleSpacingGauge;
  private Gauge hiddenSpacingGauge;
  private Gauge cardHeightGauge;
  private ChoiceGroup drawChoice;
  private ChoiceGroup inputChoice;
  private ChoiceGroup scoringChoice;



  public void commandAction(Command c, Displayable d) {
    Display display = Display.getDisplay(this);
    if (c == CMD_EXIT) {
      // Saves here because notifyDestroyed ends the MIDlet without destroyApp being called.
      saveGame(board, 0);

      // Destroy the midlet
      notifyDestroyed();
    } else if (c == CMD_ABOUT) {
      // Display the about screen
      Alert alert = new Alert("About Solytare");
      alert.setTimeout(Alert.FOREVER);
      alert.setString(ABOUT_TEXT);
      display.setCurrent(alert);
    } else if (c == CMD_DEAL) {
      display.setCurrent(board);
      board.dealDeck(false);
    } else if (c == CMD_RESET) {
      display.setCurrent(board);
      board.restartDeal();
    } else if (c == CMD_OPTIONS) {
      Form form = new Form("Options");
      scoringChoice = new ChoiceGroup("Scoring", ChoiceGroup.EXCLUSIVE,
                                      SCORING_NAMES, null);
      // Each choice opens on the board's current value. The form is rebuilt on every visit, so the
      // fields refer to the newest controls.
      scoringChoice.setSelectedIndex(board.getVariant(), true);
      form.append(scoringChoice);
      drawChoice = new ChoiceGroup("Cards to draw", ChoiceGroup.EXCLUSIVE,
                                   DRAW_NAMES, null);
      drawChoice.setSelectedIndex(board.getDrawModeIndex(), true);
      form.append(drawChoice);
      inputChoice = new ChoiceGroup("Input type", ChoiceGroup.EXCLUSIVE,
          board.hasPointerEvents() ? INPUT_NAMES : INPUT_NAMES_NO_POINTER, null);
      inputChoice.setSelectedIndex(board.getInputMode(), true);
      form.append(inputChoice);
      form.addCommand(CMD_OK);
      form.addCommand(CMD_CANCEL);
      form.setCommandListener(this);
      display.setCurrent(form);
    } else if (c == CMD_DISPLAY) {
      Form form = new Form("Display");
      // Gauges start at 0, so values are shifted. Visible spacing 1 to 9 shows as 0 to 8, hidden
      // spacing 0 to 4 is unchanged, and card height 1 to 10 shows as 0 to 9.
      visibleSpacingGauge = new Gauge("Visible Card Spacing", true,
          8,
          board.getFaceUpOffset() - 1);
      form.append(visibleSpacingGauge);
      hiddenSpacingGauge = new Gauge("Hidden Card Spacing", true,
          MAX_HIDDEN_SPACING,
          board.getFaceDownOffset() - 0);
      form.append(hiddenSpacingGauge);
      cardHeightGauge = new Gauge("Card Height", true,
          MAX_CARD_HEIGHT,
          board.getSpacing() - 1);
      form.append(cardHeightGauge);
      form.addCommand(CMD_DISPLAY_OK);
      form.addCommand(CMD_DISPLAY_CANCEL);
      form.setCommandListener(this);
      display.setCurrent(form);
    } else if (c == CMD_OK || c == CMD_CANCEL) {
      // Only apply settings if a user presses Ok, discard otherwise
      if (c == CMD_OK) {
        // Set settings, but only if different.
        int newValue = scoringChoice.getSelectedIndex();
        if (newValue != board.getVariant()) {
          board.setVariant(newValue);
        }

        newValue = drawChoice.getSelectedIndex();
        if (newValue != board.getDrawModeIndex()) {
          board.setDrawMode(newValue);
        }

        board.setInputMode(inputChoice.getSelectedIndex());
      }

      // Clear member references
      drawChoice = null;
      inputChoice = null;

      display.setCurrent(board);
    } else if (c == CMD_DISPLAY_OK || c == CMD_DISPLAY_CANCEL) {
      // Only apply settings if a user presses Ok, discard otherwise
      if (c == CMD_DISPLAY_OK) {
        // Adds back the shift applied when the gauges were filled; for example, a visible-spacing
        // gauge at 3 gives a face-up offset of 4.
        board.setFaceUpOffset(visibleSpacingGauge.getValue() + 1);
        board.setFaceDownOffset(hiddenSpacingGauge.getValue() + 0);
        board.setSpacing(cardHeightGauge.getValue() + 1);
      }

      // Clear member references
      visibleSpacingGauge = null;
      hiddenSpacingGauge = null;
      cardHeightGauge = null;

      display.setCurrent(board);
    }
  }


  // Display an alert notifying the user they have won
  public void showWinAlert() {
    Image icon = null;
    try {
      // If the image is missing or unreadable, icon stays null and the alert is still shown
      // without it.
      icon = Image.createImage("/images/win.png");
    } catch (IOException ioe) {
      // Ignore
    }
    // Has no title or text; the image and ticker carry the message, and FOREVER keeps the alert up
    // until it is dismissed.
    Alert alert = new Alert(null, null, icon, AlertType.INFO);
    alert.setTimeout(Alert.FOREVER);
    alert.setTicker(new Ticker("Play again!"));
    Display.getDisplay(this).setCurrent(alert);
  }

  public void startApp() {
    // Create the board
    board = new SolitaireCanvas(this);

    // Bring up the board
    Display.getDisplay(this).setCurrent(board);

    // Restore the last game, if any
    loadGame(board);

    // Set up commands on the board loadGame leaves, which is a fresh one if loading failed
    board.setCommandListener(this);
    // Every command, including those on the forms opened later, comes back to commandAction.
    board.addCommand(CMD_EXIT);
    board.addCommand(CMD_DEAL);
    board.addCommand(CMD_RESET);
    board.addCommand(CMD_OPTIONS);
    board.addCommand(CMD_DISPLAY);
    board.addCommand(CMD_ABOUT);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean b) {
    saveGame(board, 0);
  }

  private void saveGame(SolitaireCanvas board, int versionId) {
    RecordStore records = null;
    try {
      // true creates the store if needed, so a first save works without any earlier load.
      records = RecordStore.openRecordStore(RECORD_STORE_NAME, true);

      // Setup the preferences record for the first time
      if (records.getNextRecordID() <= 1) {
        // On a new store this creates record 1, so setRecord below has an existing ID to
        // overwrite.
        records.addRecord(null, 0, 0);
      }

      // Construct the data buffer
      int dataLength = board.stateSize(versionId);
      // The four extra bytes hold the version int written ahead of the board data.
      SaveBuffer buffer = new SaveBuffer(dataLength + 4);
      DataOutputStream dataStream = new DataOutputStream(buffer);
      dataStream.writeInt(versionId);
      board.saveState(dataStream, versionId);

      // Write the game status record
      records.setRecord(1, buffer.getBytes(), 0, dataLength + 4);
    } catch (Exception e) {
      // Ignore
    } finally {
      if (records != null) {
        try {
          records.closeRecordStore();
        } catch (Exception e) {
          // Ignore
        }
      }
    }
  }

  /**
   * No exceptions are thrown, rather if loading fails, no state is restored.
   * This guarantees a user can get a new game.
   */
  private void loadGame(SolitaireCanvas board) {
    RecordStore records = null;
    try {
      records = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
      // A next ID above 1 means record 1 exists. On a new store the fresh board is kept as it is.
      if (records.getNextRecordID() > 1) {
        byte[] data = records.getRecord(1);

        // If there is no data, don't try to restore
        if (data != null) {
          Alert alert = new Alert(null, "Loading saved data...",
              null, AlertType.INFO);
          alert.setTimeout(1000);
          Display.getDisplay(this).setCurrent(alert);

          DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
          // The version is passed on so loadState can read the layout written under that value.
          int versionId = dataStream.readInt();
          board.loadState(dataStream, versionId);
        }
      }
    } catch (Exception e) {
      // If we have any problems, just create a new board
      this.board = new SolitaireCanvas(this);
      // Any failure, such as a short record, replaces the partly loaded board with a fresh one and
      // shows it; startApp then gives it the commands.
      Display.getDisplay(this).setCurrent(this.board);
    } finally {
      if (records != null) {
        try {
          records.closeRecordStore();
        } catch (Exception e) {
          // Ignore
        }
      }
    }
  }

  /**
   * We use the custom output stream so that we can get the underlying array
   * without copying it.
   */
  private static class SaveBuffer extends ByteArrayOutputStream {
    public SaveBuffer(int initialSize) {
      super(initialSize);
    }

    public byte[] getBytes() {
      // Returns the internal buffer, which can be longer than the bytes written, so callers pass
      // an explicit length.
      return buf;
    }
  }
}
