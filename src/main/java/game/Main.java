/*
 * builds renderer settings from defaults, overrides them with command-line flags and starts the
 * renderer, or prints usage when any flag fails to parse.
 */
package game;

import java.awt.Dimension;

import render.Renderer;
import render.Settings;

public class Main {

	public static void main(String[] args) {
		Settings settings = new Settings();
		settings.resolution = new Dimension(1280, 720);
		settings.resolutionModifier = 0.25;
		settings.volume = 1.0;
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("--fullscreen"))
					settings.fullscreen = true;
				else if (args[i].equals("--resolution")) {
					// "1920x1080" splits into two numbers; a missing value or part throws an
					// exception caught below.
					String[] size = args[++i].split("x");
					settings.resolution = new Dimension(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
				} else if (args[i].equals("--scale"))
					settings.resolutionModifier = Double.parseDouble(args[++i]);
				else if (args[i].equals("--volume"))
					settings.volume = Double.parseDouble(args[++i]);
				else
					throw new IllegalArgumentException(args[i]);
			}
		} catch (RuntimeException e) {
			// any unknown flag or bad number ends the program here without opening the renderer.
			System.out.println("usage: [--fullscreen] [--resolution WIDTHxHEIGHT] [--scale F] [--volume F]");
			return;
		}
		new Renderer(settings).run();
	}
}
