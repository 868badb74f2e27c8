/*
 * Models a foundation without storing its cards. A foundation only grows by rank within one suit,
 * starting from the ace, so a count and the base suit are enough, and the top card is rebuilt from
 * them. canDrop both checks and applies a drop and awards points, while removeCards undoes one
 * step and penalizes. The saved form is those two ints, eight bytes, matching stateSize.
 */
package com.norlalor.solytare;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * <p>Title: FoundationPile</p>
 * <p>Description: A foundation pile on the game board</p>
 */
public final class FoundationPile extends Pile {
  /**
   * Marks a pile with no suit. reset and removal of the last card set it, while emptiness itself
   * is judged by cardCount.
   */
  private final int EMPTY_BASE = -1;

  private int cardCount;
  private int baseSuit;

  public FoundationPile(final SolitaireCanvas board) {
    super(board);
  }

  public int stateSize(final int versionId) {
    // Two ints of 4 bytes each
    return 4 + 4;
  }

  public void saveState(final DataOutputStream dataStream,
                        final int versionId)
      throws IOException {
    // Store all of the important state
    dataStream.writeInt(cardCount);
    dataStream.writeInt(baseSuit);
  }

  public void loadState(final DataInputStream dataStream, final int versionId)
      throws IOException {
    cardCount = dataStream.readInt();
    baseSuit = dataStream.readInt();
  }

  /**
   * Reset back to an empty pile.
   */
  public void reset() {
    cardCount = 0;
    baseSuit = EMPTY_BASE;
  }

  /**
   * Paint the pile, drawing the top card as selected if there is a selection.
   */
  public void paint(Graphics g, byte[] selection) {
    CardRenderer cardRenderer = CardRenderer.getInstance();
    if (cardCount == 0) {
      cardRenderer.drawEmptySlot(g);
    } else {
      cardRenderer.drawCard(g, topCard(), selection != null);
    }
  }

  public byte[] pick(int x, int y) {
    // Only the top card can be taken, as a one-card array.
    return cardCount == 0 ? null : new byte[] { topCard() };
  }

  public boolean canDrop(int x, int y, byte[] cards) {
    boolean droppable = false;

    // Must be a single card drop
    if (cards.length == 1) {
      // Grab what we're dropping
      byte draggedCard = cards[0];

      if (cardCount == 0) {
        // It must be an ace to set the base
        if (CardRenderer.getRank(draggedCard) == 0) {
          // An ace, rank 0, fixes the suit for the whole pile.
          baseSuit = CardRenderer.getSuit(draggedCard);
          cardCount++;
          droppable = true;
        }
      } else {
        // Grab what we're dropped on
        byte topCard = topCard();

        // Must be the next in rank
        if (CardRenderer.getRank(draggedCard) == CardRenderer.getRank(topCard) + 1) {
          // Suit must match
          if (CardRenderer.getSuit(draggedCard) == CardRenderer.getSuit(topCard)) {
            // Example: with ranks 0 to 2 on the pile, the top rank is 2, so only rank 3 of the
            // base suit is accepted, raising the count to 4.
            cardCount++;
            droppable = true;
          }
        }
      }
    }

    // Perform any scoring
    if (droppable) {
      getBoard().awardPoints();
    }
    return droppable;
  }

  public void removeCards(byte[] cards) {
    // Clear the base if we're removing the last card
    if (cardCount == 1) {
      baseSuit = EMPTY_BASE;
    }

    // Removes exactly one card whatever the array holds, matching pick, which offers only the top
    // card.
    cardCount--;
    getBoard().penalize();
  }

  /**
   * Determine if the foundation is complete or not.
   */
  public boolean isComplete() {
    // Thirteen ranks from the ace upward make a full suit.
    return cardCount == CardRenderer.RANK_COUNT;
  }

  private byte topCard() {
    // Ranks are zero-based, so the top rank is cardCount minus 1. Each caller checks that
    // cardCount is above 0 first.
    return CardRenderer.encodeCard(baseSuit, cardCount - 1);
  }
}
