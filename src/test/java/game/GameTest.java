/*
 * Drives a real Game in a hidden 64 by 64 GLFW window: keys go in through InputHandler.invoke as
 * GLFW would call it, and each step is a call to Game.update. The window, the noise texture and a
 * Sound at volume 0 are static and made once. After each test, releaseKeys clears the keys and the
 * window's close flag so that tests don't carry state into each other. newGame picks games by
 * their starting distance to the node.
 */
package game;

import static org.junit.Assert.*;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.vecmath.Vector3f;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;

import render.Fonts;
import render.GLSLProgram;
import render.InputHandler;
import render.Texture;
import sound.Sound;

/**
 * one test for each thing the player does, through a real Game with its Track, Aircraft, Sound and noise Texture
 */
public class GameTest {

	static long window;
	static Texture noise;
	private static Sound sound;
	private static InputHandler input = new InputHandler();

	@BeforeClass
	public static void openHiddenWindow() {
		// RulesTest calls this directly as well, and the statics outlive one test class, so a
		// second call keeps the window that is already open.
		if (window != 0)
			return;
		assertTrue(glfwInit());
		glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
		window = glfwCreateWindow(64, 64, "Scrubber test", 0, 0);
		glfwMakeContextCurrent(window);
		// GL calls from this thread need the capabilities made here, so this comes before the
		// texture is loaded.
		GL.createCapabilities();
		noise = Texture.getTexture("noise.png");
		sound = new Sound(0);
	}

	@After
	public void releaseKeys() {
		Arrays.fill(InputHandler.keys, false);
		InputHandler.update();
		// escapeClosesTheWindow leaves this flag set.
		glfwSetWindowShouldClose(window, false);
	}

	private static void press(int key) {
		// The arguments follow GLFW's key callback: window, key, scancode, action, mods.
		input.invoke(window, key, 0, GLFW_PRESS, 0);
	}

	private static void release(int key) {
		input.invoke(window, key, 0, GLFW_RELEASE, 0);
	}

	private static Game newGame(boolean atNode) {
		Game game;
		// Keeps constructing games until the start's distance to the node agrees with atNode, with
		// 7 or less counting as at the node.
		do {
			game = new Game(noise, window, sound, null);
		} while ((game.getRadioDis() <= 7) != atNode);
		return game;
	}

	@Test
	public void startCompilesTheShadersAndLoadsTheResources() {
		new GLSLProgram("shaders/vertex.vert", "shaders/fragment.frag").free();
		new GLSLProgram("shaders/vertex.vert", "shaders/textureRender.frag").free();
		assertEquals(256, noise.width);
		assertNotNull(Fonts.mainFont30);
	}

	@Test
	public void flyWithShiftCtrlArrowsAndAD() {
		Game game = newGame(false);
		Vector3f start = game.getPlayerPos();
		Vector3f forward = game.getPlayer().getForward();
		press(GLFW_KEY_LEFT_SHIFT);
		game.update(window, 0);
		float speed = game.getPlayerSpeed();
		assertTrue(speed > 0);
		Vector3f moved = game.getPlayerPos();
		moved.sub(start);
		// This is the cosine between the displacement and the forward vector, so 1 means the move
		// lay straight along forward.
		assertEquals(1, moved.dot(forward) / moved.length(), 1e-4);

		release(GLFW_KEY_LEFT_SHIFT);
		press(GLFW_KEY_LEFT_CONTROL);
		game.update(window, 0);
		assertTrue(game.getPlayerSpeed() < speed);
		release(GLFW_KEY_LEFT_CONTROL);

		// roll turns up only, pitch both, yaw forward only
		int[][] turns = { { GLFW_KEY_LEFT, 1, 0 }, { GLFW_KEY_UP, 1, 1 }, { GLFW_KEY_A, 0, 1 } };
		for (int[] turn : turns) {
			Vector3f up = game.getPlayer().getUp();
			forward = game.getPlayer().getForward();
			press(turn[0]);
			game.update(window, 0);
			release(turn[0]);
			assertEquals(turn[1] == 1, !up.epsilonEquals(game.getPlayer().getUp(), 1e-6f));
			assertEquals(turn[2] == 1, !forward.epsilonEquals(game.getPlayer().getForward(), 1e-6f));
			for (int i = 0; i < 200; i++)
				game.update(window, 0);
		}
	}

