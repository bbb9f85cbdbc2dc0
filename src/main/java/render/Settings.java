/*
 * Holds display and volume options; DEBUG is a compile-time constant.
 */
package render;

import java.awt.Dimension;

public class Settings {
	public boolean fullscreen;
	public Dimension resolution;
	public double resolutionModifier;
	public double volume;

	public static final boolean DEBUG = false;

}
