/*
 * Loads a TrueType font from a classpath resource beside this class and keeps a 30-point derived
 * copy in a static field, filled when the class is first initialised.
 */
package render;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

public class Fonts {

	public static final String mainFont = "transamerica.ttf";
	public static Font mainFont30 = loadFont(mainFont, 30);

	private static Font loadFont(String path, float size)
	{
		InputStream is = Fonts.class.getResourceAsStream(path);
		Font font = null;
		try (is) {
			font = Font.createFont(java.awt.Font.TRUETYPE_FONT, is);
		} catch (FontFormatException | IOException e) {
			e.printStackTrace();
		}
		return font.deriveFont(size);
	}
}