	@Test
	public void flyingStraightOnHitsTheWorld() {
		Game game = newGame(false);
		press(GLFW_KEY_LEFT_SHIFT);
		// Shift stays held, and the loop ends at the first shake or after 1500 frames.
		for (int frame = 0; frame < 1500 && game.getPlayer().getShake() == 0; frame++)
			game.update(window, frame);
		assertTrue(game.getPlayer().getShake() > 0);
		assertEquals(0, game.getPlayerSpeed(), 0);

		// below 0 as above it: this node lies 0.23 beside the solid cell (-225, -170, 1350), which stops the craft at once
		Vector3f node = new Vector3f(-223.77077f, -169.40097f, 1351.0326f);
		// Vector3f.equals compares components exactly, so this waits for a start at exactly that
		// node.
		do {
			game = new Game(noise, window, sound, null);
		} while (!game.getPlayerPos().equals(node));
		game.update(window, 0);
		assertEquals(0, game.getPlayerSpeed(), 0);
	}

	@Test
	public void reachingTheNodeScoresAndHandsTheNext() {
		Game game = newGame(true);
		Vector3f node = game.getNextNodePos();
		game.update(window, 0);
		assertEquals(100, game.getPlayer().getScore());
		// assertNotSame checks object identity, not coordinates.
		assertNotSame(node, game.getNextNodePos());
	}

	@Test
	public void geigerMeasuresTheDistanceToTheNode() {
		Game game = newGame(false);
		Vector3f disv = game.getPlayerPos();
		disv.sub(game.getNextNodePos());
		assertEquals(disv.length(), game.getRadioDis(), 1e-4);
	}

	@Test
	public void theBatteryDrainsToGameOver() {
		Game game = newGame(false);
		int frames = 1;
		while (!game.update(window, frames) && frames < 5000)
			frames++;
		// update returns true at game over, and 5000 only caps the loop; the drain must take 1800
		// frames, give or take 2.
		assertEquals(1800, frames, 2);
	}

	@Test
	public void hudIsDrawnInTheGameFontAndUploaded() {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setFont(Fonts.mainFont30);
		g.setColor(Color.WHITE);
		g.drawString("Score", 0, 40);
		g.dispose();
		// The texture is created at the same 64 by 64 size, so changeImage reuses its buffer.
		Texture ui = new Texture(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB));
		ui.changeImage(img);
		ByteBuffer uploaded = BufferUtils.createByteBuffer(64 * 64 * 4);
		glBindTexture(GL_TEXTURE_2D, ui.textureID);
		glGetTexImage(GL_TEXTURE_2D, 0, GL_RGBA, GL_UNSIGNED_BYTE, uploaded);
		ui.free();
		int drawn = 0;
		for (int i = 0; i < 64 * 64; i++) {
			// i walks row by row: i = 65 is pixel (1, 1), and its alpha byte sits at 263, matching
			// the order in which changeImage uploads.
			int alpha = img.getRGB(i % 64, i / 64) >>> 24;
			assertEquals(alpha, uploaded.get(i * 4 + 3) & 0xff);
			drawn += alpha > 0 ? 1 : 0;
		}
		assertTrue(drawn > 50);
	}

	@Test
	public void escapeClosesTheWindow() {
		Game game = newGame(false);
		press(GLFW_KEY_ESCAPE);
		game.update(window, 0);
		assertTrue(glfwWindowShouldClose(window));
	}

	@Test
	public void pPrintsThePositionAsATrackLine() {
		Game game = newGame(false);
		Vector3f p = game.getPlayerPos();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed));
		try {
			press(GLFW_KEY_P);
			game.update(window, 0);
		} finally {
			// Runs even if update throws, so System.out is always put back.
			System.setOut(out);
		}
		// The expected text is exact, including the space before each comma and one platform line
		// separator.
		assertEquals("nodes.add(new Vector3f(" + p.x + "f ," + p.y + "f ," + p.z + "f ));" + System.lineSeparator(), printed.toString());
	}
}
