/*
 * Models one tableau column as a fixed 19-byte card array: the first faceDownCount cards are face
 * down and the rest, up to cardCount, are face up. Height, hit-testing and painting all walk the
 * same stacking offsets taken from the canvas, and indexAtY is the shared map from a y position to
 * a card. Dealing, picking, dropping and cutting change the two counts.
 */
package com.norlalor.solytare;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CascadePile extends Pile {

	/**
	 * The largest deal leaves 6 face-down cards, plus room for a full King-to-Ace run of 13.
	 */
	private static final int MAX_PILE_CARDS = 19;
	
	private final byte[] cards = new byte[MAX_PILE_CARDS];
	private int faceDownCount;
	private int cardCount;
	
	public CascadePile(SolitaireCanvas board) {
		super(board);
	}

	public int stateSize(int version) {
		// Always 27, whatever version is passed.
		return MAX_PILE_CARDS + 8;
	}

	public void saveState(DataOutputStream out, int version) throws IOException {
		out.writeInt(faceDownCount);
		out.writeInt(cardCount);
		// The whole 19-byte array is written regardless of cardCount, so each pile record has a
		// fixed length.
		out.write(cards);
	}

	public void loadState(DataInputStream in, int version) throws IOException {
		faceDownCount = in.readInt();
		cardCount = in.readInt();
		in.read(cards);
	}

	public int getHeight() {
		int height = CardRenderer.getInstance().getSlotHeight();
		// One slot height plus one offset per card except the last. For example, 3 face-down and 2
		// face-up cards with offsets 3 and 5 and a slot height of 19 give 19 + 9 + 10 - 5 = 33.
		if (cardCount > 1) {
			int faceUp = getBoard().getFaceUpOffset();
			int faceDown = getBoard().getFaceDownOffset();
			int faceUpCount = cardCount - faceDownCount;
			height += (faceDownCount * faceDown) + (faceUpCount * faceUp);
			height -= faceDownCount == cardCount ? faceDown : faceUp;
		}
		return height;
	}

	public int getOverflow() {
		// The top of the last card, measured from the pile top.
		return getHeight() - CardRenderer.getInstance().getSlotHeight();
	}

	public int getFaceUpStart() {
		// The y of the first face-up card is the face-down count times the face-down offset, e.g.
		// 3 cards at 3 pixels gives 9.
		if (faceDownCount == 0) {
			return 0;
		}
		return faceDownCount * getBoard().getFaceDownOffset();
	}
	
	public int stepUp(int y) {
		int dest = -1;
		if (faceDownCount < cardCount) {
			// Steps stay inside the face-up run; -1, also returned when every card is face down,
			// tells the canvas to move focus to another pile.
			int startIndex = indexAtY(y) - 1;
			if (startIndex >= faceDownCount) {
				dest = y - getBoard().getFaceUpOffset();
			}
		}
		return dest;
	}

	public int stepDown(int y) {
		int dest = -1;
		if (faceDownCount < cardCount) {
			int startIndex = indexAtY(y) + 1;
			if (startIndex < cardCount) {
				dest = y + getBoard().getFaceUpOffset();
			}
		}
		return dest;
	}
	
	public int dealPile(byte[] cardIn, int pos, int faceDown) {
		// Pile i gets i face-down cards and one face-up card on top, and reports i + 1 consumed so
		// the caller can advance its offset.
		faceDownCount = faceDown;
		cardCount = faceDown + 1;
		System.arraycopy(cardIn, pos, cards, 0, cardCount);
		return cardCount;
	}
	
	public void paint(Graphics graphics, byte[] dragCards) {
		CardRenderer renderer = CardRenderer.getInstance();
		if (cardCount == 0) {
			renderer.drawEmptySlot(graphics);
			return;
		}
		
		// pick hands out a run from one card to the top of its pile, so once the first dragged
		// card is met, it and every later card are drawn selected.
		byte selectedCard = dragCards == null ? CardRenderer.NO_CARD : dragCards[0];
		boolean selectionFound = false;
		
		int clipStart = graphics.getClipY();
		int clipEnd = clipStart + graphics.getClipHeight();
		
		// start at the first visible card
		int clipStartIndex = indexAtY(clipStart);

		// Painting moves the origin down one offset per card and skips drawing cards above the
		// clip.
		int height = 0;
		int faceUp = getBoard().getFaceUpOffset();
		int faceDown = getBoard().getFaceDownOffset();
		for (int i = 0; i < cardCount; ++i) {
			if (i < faceDownCount) {
				// paint slot
				if (i >= clipStartIndex) {
					renderer.drawSlotFrame(graphics);
				}
				height += faceDown;
				graphics.translate(0, faceDown);
			} else {
				// paint card
				if (!selectionFound && cards[i] == selectedCard) {
					selectionFound = true;
				}
				if (i >= clipStartIndex) {
					renderer.drawCard(graphics, cards[i], selectionFound);
				}
				height += faceUp;
				graphics.translate(0, faceUp);
			}
			
			// Cards below the clip are not visited at all.
			if (height >= clipEnd) {
				break;
			}
		}
		// Undoes the total shift so the caller's origin is unchanged.
		graphics.translate(0, -height);
	}

	public byte[] pick(int x, int y) {
		int index = indexAtY(y);
		if (index < 0) {
			return null;
		}
		// A face-up hit returns a copy of that card and all cards above it, e.g. index 4 of 6
		// cards gives 2 cards.
		if (index >= faceDownCount) {
			int len = cardCount - index;
			byte[] dragCards = new byte[len];
			System.arraycopy(cards, index, dragCards, 0, len); 
			return dragCards;
		} else if (faceDownCount == cardCount && index == cardCount - 1) {
			--faceDownCount;
			invalidate();
		}
		return null;
	}
	
	public boolean canDrop(int x, int y, byte[] dragCards) {
		boolean canDrop = false;
		int len = dragCards.length;
		// dragCards[0] is the lowest card of the dragged run, the one that must fit on this pile's
		// top card.
		byte bottomCard = dragCards[0];
		int rank = CardRenderer.getRank(bottomCard);
		int index = indexAtY(y);
		// A negative index only happens on an empty pile.
		if (index < 0) {
			// accept only a king
			if (rank == CardRenderer.RANK_COUNT - 1) {
				canDrop = true;
			}
		} else if (index + 1 == cardCount) {
			byte topCard = cards[index];
			// Dropping the top card back onto its own pile sends the run to a foundation instead.
			if (bottomCard == topCard) {
				return getBoard().moveToFoundation(dragCards);
			}
			// accept the next lower rank of the other color
			if (faceDownCount != cardCount &&	// can't drop on face down
				CardRenderer.isRed(topCard) ^ CardRenderer.isRed(bottomCard) &&
				CardRenderer.getRank(topCard) == rank + 1) {
					// The colours differ (XOR of isRed) and the top card is exactly one rank
					// higher.
					canDrop = true;
			}
		}
		if (canDrop) {
			// Accepted cards are appended here; taking them off their source pile is left to the
			// caller.
			System.arraycopy(dragCards, 0, cards, cardCount, len);	
			cardCount += len;
		}
		return canDrop;
	}

	public void removeCards(byte[] dragCards) {
		// cut the pile at the first dragged card
		for (int i = faceDownCount; i < cardCount; i++) {
			// Only the face-up run is searched; the matching card's index becomes the new count,
			// cutting that card and all above it.
			if (dragCards[0] == cards[i]) {
				cardCount = i;
			}
		}
	}
	
	private int indexAtY(int y) {
		// Returns the card whose offset band contains y. With 2 face-down (3 px) and 3 face-up (5
		// px) cards the bands start at 0, 3, 6, 11 and 16, so y = 12 gives 3. A y past the last
		// band clamps to the last card, and -1 only means an empty pile.
		if (cardCount == 0) {
			return -1;
		}
		
		int height = 0;
		int faceUp = getBoard().getFaceUpOffset();
		int faceDown = getBoard().getFaceDownOffset();
		int i = 0;
		for (; i < cardCount; ++i) {
			if (i < faceDownCount) {
				height += faceDown;
			} else {
				height += faceUp;
			}
			
			if (y < height) {
				break;
			}
		}
		if (i == cardCount) {
			--i;
		}
		
		return i;
	}
}
