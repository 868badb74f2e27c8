/*
 * Runs a solitaire game screen that owns a score bar, a stock, a waste pile, four foundations and
 * seven tableau piles. All piles sit in one piles array whose index order (0 waste, 1 stock, 2 to
 * 5 foundations, 6 to 12 tableau) is shared by layout, saving and keyboard focus. The constructor
 * builds the piles, picks a card size from the screen width, positions the piles and deals a game.
 * Piles call back here for scoring, drag state, stacking offsets and moves to a foundation, while
 * key presses move the cursor between piles through focusIndex.
 */
package com.norlalor.solytare;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import com.norlalor.ui.Component;
import com.norlalor.ui.Cursor;
import com.norlalor.ui.GameCanvas;
import com.norlalor.ui.RootComponent;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SolitaireCanvas extends GameCanvas implements Persistable {

	public static final int FOUNDATION_COUNT = CardRenderer.SUIT_COUNT;
	public static final int TABLEAU_COUNT = 7;
	/**
	 * 4 foundations plus 7 tableau piles plus stock and waste gives 13, the size of piles and
	 * focusOrder.
	 */
	public static final int PILE_COUNT = FOUNDATION_COUNT + TABLEAU_COUNT + 2;

	public static final int INPUT_KEY = 0;
	public static final int INPUT_MOUSE = 1;
	public static final int INPUT_POINTER = 2;
	
	public static final int DRAW_THREE = 0;
	public static final int DRAW_ONE = 1;

	private static final int DECK_SIZE = CardRenderer.DECK_SIZE;

	// overall layout
	private static final int GAME_DOWN = 6;
	private static final int GAME_RIGHT = 5;
	private static final int TABLEAU_WIDTH = 7;
	private static final int TABLEAU_ROWS = 7;

	/**
	 * Vertical pixel steps between stacked face-up and face-down tableau cards; CascadePile reads
	 * them for its height, hit-testing and painting.
	 */
	private int faceUpOffset = 5;
	private int faceDownOffset = 3;

	private int inputMode;
	private int variant;
	
	private final ScoreBar scoreBar = new ScoreBar();
	private final Stock stock = new Stock(this);
	private final Recycler waste = new Recycler(this);
	private final FoundationPile[] foundations = new FoundationPile[FOUNDATION_COUNT];
	private final CascadePile[] tableau = new CascadePile[TABLEAU_COUNT];
	private final Pile[] piles = new Pile[PILE_COUNT];
	
	private byte[] draggedCards;
	private Pile dragSource;
	
	/**
	 * Index into piles of the pile the cursor is on.
	 */
	private int focusIndex;
	/**
	 * Target pile when UP or DOWN leaves a pile. Top-row piles map down onto tableau columns and
	 * tableau columns map up to the top row. Foundations 2 to 5 drop to tableau 9 to 12 because
	 * layoutPiles places them above columns 3 to 6. Tableau 6 and 7 go to waste and stock, and 8,
	 * which sits under the gap, also goes to the stock.
	 */
	private int[] focusOrder = new int[PILE_COUNT];
	
	public SolitaireCanvas(MIDlet midlet) {
		super(midlet);
		
		// create piles
		int pileIndex = 0;
		// Insertion order fixes the pile indices that focusOrder, prevIndex and nextIndex
		// hard-code.
		piles[pileIndex++] = waste;
		piles[pileIndex++] = stock;
		for (int i = 0; i < FOUNDATION_COUNT; ++i) {
			FoundationPile foundation = new FoundationPile(this);
			foundations[i] = foundation;
			piles[pileIndex++] = foundation;
		}
		for (int i = 0; i < TABLEAU_COUNT; ++i) {
			CascadePile tableauPile = new CascadePile(this);
			tableau[i] = tableauPile;
			piles[pileIndex++] = tableauPile;
		}
		
		// set up focus order
		focusOrder[0] = 6;
		focusOrder[1] = 7;
		focusOrder[2] = 9;
		focusOrder[3] = 10;
		focusOrder[4] = 11;
		focusOrder[5] = 12;
		focusOrder[6] = 0;
		focusOrder[7] = 1;
		focusOrder[8] = 1;
		focusOrder[9] = 2;
		focusOrder[10] = 3;
		focusOrder[11] = 4;
		focusOrder[12] = 5;
		
		// set default background color
		setBackgroundColor(isMonochrome() ? 0xffffff : 0x00ff00);

		// Card size must be chosen before layoutPiles, since slot widths and heights decide every
		// pile position.
		chooseCardSize();
		layoutPiles();
		// getDrawModeIndex reads the stock's current deal count, so the stock must already hold 1
		// or 3 here; any other count throws.
		newGame(1, getDrawModeIndex());
		// Pointer devices start in INPUT_POINTER with the cursor disabled; key-only devices start
		// in INPUT_KEY with the cursor on the waste.
		setInputMode(hasPointerEvents() ? INPUT_POINTER : INPUT_KEY);
	}
	
	
	// Persistable implementation

	public int stateSize(int version) {
		
		// Sums 16 for the four ints, the score bar's scoresSize and every pile's stateSize; version
		// is passed on unchanged.
		int totalSize = 0;
		
		// score bar
		totalSize += 16 + scoreBar.scoresSize(version);
		
		// piles
		for (int i = 0; i < PILE_COUNT; ++i) {
			totalSize += piles[i].stateSize(version);
		}
		
		return totalSize;
	}

	public void saveState(DataOutputStream out, int version) throws IOException {
		// Field order must match loadState exactly: the two offsets, input mode, variant,
		// scores, then each pile in array order.
		out.writeInt(getFaceUpOffset());
		out.writeInt(getFaceDownOffset());
		out.writeInt(getInputMode());
		out.writeInt(getVariant());
		scoreBar.saveScores(out, version);
		for (int i = 0; i < SolitaireCanvas.PILE_COUNT; ++i) {
			piles[i].saveState(out, version);
		}
	}

	public void loadState(DataInputStream dataIn, int version) throws IOException {
		setFaceUpOffset(dataIn.readInt());
		setFaceDownOffset(dataIn.readInt());
		setInputMode(dataIn.readInt());
		// setVariant deals a fresh game and resets the score, so it has to run before the scores
		// and piles below are read, or the restored game would be overwritten.
		setVariant(dataIn.readInt());
		scoreBar.loadScores(dataIn, version);
		for (int i = 0; i < SolitaireCanvas.PILE_COUNT; ++i) {
			piles[i].loadState(dataIn, version);
		}
	}
	
	
	// SolitaireCanvas implementation
	
	public void awardPoints() {
		// A fixed 5 points per call; penalize takes away the same amount.
		scoreBar.addScore(5);
	}

	public void penalize() {
		scoreBar.addScore(-5);
	}
	
	public void checkWin() {
		// Won only when every foundation reports complete. A win records the high score, deals a
		// new deck that keeps the running score, and shows the MIDlet's win alert.
		boolean won = true;
		for (int i = 0; i < FOUNDATION_COUNT; ++i) {
			won &= foundations[i].isComplete();
		}
		if (won) {
			scoreBar.updateHighScore();
			dealDeck(false);
			((Solytare)getMidlet()).showWinAlert();
		}
	}
	
	public void setVariant(int variant) {
		// Changing either the variant or the draw mode always starts a new game with the other
		// setting kept.
		newGame(variant, getDrawModeIndex());
	}
	
	public int getVariant() {
		return this.variant;
	}
	
	public void setDrawMode(int mode) {
		newGame(getVariant(), mode);
	}
	
	public int getDrawModeIndex() {
		// Maps the stock's deal count back to a draw-mode constant: 1 gives DRAW_ONE, 3 gives
		// DRAW_THREE, and any other count throws.
		switch (stock.getDealCount()) {
		case 1:
			return DRAW_ONE;
		case 3:
			return DRAW_THREE;
		}
		throw new IllegalStateException();
	}
	
	public void dealDeck(boolean fastDeal) {
		// game has started, reset if fast deal
		if (fastDeal) {
			// A fast deal zeroes the score first; otherwise the running score carries over into
			// the new deck.
			scoreBar.setScore(0);
		}
		
		scoreBar.updateHighScore();
		// Each deal costs DECK_SIZE (52) points after the high score is recorded. For example, a
		// score of 30 becomes -22 on a normal deal, and a fast deal always leaves -52.
		scoreBar.addScore(-DECK_SIZE);
		
		dealCards();
		
		// hack to force focus
		setInputMode(getInputMode());
	}
	
	public void restartDeal() {
		// Restarting counts as a fast deal, so the score resets to -52.
		dealDeck(true);
	}
	
	public void setScore(int score) {
		scoreBar.setScore(score);
	}
	
	public int getScore() {
		return scoreBar.getScore();
	}
	
	public void setHighScore(int score) {
		scoreBar.setHighScore(score);
	}
	
	public int getHighScore() {
		return scoreBar.getHighScore();
	}
	
	public void keyPressed(int key) {
		// Keys move the cursor only in INPUT_KEY, but super.keyPressed still receives every key.
		if (getInputMode() == INPUT_KEY) {
			handleAction(key, getGameAction(key));
		}
		
		super.keyPressed(key);
	}
	
	public void setInputMode(int mode) {
		this.inputMode = mode;
		
		// Entering INPUT_KEY resets focus to the waste (index 0) and places the cursor there.
		// An unknown mode throws after inputMode has already been stored.
		if (mode == INPUT_KEY) {
			setCursorEnabled(true);
			focusIndex = 0;
			cycleFocus();
		} else if (mode == INPUT_MOUSE) {
			setCursorEnabled(true);
		} else if (mode == INPUT_POINTER) {
			setCursorEnabled(false);
		} else {
			throw new IllegalStateException();
		}
	}
	
	public int getInputMode() {
		return inputMode;
	}
	
	public void startDrag(byte[] cards, Pile source) {
		// Stores the drag and repaints the source pile so its dragged cards show as selected. The
		// cursor indicator is switched on when a cursor exists.
		draggedCards = cards;
		dragSource = source;
		dragSource.invalidate();
		
		Cursor cursor = getCursor();
		if (cursor != null) {
			((Indicator)cursor).setOn(true);
		}
	}
	
	public void endDrag() {
		// Repainting the source removes its selection highlight once the drag fields are cleared.
		if (dragSource != null) {
			dragSource.invalidate();
		}
		draggedCards = null;
		dragSource = null;
		Cursor cursor = getCursor();
		if (cursor != null) {
			((Indicator)cursor).setOn(false);
		}
	}
	
	public byte[] getDragCards() {
		return draggedCards;
	}
	
	public Pile getDragSource() {
		return dragSource;
	}
	
	public boolean moveToFoundation(byte[] cards) {
		// Offers the cards to each foundation in order; the first whose canDrop accepts them is
		// repainted and true is returned. CascadePile calls this when a card is dropped back on
		// itself.
		for (int i = 0; i < FOUNDATION_COUNT; ++i) {
			if (foundations[i].canDrop(0, 0, cards)) {
				foundations[i].invalidate();
				return true;
			}
		}
		return false;
	}
	
	public boolean isMonochrome() {
		// Two or fewer display colours count as monochrome, which chooses a white background
		// instead of green.
		return Display.getDisplay(getMidlet()).numColors() <= 2;
	}
	
	public void setSpacing(int spacing) {
		// Spacing changes every slot's height, so the piles are laid out again and the cursor is
		// placed again.
		CardRenderer.getInstance().setSpacing(spacing);
		layoutPiles();
		cycleFocus();
	}
	
	public int getSpacing() {
		return CardRenderer.getInstance().getSpacing();
	}
	
	public void setFaceUpOffset(int faceUpOffset) {
		// Offsets change pile heights, so the screen repaints and the cursor follows the focused
		// pile's new top-card position.
		this.faceUpOffset = faceUpOffset;
		repaint();
		cycleFocus();
	}
	
	public int getFaceUpOffset() {
		return faceUpOffset;
	}
	
	public void setFaceDownOffset(int faceDownOffset) {
		this.faceDownOffset = faceDownOffset;
		repaint();
		cycleFocus();
	}
	
	public int getFaceDownOffset() {
		return faceDownOffset;
	}
	
	public void cycleFocus() {
		// Places the cursor again on the focused pile without changing focus: stepping back one
		// index and replaying RIGHT returns to it, e.g. focus 0 goes to prevIndex 5 and then to
		// nextIndex 0. It only acts in INPUT_KEY.
		if (getInputMode() == INPUT_KEY) {
			focusIndex = prevIndex(focusIndex);
			handleAction(getKeyCode(RIGHT), RIGHT);
		}
	}

	protected Cursor createCursor() {
		return new Indicator();
	}

	protected RootComponent createRoot() {
		return new RootComponent() {
			public void onPointerPress(int x, int y) {
				// Any pointer press on the root ends a drag in progress.
				endDrag();
			}
		};
	}

	// internal stuff
	
	private void chooseCardSize() {
		// Tries size indices from largest to smallest (SUIT_COUNT - 1 = 3 down to 0) and keeps the
		// first whose seven slots fit the width. Slot widths are 12, 13, 14 and 15, so a 100-pixel
		// screen rejects index 3 (105) and keeps index 2 (98). If none fit, index 0 stays set.
		CardRenderer renderer = CardRenderer.getInstance();
		
		final int width = getWidth();
		for (int i = CardRenderer.SUIT_COUNT - 1; i >= 0; --i) {
			renderer.setSizeIndex(i);
			if (width >= renderer.getSlotWidth() * TABLEAU_WIDTH) {
				break;
			}
		}
		repaint();
	}

	private void dealCards() {
		final byte[] addedCards = shuffleDeck();
		// addedOffset walks through the shuffled deck. The stock takes its cards first, then
		// tableau pile i takes i + 1, so the columns use 1+2+...+7 = 28 cards.
		int addedOffset = 0;
		
		// waste and stock
		addedOffset += stock.setCards(addedCards, addedOffset);
		waste.setStock(stock);

		// foundations
		for (int i = 0; i < FOUNDATION_COUNT; ++i) {
			// Foundations start empty on every deal.
			foundations[i].reset();
		}
		
		// tableau
		for (int i = 0; i < TABLEAU_COUNT; ++i) {
			addedOffset += tableau[i].dealPile(addedCards, addedOffset, i);
		}
		
		repaint();
	}
	
	private void layoutPiles() {
		Component root = getRoot();
		
		// Slack left after seven slot widths is split evenly to centre the board, e.g. width 100
		// with 14-pixel slots leaves 2 and starts at x = 1.
		int unusedSpace = getWidth() - CardRenderer.getInstance().getSlotWidth() * TABLEAU_WIDTH;
		int xStart = unusedSpace / 2;

		// score
		scoreBar.setWidth(getWidth() - unusedSpace);
		scoreBar.setLeft(xStart);
		// The score bar spans the seven columns and sits on the bottom edge of the screen.
		scoreBar.setTop(getHeight() - scoreBar.getHeight());
		root.addChild(scoreBar);
		
		int xOffset = xStart;
		final int yOffset = 1;

		// waste
		waste.setLeft(xOffset);
		waste.setTop(yOffset);
		root.addChild(waste);
		
		// stock
		xOffset += waste.getWidth();
		// The top row runs waste, stock, a one-slot gap, then the four foundations, all at y = 1.
		stock.setLeft(xOffset);
		stock.setTop(yOffset);
		root.addChild(stock);
		
		// foundations
		xOffset += stock.getWidth() * 2;
		// The stock width is added twice to leave that one-slot gap, which puts the foundations
		// over tableau columns 3 to 6 as focusOrder expects.
		for (int i = 0; i < FOUNDATION_COUNT; ++i) {
			FoundationPile foundation = foundations[i];
			foundation.setLeft(xOffset);
			foundation.setTop(yOffset);
			xOffset += foundation.getWidth();
			root.addChild(foundation);
		}
		
		// tableau
		xOffset = xStart;
		// The tableau starts directly below the stock's bottom edge.
		int tableauYOffset = stock.getTop() + stock.getHeight();
		for (int i = 0; i < TABLEAU_COUNT; ++i) {
			CascadePile pile = tableau[i];
			pile.setLeft(xOffset);
			pile.setTop(tableauYOffset);
			xOffset += pile.getWidth();
			root.addChild(pile);
		}
		
		repaint();
	}
	
	private byte[] shuffleDeck() {
		// generate deck
		byte[] deck = new byte[DECK_SIZE];
		// Builds the deck in suit-major order, 13 ranks per suit, each packed by encodeCard.
		int pos = 0;
		for(int suit = 0; suit < CardRenderer.SUIT_COUNT; ++suit) {
			for(int rank = 0; rank < CardRenderer.RANK_COUNT; ++rank) {
				deck[pos++] = CardRenderer.encodeCard(suit, rank);
			}
		}
		
		// shuffle the deck
		Random rand = new Random(new Date().getTime());
		// Eight passes, each swapping every position with a random one from a time-seeded Random.
		// Math.abs of the remainder keeps n in 0 to 51.
		for (int shuffleCount = 8; shuffleCount > 0; --shuffleCount) {
			for (int i = 0; i < DECK_SIZE; ++i) {
				int n = Math.abs(rand.nextInt() % DECK_SIZE);
                byte temp = deck[i];
                deck[i] = deck[n];
                deck[n] = temp;
			}
		}
		
		return deck;
	}
	
	private void handleAction(int keyCode, int gameAction) {
		Cursor cursor = getCursor();
		
		// Actions other than the four directions leave these values unchanged, so the cursor stays
		// put.
		int cursorX = cursor.getLeft();
		int cursorY = cursor.getTop();
		
		switch (gameAction) {
		case Canvas.LEFT:
		case Canvas.RIGHT:
			// LEFT and RIGHT wrap within one row only: indices 0 to 5 for the top row and 6 to 12
			// for the tableau.
			focusIndex = gameAction == LEFT ? prevIndex(focusIndex) : nextIndex(focusIndex);
			Pile pile = piles[focusIndex];
			// The cursor lands 4 pixels in from the pile's right edge, at the top of its last card
			// (getOverflow).
			cursorX = pile.getLeft() + pile.getWidth() - 4;
			cursorY = pile.getTop() + pile.getOverflow();
			break;
		case Canvas.UP:
		case Canvas.DOWN:
			pile = piles[focusIndex];
			int relY = cursorY - pile.getTop();
			// Piles return a new relative y, or a negative value when the step would leave their
			// face-up run.
			int moveY = gameAction == UP ? pile.stepUp(relY) : pile.stepDown(relY);
			if (moveY < 0) {
				// focus to next pile
				focusIndex = mappedFocus(focusIndex);
				// Moving up lands on the new pile's last card; moving down lands on its first
				// face-up card.
				pile = piles[focusIndex];
				cursorX = pile.getLeft() + pile.getWidth() - 4;
				cursorY = gameAction == UP ? pile.getTop() + pile.getOverflow() : pile.getTop() + pile.getFaceUpStart();
			} else {
				cursorY = pile.getTop() + moveY;
			}
			break;
		}
		
		cursor.setLeft(cursorX);
		cursor.setTop(cursorY);
	}
	
	private int mappedFocus(int index) {
		return focusOrder[index];
	}
	
	private int prevIndex(int index) {
		if (index < 6) {
			// Two separate rings: below 6 wraps 0 back to 5, otherwise 6 back to 12; nextIndex
			// mirrors this.
			return index == 0 ? 5 : index - 1;
		}
		return index == 6 ? 12 : index - 1;
	}
	
	private int nextIndex(int index) {
		if (index < 6) {
			return index == 5 ? 0 : index + 1;
		}
		return index == 12 ? 6 : index + 1;
	}
	
	private void newGame(int variant, int drawMode) {
		this.variant = variant;
		
		// set up draw mode
		int dealCount;
		// DRAW_THREE deals 3 cards per turn and DRAW_ONE deals 1; any other mode throws after the
		// variant has been stored.
		switch (drawMode) {
		case DRAW_THREE:
			dealCount = 3;
			break;
		case DRAW_ONE:
			dealCount = 1;
			break;
		default:
			throw new IllegalArgumentException();
		}
		stock.setDealCount(dealCount);
		
		// set up variant
		switch (variant) {
		// Variant 0 hides the score and sets the stock's pass limit to -1. Variant 1 shows the
		// score and limits passes to the deal count (1 or 3). Either way the game then deals with
		// the score reset to -52.
		case 0:
			scoreBar.setVisible(false);
			stock.setPassLimit(-1);
			break;
		case 1:
			scoreBar.setVisible(true);
			stock.setPassLimit(dealCount);
			break;
		default:
			throw new IllegalArgumentException();
		}

		// deal it up
		dealDeck(true);
	}
}
