/*
 * A cursor that can show an on/off marker and that moves only while the board reports a non-zero
 * state.
 */
package com.norlalor.solytare;

import javax.microedition.lcdui.Graphics;

import com.norlalor.ui.Cursor;

/**
 * Represents a card indicator.
 * 
 */
public final class Indicator extends Cursor {
    private boolean on;
    
    public void setOn(boolean on) {
        // Repaint only when the value actually changes.
        if (this.on != on) {
            this.on = on;
            
            invalidate();
        }
    }
    
    @Override
    protected void moveCursor(byte delta) {
        // only move while the board state is non-zero
        if (((SolitaireCanvas) getRoot().getCanvas()).getState() != 0) {
            super.moveCursor(delta);
        }
    }
    
    @Override
    public void paintSelf(Graphics g) {
        super.paintSelf(g);
        
        if (on) {
            // A black 4x6 box with a blue 2x4 centre, leaving a one-pixel black border.
            g.setColor(0x000000);
            g.fillRect(4, 2, 4, 6);
            g.setColor(0x0000ff);
            g.fillRect(5, 3, 2, 4);
        }
    }
}
