/*
 * Acts as the tap target that deals the Stock it is linked to; it holds no cards and saves
 * nothing. setStock must be called before painting or picking, since both read the stock. Its
 * picture shows whether undealt cards remain, whether a new pass is possible, or whether the stock
 * is finished.
 */
package com.norlalor.solytare;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The pile that deals from the stock when picked.
 * 
 */
public final class Recycler extends Pile {
    private Stock stock;

    public Recycler(SolitaireCanvas board) {
        super(board);
    }
    
    public int stateSize(int version) {
        return 0;
    }

    public void saveState(DataOutputStream dos, int version) throws IOException {
        // currently stateless
    }

    public void loadState(DataInputStream dis, int version) throws IOException {
        // currently stateless
    }

    public void setStock(Stock stock) {
        this.stock = stock;
    }
    
    public void paint(Graphics g, byte[] dragging) {
        CardRenderer renderer = CardRenderer.getInstance();
        
        // isEmpty is true once every card is dealt; canDeal then tells a remaining pass from none.
        if (stock.isEmpty()) {
            if (stock.canDeal()) {
                // stock is restockable
                renderer.drawEmptySlot(g);
            }
            else {
                // stock cannot be restocked
                renderer.drawCrossed(g);
            }
        }
        else {
            // stock can be dealt out
            renderer.drawSlotFrame(g);
        }
    }
    
    public byte[] pick(int x, int y) {
        if (stock.canDeal()) {
            stock.deal();
            invalidate();
        }
        // Returning null keeps Pile.onPointerPress from starting a drag, so a tap here only deals.
        return null;
    }
    
    public boolean canDrop(int x, int y, byte[] values) {
        return false;
    }

    public void removeCards(byte[] values) {
    }
}
