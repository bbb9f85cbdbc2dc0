/*
 * Opens the GLFW window, builds the GPU resources and runs the frame loop that draws the game.
 * Each frame updates the Game and paints score, battery and Geiger text into an offscreen Java2D
 * image. It then renders the same full-screen quad twice: first the scene shader draws into the
 * low-resolution FBO, then the texture shader draws to the window, sampling the FBO image, the UI
 * image and a noise texture. run is the entry point; it calls init before loop and frees the GL
 * objects in its finally block. The loop sleeps to hold roughly 30 frames per second.
 */
package render;

import static org.lwjgl.glfw.Callbacks.*;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.system.MemoryUtil.NULL;

import game.Game;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.vecmath.Vector3f;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWKeyCallback;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL;

import sound.Sound;

public class Renderer {

	private GLFWErrorCallback errorCallback;
	private GLFWKeyCallback keyCallback;
	private long window;
	private int vertexCount;
	private int vaoId;
	private int vboId;
	private InputHandler input;
	private GLSLProgram shader;
	private GLSLProgram textureShader;
	private long tick;
	private Texture noise;
	private Texture ui;
	private FBO fbo;

	private int windowWidth = 1280;
	private int windowHeight = 720;
	private int fboWidth = windowWidth / 4;
	private int fboHeight = windowHeight / 4;
	private Game game;
	private final int uiImgSize = 512;
	private Settings settings;
	private Sound sound;

	public Renderer(Settings config) {
		settings = config;
		windowWidth = config.resolution.width;
		windowHeight = config.resolution.height;
		// The scene is rendered at a fraction of the window size and scaled up later; for example
		// 1280 × 720 with a modifier of 0.25 gives a 320 × 180 target, and the cast truncates
		// toward zero.
		fboWidth = (int) (windowWidth * config.resolutionModifier);
		fboHeight = (int) (windowHeight * config.resolutionModifier);

		sound = new Sound(settings.volume);
	}

	/**
	 * starts running the program
	 */
	public void run() {
		try {
			init();
			loop();

			glfwDestroyWindow(window);
			keyCallback.free();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// fbo is the last GL object init creates, so a non-null fbo means the shaders, noise
			// texture and quad buffers also exist; if init failed earlier, only GLFW termination
			// and the error callback release run.
			if (fbo != null) {
				shader.free();
				textureShader.free();
				noise.free();
				fbo.free();
				glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
				glDeleteBuffers(vboId);
				glBindVertexArray(0);
				glDeleteVertexArrays(vaoId);
			}
			glfwTerminate();
			errorCallback.free();
		}
	}

	/**
	 * gets the window and all needed resources
	 */
	private void init() {
		glfwSetErrorCallback(errorCallback = GLFWErrorCallback.createPrint(System.err));

		if (!glfwInit())
			throw new IllegalStateException("Unable to initialize GLFW");

		glfwDefaultWindowHints();
		// The window stays hidden until it has been positioned and its GL context made current.
		glfwWindowHint(GLFW_VISIBLE, GL_FALSE);
		glfwWindowHint(GLFW_RESIZABLE, GL_FALSE);
		window = glfwCreateWindow(windowWidth, windowHeight, "Scrubber",
				settings.fullscreen ? glfwGetPrimaryMonitor() : NULL, NULL);
		if (window == NULL)
			throw new RuntimeException("Failed to create the GLFW window");

		if (settings.fullscreen)
			glfwSetInputMode(window, GLFW_CURSOR, GLFW_CURSOR_HIDDEN);

		GLFWVidMode vidmode = glfwGetVideoMode(glfwGetPrimaryMonitor());
		// Windowed mode centres on the primary monitor; a 1920 × 1080 screen with a 1280 × 720
		// window puts it at (320, 180).
		if (!settings.fullscreen)
			glfwSetWindowPos(window,
					(vidmode.width() - windowWidth) / 2,
					(vidmode.height() - windowHeight) / 2);

		glfwMakeContextCurrent(window);
		// Swap interval 0 turns off vsync, so frame pacing comes only from the sleep at the end of
		// the loop.
		glfwSwapInterval(0);
		glfwShowWindow(window);

		// Must follow glfwMakeContextCurrent; every GL call after it needs capabilities bound to
		// this thread's current context.
		GL.createCapabilities();

		setupQuad();

		shader = new GLSLProgram("shaders/vertex.vert",
				"shaders/fragment.frag");
		textureShader = new GLSLProgram("shaders/vertex.vert",
				"shaders/textureRender.frag");
		tick = 0;

		noise = Texture.getTexture("noise.png");
		ui = new Texture(new BufferedImage(uiImgSize, uiImgSize,
				BufferedImage.TYPE_INT_ARGB));

		fbo = new FBO(fboWidth, fboHeight, true);

		glfwSetKeyCallback(window, keyCallback = new InputHandler());
		// glfwSetErrorCallback returns the previously installed callback, the one created at the
		// start of init, which is freed here while the new one is kept in errorCallback.
		glfwSetErrorCallback(errorCallback = GLFWErrorCallback.createPrint(System.err)).free();
		game = new Game(noise, window, sound, this);
	}

