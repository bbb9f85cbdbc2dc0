/*
 * Wraps one GL 2D texture with repeating, linearly filtered sampling, and keeps a CPU copy of its
 * ARGB pixels. The constructor sets the sampling state and then uploads through changeImage, which
 * can be called again later to replace the image. getTexture builds one from an image resource.
 */
package render;

import static org.lwjgl.opengl.GL11.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;

public class Texture {

	public int textureID;
	public int width, height;
	// kept, so that GLSLFunctions.texture samples on the CPU what the shader samples
	public int[] pixels;
	// reused: the HUD changes the image every frame
	private ByteBuffer buffer;

	public Texture(BufferedImage image) {
		textureID = glGenTextures();
		glBindTexture(GL_TEXTURE_2D, textureID);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		changeImage(image);
	}

	public static Texture getTexture(String name) {
		try (InputStream is = Texture.class.getResourceAsStream(name)) {
			return new Texture(ImageIO.read(is));
		} catch (IOException e) {
			throw new RuntimeException("could not load " + name, e);
		}
	}

	/**
	 * uploads the image as RGBA, its first row at texture coordinate 0
	 */
	public void changeImage(BufferedImage image) {
		width = image.getWidth();
		height = image.getHeight();
		pixels = image.getRGB(0, 0, width, height, null, 0, width);
		// The buffer is sized in bytes, 4 per pixel, so a 64 by 64 image needs 16384, and it is
		// only reallocated when that count changes.
		if (buffer == null || buffer.capacity() != width * height * 4)
			buffer = BufferUtils.createByteBuffer(width * height * 4);
		buffer.clear();
		// Each ARGB int is reordered into R, G, B, A bytes, so 0xff336699 gives 0x33, 0x66, 0x99,
		// 0xff. The casts keep the low 8 bits, so the sign of the shifts doesn't matter.
		for (int argb : pixels)
			buffer.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >> 24));
		// Sets the limit to the bytes just written and the position to 0, so the upload reads
		// exactly one image.
		buffer.flip();
		glBindTexture(GL_TEXTURE_2D, textureID);
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, buffer);
		glBindTexture(GL_TEXTURE_2D, 0);
	}

	public void free() {
		glDeleteTextures(textureID);
	}
}
