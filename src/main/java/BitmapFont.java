/*
 * Draws text from one font image that holds five stacked rows of glyphs, using glyph widths read
 * from a separate resource. The constructor keeps a clip rectangle and loads the font; charIndex
 * maps each character to a glyph number that drawString and stringWidth then use.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Спрайтовий растровий шрифт.
 */
public final class BitmapFont
{
	/**
	 * These are cumulative x positions: glyph n spans glyphOffsets[n] to glyphOffsets[n+1]. The
	 * 194 widths fill entries 1..194, and entries 224 and 225 stay 0, so glyph 224 has zero width.
	 */
	private short[] glyphOffsets =null;
	private Image fontImage =null;
	private byte rowHeight =0;

	/** clipping rectangle */
	private final int clipX, clipY, clipHeight, clipWidth;

	/** Діапазон кирилиці (А..я) у Unicode */
	public static short cyrillicStart =1040;
	public static short cyrillicEnd =1103;
	
	public BitmapFont(final int x, final int y, final int width, final int height)
	{	glyphOffsets =null;
		fontImage =null;

		clipX = x;
		clipY = y;
		clipHeight = height;
		clipWidth = width;

		loadFont((byte)1);
	}
	
	private int charIndex(final char c) {
		// Printable ASCII maps to glyphs 0..94 ('A', 65, gives 33). The extra symbols take
		// 95..126, Cyrillic 1040..1103 takes 127..190, and everything else maps to glyph 224.
		if ( c >= 32 && c <= 126 ) return (c-32); //Базові ASCII
		else if (c >= cyrillicStart && c <= cyrillicEnd) return (32 + (c - cyrillicStart) + 95); // Кирилиця
		else if (c < 32) return (glyphOffsets.length-2); // контрольні коди непечатаємі 
		else {
			// Додаткові символи, розміщені одразу після базових ASCII
			final int j;
			if ((j = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457"
				.indexOf(c))>=0) return 95 + j;
				return (glyphOffsets.length-2); // невідомий символ
			}	
		}

	private void loadFont(final byte index)
	{	glyphOffsets =new short[226];
	
		glyphOffsets[0] =0;
	
		// Непечатаемые
		glyphOffsets[224] =0;
		glyphOffsets[225] =0;
		
		try {
		
			//Картинка
			fontImage = Image.createImage("/Font.png");
			
			//Ширини гліфів
			InputStream is = getClass().getResourceAsStream("/Font.width");
			int cnt;
			byte[] widths = new byte[194];
			is.read(widths);
			is.close();
					
            // Перетворюємо ширини на накопичені зсуви гліфів
            for (cnt =0; cnt<widths.length; ) glyphOffsets[1+cnt] = (short) (glyphOffsets[cnt++] + widths[cnt-1]);
				
			// The image stacks five rows of glyphs, so one row is a fifth of its height.
			rowHeight = (byte)(fontImage.getHeight() / 5);
		} catch (Exception e) {}		
		return;
	}

	public final void drawString(final Graphics g, final String str, int x, final int y)
	{	int offset, space, row;
		for (int charID, i =0; i<str.length(); i++)
		{
			charID = charIndex ( str.charAt(i) );
			offset = glyphOffsets[charID];
			final int charWidth = glyphOffsets[charID+1] - offset;

			// This determines in which row the character is
			if (charID < 44) {
				row = 0;
				space = 0;
			} else if (charID < 84) {
				row = 1;
				space = glyphOffsets[44]; }
			else if (charID < 127) {
				row = 2;
				space = glyphOffsets[84];}
			else if (charID < 155) {
				row = 3;
				space = glyphOffsets[127];}
			else {
				row = 4;
				space = glyphOffsets[155];
			}
		
			// The clip shows one glyph cell while the whole image is drawn shifted. It moves left
			// by the glyph's offset within its row and up by row*rowHeight, so glyph 127 draws
			// exactly at x.
			g.setClip(x, y, charWidth, rowHeight);
			g.drawImage(fontImage, x + space - offset, y - (rowHeight * row), Graphics.LEFT | Graphics.TOP);
			x += charWidth + 1;
		}
		// Restores the constructor's clip rectangle, not any clip the caller had set.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private int charWidth(final char c)
	{	int i =1+charIndex ( c );
		// The +1 matches the one-pixel gap drawString adds after each glyph.
		return glyphOffsets[i--] - glyphOffsets[i] +1;
	}
	
	public final int stringWidth(final String str)
	{	int w =0;
		for (int i =0; i<str.length(); i++) w += charWidth(str.charAt(i));
		return w;
	}
}
