/*
 * A cursor that can show an on/off marker and that moves only while the board's input mode is not
 * INPUT_KEY.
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
    protected void moveCursor(byte direction) {
        // only move while the board's input mode is not INPUT_KEY
        if (((SolitaireCanvas) getRoot().getCanvas()).getInputMode() != SolitaireCanvas.INPUT_KEY) {
            super.moveCursor(direction);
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
