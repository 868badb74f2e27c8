/*
 * Holds and draws the current score and the high score on one line, the score at the left and the
 * high score at the right, over the canvas background. Every setter invalidates the bar so it
 * repaints. The two values are saved and loaded as two ints in the same order.
 */
package com.norlalor.solytare;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.norlalor.ui.Component;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScoreBar extends Component {
	
	public static final int SCORE_INDEX = 0;
	public static final int HIGH_INDEX = 1;
	
	private int score;
	private int highScore;
	
	private Font font;
	
	public ScoreBar() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The bar is exactly one line of the small system font high.
		setHeight(font.getHeight());
	}

	public int scoresSize(int version) {
		// Always 8, the two ints saveScores writes, whatever version is passed.
		return 8;
	}

	public void saveScores(DataOutputStream out, int version) throws IOException {
		out.writeInt(score);
		out.writeInt(highScore);
	}
	
	public void loadScores(DataInputStream in, int version) throws IOException { 
		score = in.readInt();
		highScore = in.readInt();
	}
	
	public void addScore(int value) {
		setScore(score + value);
	}
	
	public void updateHighScore() {
		// Only raises the high score; a lower score leaves it unchanged.
		if (score > highScore) {
			setHighScore(score);
		}
	}
	
	public void setScore(int score) {
		this.score = score;
		invalidate();
	}
	
	public int getScore() {
		return score;
	}
	
	public void setHighScore(int score) {
		this.highScore = score;
		invalidate();
	}
	
	public int getHighScore() {
		return highScore;
	}
	
	protected void paintSelf(Graphics graphics) {
		graphics.setColor(getRoot().getCanvas().getBackgroundColor());
		// Clears its own area with the canvas background first, so the new text is not drawn over
		// the previous digits.
		graphics.fillRect(0, 0, getWidth(), getHeight());
		
		graphics.setColor(0);
		graphics.setFont(font);
		graphics.drawString("Score: " + Integer.toString(score), 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("High: " + Integer.toString(highScore), getWidth() - 1, 0, Graphics.TOP | Graphics.RIGHT);
	}
	
}