	/**
	 * sets up the quad that the resulting image is scaled on
	 */
	public void setupQuad() {
		// Six vertices of three floats each form two triangles covering clip space from -1 to 1,
		// so the quad fills whatever viewport is active; vertexCount becomes 18 / 3 = 6.
		float vertices[] = { -1.0f, 1.0f, 0.0f, -1.0f, -1.0f, 0.0f, 1.0f,
				-1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f, -1.0f, 1.0f,
				0.0f, };

		FloatBuffer verticesBuffer = BufferUtils
				.createFloatBuffer(vertices.length);
		verticesBuffer.put(vertices);
		verticesBuffer.flip();
		vertexCount = vertices.length / 3;

		vaoId = glGenVertexArrays();
		glBindVertexArray(vaoId);
		glEnableVertexAttribArray(0);

		vboId = glGenBuffers();
		glBindBuffer(GL_ARRAY_BUFFER, vboId);
		glBufferData(GL_ARRAY_BUFFER, verticesBuffer, GL_STATIC_DRAW);
		// Attribute 0 reads three tightly packed floats per vertex from the bound buffer; the VAO
		// records this source, so unbinding the array buffer afterwards does not detach it.
		glVertexAttribPointer(0, 3, GL_FLOAT, false, 0, 0);
		glBindBuffer(GL_ARRAY_BUFFER, 0);

		glBindVertexArray(0);
	}

