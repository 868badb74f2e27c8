/*
 * Keeps the 24 stock cards in a fixed array, where a removed card is marked -1 rather than shifted
 * out, and a top index that deal moves forward over the present cards, dealCount at a time. When
 * no present card lies past the top, a deal starts a new pass instead, counted against an optional
 * pass limit. Only the top card can be picked. Dropping it back on this pile sends it to the
 * foundation, after which removeCards walks the top back to the previous present card.
 */
package com.norlalor.solytare;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the cards dealt from the stock. Dealing advances the top visible
 * card.
 * 
 */
public final class Stock extends Pile {
    private static final int SIZE = 24;
    
    /**
     * Top index value meaning no card is showing; removed slots in the array hold
     * CardRenderer.NO_CARD.
     */
    private static final int EMPTY = -1;

    private final byte[] cards = new byte[SIZE];
    
    /** The index of the top visible card. */
    private int topIndex;
    
    /** How many cards to deal at once. */
    private int dealCount = 3;
    
    /** How many passes through the stock are allowed, or negative for no limit. */
    private int passLimit = -1;
    
    /**
     * Completed passes through the stock: each deal that finds no card past the top adds one, and
     * setCards resets it.
     */
    private int passes;

    public Stock(SolitaireCanvas board) {
        super(board);
    }
    
    public int stateSize(int version) {
        return 40;
    }

    /**
     * loadState must read these four ints in this same order, followed by exactly SIZE card bytes.
     */
    public void saveState(DataOutputStream dos, int version) throws IOException {
        dos.writeInt(topIndex);
        dos.writeInt(dealCount);
        dos.writeInt(passLimit);
        dos.writeInt(passes);
        
        dos.write(cards);
    }

    public void loadState(DataInputStream dis, int version) throws IOException {
        topIndex = dis.readInt();
        dealCount = dis.readInt();
        passLimit = dis.readInt();
        passes = dis.readInt();
        
        dis.read(cards);
    }
    
    public void setPassLimit(int passLimit) {
        this.passLimit = passLimit;
    }
    
    /**
     * values must hold at least offset+24 bytes; the returned count lets the caller advance its
     * offset past the stock's share.
     */
    public int setCards(byte[] values, int offset) {
        // reset number of passes
        passes = 0;
        
        // reset top
        topIndex = EMPTY;
        
        // copy cards
        System.arraycopy(values, offset, cards, 0, cards.length);
        
        return cards.length;
    }

    public void paint(Graphics g, byte[] dragging) {
        CardRenderer renderer = CardRenderer.getInstance();
        
        if (topIndex == EMPTY) {
            renderer.drawEmptySlot(g);
        }
        else {
            renderer.drawCard(g, cards[topIndex], dragging != null);
        }
    }
    
    public byte[] pick(int x, int y) {
        if (topIndex == EMPTY) {
            return null;
        }
        else {
            return new byte[] {cards[topIndex]};
        }
    }
    
    /**
     * Only the stock's own top card can land here, when it is picked and then tapped again; the
     * drop counts only if the board moves it to the foundation, and Pile then calls removeCards.
     */
    public boolean canDrop(int x, int y, byte[] values) {
        if (topIndex == EMPTY) {
            return false;
        }
        byte value = cards[topIndex];
        if (values[0] == value) {
            if (getBoard().moveToFoundation(values)) {
                return true;
            }
        }
        return false;
    }

    public void removeCards(byte[] values) {
        // The argument is ignored: the card removed is always the top one, because pick offers
        // only that card.
        cards[topIndex] = CardRenderer.NO_CARD;
        
        if (topIndex == 0) {
            topIndex = EMPTY;
            return;
        }
        
        // Walk back over removed slots: with slots 3 and 4 removed, removing 5 leaves the top at
        // 2, or at -1 if no card is left before it.
        topIndex--;
        while (topIndex >= 0 && cards[topIndex] == CardRenderer.NO_CARD) {
            topIndex--;
        }
    }
    
    public boolean isEmpty() {
        // Only cards past the top are tested, so the stock counts as empty once all are dealt,
        // even while dealt cards are still showing.
        for (int i=topIndex+1; i<SIZE; i++) {
            if (cards[i] != CardRenderer.NO_CARD) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Checks whether the stock can be dealt.
     */
    public boolean canDeal() {
        if (passLimit < 0) {
            return true;
        }
        // With a limit of 3, passes 0 and 1 may always deal; on pass 2, the last, dealing
        // continues only while undealt cards remain.
        if (passes < passLimit - 1) {
            return true;
        }
        for (int i=topIndex+1; i<SIZE; i++) {
            if (cards[i] != CardRenderer.NO_CARD) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Deals up to dealCount cards; when none are left, starts a new pass.
     */
    public void deal() {
        if (!canDeal()) {
            throw new IllegalStateException();
        }
        
        // advance past the current top card
        int dealt = 0;
        // With dealCount 3 and no removed cards, a top of -1 becomes 2, then 5; from a top of 23
        // the loop finds nothing.
        for (int i=topIndex+1; i<SIZE; i++) {
            // skip removed cards
            if (cards[i] != CardRenderer.NO_CARD) {
                // use card
                topIndex = i;
                
                // count dealt card
                dealt++;
                
                if (dealt == dealCount) {
                    break;
                }
            }
        }
        
        // if we didn't make it to another card, start a new pass
        if (dealt == 0) {
            // Resetting the top lets the next deal start again from index 0.
            passes++;
            topIndex = EMPTY;
        }
        
        invalidate();
    }

    public void setDealCount(int count) {
        dealCount = count;
    }

    public int getDealCount() {
        return dealCount;
    }

}
