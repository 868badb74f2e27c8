/*
 * Base for the board's card piles: each is a slot-sized component tied to one board, and
 * subclasses supply painting, picking, dropping, removal and persistence. A pointer press works as
 * a two-step move. With nothing held, it picks cards from this pile and starts a drag; with cards
 * held, it offers them to this pile, and on success removes them from the source pile. Painting
 * clears the slot first, then hands the subclass the dragged cards only when this pile is their
 * source.
 */
package com.norlalor.solytare;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.norlalor.ui.Component;

/**
 * The superclass for all card piles.
 * 
 */
public abstract class Pile extends Component implements Persistable {

    private SolitaireCanvas board;

    public Pile(SolitaireCanvas board) {
        this.board = board;
    }

    public SolitaireCanvas getBoard() {
        return board;
    }

    public int getWidth() {
        return CardRenderer.getInstance().getSlotWidth();
    }

    public int getHeight() {
        return CardRenderer.getInstance().getSlotHeight();
    }

    public abstract int stateSize(int version);

    public void onPointerPress(int x, int y) {
        SolitaireCanvas board = getBoard();

        byte[] drag = board.getDragCards();

        // if just selecting
        if (drag == null) {
            // get selected cards (if any)
            byte[] selected = pick(x, y);

            if (selected != null) {
                board.startDrag(selected, this);
            }
        }
        // dragging cards, dropping
        else {
            // attempt to drop cards here
            if (canDrop(x, y, drag)) {
                // Cards leave the source only after canDrop accepts them; Stock, for one, moves
                // the card to the foundation inside canDrop itself.
                Pile source = board.getDragSource();

                // repaint both piles
                invalidate();
                source.invalidate();

                // detach cards
                source.removeCards(drag);

                // post-move, cycle focus
                board.cycleFocus();

                // The win is checked only after the source has shed the cards and focus has moved
                // on.
                board.checkWin();
            }

            // always end drag
            board.endDrag();
        }
    }

    public abstract void saveState(DataOutputStream dos, int version) throws IOException;
    public abstract void loadState(DataInputStream dis, int version) throws IOException;

    public void paintSelf(Graphics g) {
        SolitaireCanvas ourBoard = getBoard();

        // if we're the dragging source, make control draw dragging cards as well
        byte[] dragging = (ourBoard.getDragSource() == this ? ourBoard
                .getDragCards() : null);

        // make background because regions overlap on erase
        g.setColor(ourBoard.getBackgroundColor());
        g.fillRect(0, 0, getWidth(), getHeight());

        paint(g, dragging);
    }

    public int getRowCount() {
        return 0;
    }

    public int getColumnCount() {
        return 0;
    }

    public int getOverflow() {
        return 0;
    }

    public int getFaceUpStart() {
        return 0;
    }

    public int stepUp(int y) {
        return -1;
    }

    public int stepDown(int y) {
        return -1;
    }

    /**
     * Paints the control.
     * 
     * @param g
     * @param dragging
     *            the dragging cards, if we are a drag source, or null otherwise
     */
    public abstract void paint(Graphics g, byte[] dragging);

    /**
     * Return the index in cards for the x position of the mouse.
     * 
     * @param x
     * @return the index in cards the insertion point falls after, or -1 for
     *         complete pile
     */
    public int indexAtX(int x) {
        // Piles that keep these defaults report the whole pile rather than a position, and zero
        // rows and columns.
        return -1;
    }

    /**
     * Returns the first card on given row.
     * @param row
     * @return the first card on given row
     */
    public int indexAtRow(int row) {
        return -1;
    }

    public abstract byte[] pick(int x, int y);

    public abstract boolean canDrop(int x, int y, byte[] values);
    public abstract void removeCards(byte[] values);

}