	/**
	 * the game loop
	 */
	private void loop() {
		// Set the clear color
		glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

		// Uniform locations are looked up once before the loop; a name the linked shader does not
		// use yields -1, and GL ignores uniform calls made with that location.
		int tickID = glGetUniformLocation(shader.getProgramID(), "tick");
		int playerPosID = glGetUniformLocation(shader.getProgramID(),
				"playerPos");
		int positionsID = glGetUniformLocation(shader.getProgramID(),
				"positions");
		int playerForwardID = glGetUniformLocation(shader.getProgramID(),
				"playerForward");
		int playerUpID = glGetUniformLocation(shader.getProgramID(),
				"playerUp");
		int forwardsID = glGetUniformLocation(shader.getProgramID(), "forwards");
		int upsID = glGetUniformLocation(shader.getProgramID(), "ups");
		int entitiesID = glGetUniformLocation(shader.getProgramID(), "entities");
		int numEntitiesID = glGetUniformLocation(shader.getProgramID(),
				"numEntities");
		int nextNodePosID = glGetUniformLocation(shader.getProgramID(),
				"nextNodePos");
		int playerSpeedID = glGetUniformLocation(shader.getProgramID(),
				"playerSpeed");
		int rollVelID = glGetUniformLocation(shader.getProgramID(),
				"rollVel");
		int pitchVelID = glGetUniformLocation(shader.getProgramID(),
				"pitchVel");
		int yawVelID = glGetUniformLocation(shader.getProgramID(),
				"yawVel");
		int batteryID = glGetUniformLocation(shader.getProgramID(),
				"battery");
		int windowSizeIDFrag = glGetUniformLocation(shader.getProgramID(),
				"windowSize");
		int shakeID = glGetUniformLocation(shader.getProgramID(), "shake");
		int shakeTickID = glGetUniformLocation(shader.getProgramID(),
				"shakeTick");
		int texLoc = glGetUniformLocation(textureShader.getProgramID(), "tex");
		int uiLoc = glGetUniformLocation(textureShader.getProgramID(), "ui");
		int noisePLoc = glGetUniformLocation(textureShader.getProgramID(),
				"noiseP");
		int windowSizeID = glGetUniformLocation(textureShader.getProgramID(),
				"windowSize");
		int uiImgSizeID = glGetUniformLocation(textureShader.getProgramID(),
				"uiImgSize");
		int radioDisID = glGetUniformLocation(textureShader.getProgramID(),
				"radioDis");
		int nodeTakenID = glGetUniformLocation(textureShader.getProgramID(),
				"nodeTakenTick");
		int tickID2 = glGetUniformLocation(textureShader.getProgramID(), "tick");
		int gameOverID = glGetUniformLocation(textureShader.getProgramID(),
				"gameOver");

		long start = System.nanoTime();
		double frameTime = 0;
		double fps = -1;
		boolean gameOver = false;
		// Run until window should close
		while (!glfwWindowShouldClose(window)) {
			long t0 = System.nanoTime();
			// Seconds since the loop began, e.g. 2,500,000,000 ns gives 2.5; it feeds the tick
			// uniforms of both shaders.
			float elapsed = (float) ((System.nanoTime() - start) / 1000000000.0);

			InputHandler.update();
			glfwPollEvents();

			// Once game.update reports the end, gameOver stays true and the game is no longer
			// updated; Escape then closes the window and Enter replaces the Game with a fresh one.
			if (!gameOver)
				gameOver |= game.update(window, elapsed);
			else {
				sound.stopMusic();
				if (InputHandler.down(GLFW_KEY_ESCAPE))
					GLFW.glfwSetWindowShouldClose(window, true);
				if (InputHandler.down(GLFW_KEY_ENTER)) {
					gameOver = false;
					game = new Game(noise, window, sound, this);
				}
			}

			// A new 512 × 512 ARGB image is painted every frame and handed to the ui texture,
			// which the texture shader samples on unit 1.
			BufferedImage uiImg = new BufferedImage(uiImgSize, uiImgSize,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) uiImg.getGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
			g.setFont(Fonts.mainFont30);
			g.setColor(new Color(0, 0, 255, 0));
			g.fillRect(0, 0, uiImg.getWidth(), uiImg.getHeight());
			g.setColor(Color.WHITE);
			g.drawString("Score: " + game.getPlayer().getScore(), 50, 50);
			// Battery is a fraction scaled to a percent and truncated, e.g. 0.756 shows as 75%.
			g.drawString("Battery: " + (int) (game.getPlayer().getBattery() * 100) + "%", 50, 100);
			g.drawString("Geiger: " + (int) game.getRadioDis(), 50, 150);
			if(gameOver) {
				g.drawString("GAME OVER", 50, 200);
				g.drawString("Press Enter to Restart", 50, 250);
			}
			g.dispose();
			ui.changeImage(uiImg);

			// First pass: noise sits on unit 0 while the scene shader draws into the offscreen
			// framebuffer at its reduced size.
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			glBindTexture(GL_TEXTURE_2D, noise.textureID);

			glBindFramebuffer(GL_FRAMEBUFFER, fbo.fbo);
			glViewport(0, 0, fbo.width, fbo.height);

			// clear framebuffer and z-buffer
			glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

			shader.enable();

			glUniform1f(tickID, elapsed);

			Vector3f camPos = game.getPlayerPos();
			Vector3f forward = game.getPlayer().getForward();
			Vector3f up = game.getPlayer().getUp();
			glUniform1f(rollVelID, game.getPlayer().getRollVel());
			glUniform1f(pitchVelID, game.getPlayer().getPitchVel());
			glUniform1f(yawVelID, game.getPlayer().getYawVel());
			glUniform1f(batteryID, game.getPlayer().getBattery());
			Vector3f nextNodePos = game.getNextNodePos();
			glUniform3f(nextNodePosID, nextNodePos.x, nextNodePos.y,
					nextNodePos.z);
			glUniform1f(playerSpeedID, game.getPlayerSpeed());
			glUniform3f(playerPosID, camPos.x, camPos.y, camPos.z);
			glUniform3f(playerForwardID, forward.x, forward.y, forward.z);
			glUniform3f(playerUpID, up.x, up.y, up.z);
			glUniform2f(windowSizeIDFrag, windowWidth, windowHeight);
			glUniform1f(shakeID, game.getPlayer().getShake());
			glUniform1f(shakeTickID, game.getPlayer().getShakeTick());

			glBindVertexArray(vaoId);
			glDrawArrays(GL_TRIANGLES, 0, vertexCount);
			glBindVertexArray(0);
			shader.disable();

			// Second-pass inputs: the FBO colour texture on unit 0, the UI image on unit 1 and
			// noise on unit 2, matching the sampler values set below.
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			glBindTexture(GL_TEXTURE_2D, fbo.textureID);
			GL13.glActiveTexture(GL13.GL_TEXTURE1);
			glBindTexture(GL_TEXTURE_2D, ui.textureID);
			GL13.glActiveTexture(GL13.GL_TEXTURE2);
			glBindTexture(GL_TEXTURE_2D, noise.textureID);

			// Back to the window at full size, so the same quad stretches the low-resolution image
			// across the whole viewport.
			glBindFramebuffer(GL_FRAMEBUFFER, 0);
			glViewport(0, 0, windowWidth, windowHeight);

			textureShader.enable();

			glUniform1i(texLoc, 0);
			glUniform1i(uiLoc, 1);
			glUniform1i(noisePLoc, 2);
			glUniform2f(windowSizeID, windowWidth, windowHeight);
			glUniform1f(uiImgSizeID, uiImgSize);
			glUniform1f(radioDisID, game.getRadioDis());
			glUniform1f(nodeTakenID, game.getPlayer().getNodeTakenTick());
			glUniform1f(tickID2, elapsed);
			glUniform1f(gameOverID, gameOver ? 1f : 0f);

			glBindVertexArray(vaoId);
			glDrawArrays(GL_TRIANGLES, 0, vertexCount);
			glBindVertexArray(0);

			textureShader.disable();

			// Unit 2 is still the active unit here, so this unbinds the noise texture from it.
			glBindTexture(GL_TEXTURE_2D, 0);

			// Swap buffers
			glfwSwapBuffers(window);

			tick++;
			// If the frame took under 33.33 ms the remainder is slept away; a 10 ms frame sleeps
			// (long) 23.33 = 23 ms, and slower frames are not delayed.
			frameTime = (System.nanoTime() - t0) / 1000000000.0;
			// cap the loop at roughly 30 frames per second
			if (frameTime * 1000 < 33.33) {
				try {
					Thread.sleep((long) (33.33 - frameTime * 1000));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			fps = 1000.0 / ((System.nanoTime() - t0) / 1000000.0);
		}

		glBindTexture(GL_TEXTURE_2D, 0);
		System.exit(0);
	}
}
