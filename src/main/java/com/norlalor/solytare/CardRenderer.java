/*
 * Draws cards and slots at one of four sizes, and packs each card into a byte as suit << 4 | rank.
 * A single shared instance holds the chosen size index and the vertical spacing. Slot sizes come
 * from the static SlotLayout table, and glyphs come from small images cut once from one resource
 * strip when the class loads. The draw methods paint at the current origin, so callers translate
 * to a slot first, as CascadePile does.
 */
package com.norlalor.solytare;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardRenderer {
	
	public static final byte NO_CARD = -1;
	
	public static final byte SUIT_COUNT = 4;
	public static final byte RANK_COUNT = 13;
	/**
	 * 4 x 13 = 52 cards.
	 */
	public static final byte DECK_SIZE = SUIT_COUNT * RANK_COUNT;
	
	// pack card in a byte
	public static final int SUIT_SHIFT = 4;
	
	private static final CardRenderer INSTANCE;
	
	/**
	 * One layout per size index; SUIT_COUNT doubles as the count, giving four sizes.
	 */
	private static final SlotLayout[] slotLayouts = new SlotLayout[CardRenderer.SUIT_COUNT];
	
	private static final Image[] suitImages = new Image[CardRenderer.SUIT_COUNT];
	private static final Image[] rankImages = new Image[CardRenderer.RANK_COUNT];
	
	static {
		// The arrays above are created before this block runs, by textual order. A missing image
		// resource becomes a RuntimeException that fails class loading.
		INSTANCE = new CardRenderer();
		initSlotLayouts();
		// Suit glyphs are 5 x 6 pixels and rank glyphs 4 x 6.
		loadCardImages(5, 6, 4, 6);
	}
	
	private int sizeIndex = 0;
	
	/**
	 * Extra pixels added to every slot height.
	 */
	private int spacing = 9;
	
	public static CardRenderer getInstance() {
		return INSTANCE;
	}
	
	public static int getSuit(byte card) {
		// The suit sits above bit 4, e.g. encodeCard(2, 11) = 0x2B gives suit 2 and rank 11.
		// Values stay positive since suits only reach 3.
		return card >> SUIT_SHIFT;
	}
	
	public static int getRank(byte card) {
		return card & 0xf;
	}
	
	public static boolean isRed(byte card) {
		// Bit 0x10 is the suit's low bit, so suits 1 and 3 count as red: 0x2B gives false, 0x30
		// gives true.
		return (card & 0x10) > 0;				
	}
	
	public static byte encodeCard(int suit, int rank) {
		return (byte)((suit << SUIT_SHIFT) | rank);
	}
	
	private static void initSlotLayouts() {
		
		// leftPad, rankWidth, middleGap, suitWidth, rightPad, margin
		slotLayouts[0] = new SlotLayout(0, 4, 0, 5, 0, 1);
		// Each size is one pixel wider than the last: 12, 13, 14 and 15.
		slotLayouts[1] = new SlotLayout(1, 4, 0, 5, 0, 1);
		slotLayouts[2] = new SlotLayout(1, 4, 1, 5, 0, 1);
		slotLayouts[3] = new SlotLayout(1, 4, 1, 5, 1, 1);
	}
	
	private static void loadCardImages(int suitWidth, int suitHeight, int rankWidth, int rankHeight) {
		// load card image resource, this will be one large resource with all the small parts
		Image images = null;
		try {
			images = Image.createImage("/images/cards.png");
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		
		int srcX = 0;
		
		// load suit images
		for (int i = 0; i < SUIT_COUNT; ++i) {
			// Each glyph is cut by drawing the whole strip into a small mutable image at a
			// negative x, so the wanted slice lands at the origin. Suits take x 0 to 19 in steps
			// of 5, then rank i starts at 20 + 4i.
			Image suit = Image.createImage(suitWidth, suitHeight);
			Graphics imgGraphics = suit.getGraphics();
			imgGraphics.drawImage(images, srcX, 0, Graphics.TOP | Graphics.LEFT);
			srcX -= suitWidth;
			
			suitImages[i] = suit;
		}
		
		// load rank images
		for (int i = 0; i < CardRenderer.RANK_COUNT; ++i) {
			Image rank = Image.createImage(rankWidth, rankHeight);
			Graphics imgGraphics = rank.getGraphics();
			imgGraphics.drawImage(images, srcX, 0, Graphics.TOP | Graphics.LEFT);
			srcX -= rankWidth;
			
			rankImages[i] = rank;
		}
	}
	
	private CardRenderer() { }
	
	public void drawCrossed(Graphics graphics) {
		drawEmptySlot(graphics);
		SlotLayout layout = slotLayouts[getSizeIndex()];
		graphics.setColor(0xff0000);
		// The red cross is inset 3 pixels from the slot's inner edges.
		int right = layout.getInnerWidth() - 4;
		int bottom = layout.getInnerHeight() - 4;
		graphics.drawLine(3, 3, right, bottom);
		graphics.drawLine(3, bottom, right, 3);
	}
	
	public void drawEmptySlot(Graphics graphics) {
		SlotLayout layout = slotLayouts[getSizeIndex()];
		int w = layout.getInnerWidth();
		int h = layout.getInnerHeight();
		
		graphics.setColor(0x000000);
		// Only an outline, so the background stays visible.
		graphics.drawRoundRect(1, 1, w - 3, h - 3, 2, 2);
	}
	
	public void drawSlotFrame(Graphics graphics) {
		SlotLayout layout = slotLayouts[getSizeIndex()];
		int w = layout.getInnerWidth();
		int h = layout.getInnerHeight();
		
		graphics.setColor(0x000000);
		// Face-down back: black border, white ring and blue centre, each inset one pixel.
		graphics.fillRect(0, 0, w, h);
		graphics.setColor(0xffffff);
		graphics.fillRect(1, 1, w - 2, h - 2);
		graphics.setColor(0xff);
		graphics.fillRect(2, 2, w - 4, h - 4);
	}

	public void drawCard(Graphics graphics, byte card, boolean drawSelected) {
		SlotLayout layout = slotLayouts[getSizeIndex()];
		int w = layout.getInnerWidth();
		int h = layout.getInnerHeight();
		
		// background
		graphics.setColor(0xffffff);
		// White face, then an outline that is dotted when the card belongs to a drag.
		graphics.fillRect(0, 0, w, h);
		
		// outline
		graphics.setStrokeStyle(drawSelected ? Graphics.DOTTED : Graphics.SOLID);
		graphics.setColor(0);
		graphics.drawRect(0, 0, w - 1, h - 1);
		graphics.setStrokeStyle(Graphics.SOLID);
		
		// rank
		int rank = getRank(card);
		// Rank glyph at the top left, suit glyph to its right on the same row.
		graphics.drawImage(rankImages[rank], layout.getRankX(), layout.getRankY(), Graphics.TOP | Graphics.LEFT);
		
		// suit
        int suit = getSuit(card);
		graphics.drawImage(suitImages[suit], layout.getSuitX(), layout.getSuitY(), Graphics.TOP | Graphics.LEFT);
	}
	
	public void setSizeIndex(int index) {
		this.sizeIndex = index;
	}
	
	public int getSizeIndex() {
		return sizeIndex;
	}
	
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}
	
	public int getSpacing() {
		return spacing;
	}

	public int getSlotWidth() {
		// Depends on sizeIndex, so setSizeIndex must come before layout reads slot widths.
		return slotLayouts[sizeIndex].getWidth();
	}
	
	public int getSlotHeight() {
		// Includes spacing, so slot height follows setSpacing.
		return slotLayouts[sizeIndex].getHeight();
	}

	private static final class SlotLayout {
		
		private final int version = 1;
	
		private final int leftPad;
		private final int rankWidth;
		
		private final int middleGap;
		private final int suitWidth;
		private final int rightPad;
		
		private final int margin;
		private final int width;
		
		private final int rankPad = 1;
		private final int faceHeight = 6;
		private final int suitPad = 1;

		private final int height;
		
		public SlotLayout(int leftPad, int rankWidth, int middleGap, int suitWidth, int rightPad, int margin) {
			this.leftPad = leftPad;
			this.rankWidth = rankWidth;
			this.middleGap = middleGap;
			this.suitWidth = suitWidth;
			this.rightPad = rightPad;
			this.margin = margin;
			
			// Sums the pads, gaps and glyph widths plus two border pixels and the margin, e.g.
			// size 3 gives 1+1+4+1+5+1+1+1 = 15.
			width = 1 + leftPad + rankWidth + middleGap + suitWidth + rightPad + 1 + margin;
			// 10 before spacing; with the default spacing of 9, getHeight returns 19.
			height = 1 + rankPad + faceHeight + 1 + suitPad;
		}
		
		public int getWidth() {
			return width;
		}
		
		public int getHeight() {
			return height + CardRenderer.getInstance().getSpacing();
		}
		
		public int getInnerWidth() {
			// Inner width drops the margin, leaving a gap before the next slot; inner height drops
			// suitPad, e.g. 19 - 1 = 18.
			return getWidth() - margin;
		}
		
		public int getInnerHeight() {
			return getHeight() - suitPad;
		}

		public int getRankX() {
			return 1 + leftPad;
		}
		
		public int getRankY() {
			return 1 + rankPad;
		}

		public int getSuitX() {
			// For size 3 the suit starts at x = 1+1+4+1 = 7, just right of the 4-pixel rank glyph
			// at x = 2.
			return 1 + leftPad + rankWidth + middleGap;
		}
		
		public int getSuitY() {
			return 1 + rankPad;
		}
	}
}
