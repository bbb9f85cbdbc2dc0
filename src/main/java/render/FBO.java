/*
 * Wraps an OpenGL framebuffer object with one 2D texture as its render target. The two-argument
 * constructor attaches a 16-bit depth texture with colour drawing off. The three-argument
 * constructor attaches an RGBA colour texture with linear filtering, which the renderer draws into
 * at reduced size and later samples. Both constructors leave the texture and framebuffer unbound,
 * and free releases both names.
 */
package render;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL30.*;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public class FBO {

	/**
	 * GL names of the framebuffer and its attached texture; callers bind and sample them directly,
	 * and free deletes both.
	 */
	public int fbo, textureID;
	public int width, height;

	public FBO(int width, int height) {
		this.width = width;
		this.height = height;

		fbo = GL30.glGenFramebuffers();
		glBindFramebuffer(GL_FRAMEBUFFER, fbo);

		textureID = glGenTextures();
		glBindTexture(GL_TEXTURE_2D, textureID);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT16,
				width, height, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT,
				(ByteBuffer) null);

		glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
				GL11.GL_NEAREST);
		glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
				GL11.GL_NEAREST);
		glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S,
				GL11.GL_CLAMP);
		glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T,
				GL11.GL_CLAMP);

		glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT,
				GL_TEXTURE_2D, textureID, 0);

		// With only a depth attachment there is no colour buffer to write to, so colour output is
		// switched off for this framebuffer.
		glDrawBuffer(GL_NONE);

		if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE)
			System.out.println("framebuffer error");

		glBindTexture(GL_TEXTURE_2D, 0);

		glBindFramebuffer(GL_FRAMEBUFFER, 0);

		// This runs after the default framebuffer is rebound, so it sets the window's draw buffer,
		// not this object's.
		GL11.glDrawBuffer(GL11.GL_FRONT);
	}

	/**
	 * The flag's value is never read; passing any boolean selects this colour-texture variant.
	 */
	public FBO(int width, int height, boolean flag) {
		this.width = width;
		this.height = height;

		textureID = glGenTextures();
		glBindTexture(GL_TEXTURE_2D, textureID);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height,
				0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);

		glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
				GL11.GL_LINEAR);
		glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
				GL11.GL_LINEAR);
		glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S,
				GL12.GL_CLAMP_TO_EDGE);
		glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T,
				GL12.GL_CLAMP_TO_EDGE);

		fbo = GL30.glGenFramebuffers();
		glBindFramebuffer(GL_FRAMEBUFFER, fbo);

		glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
				GL_TEXTURE_2D, textureID, 0);

		int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
		if (glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE)
			System.out.println("framebuffer error" + status);

		glBindTexture(GL_TEXTURE_2D, 0);

		glBindFramebuffer(GL_FRAMEBUFFER, 0);
	}

	public void free() {
		GL30.glDeleteFramebuffers(fbo);
		glDeleteTextures(textureID);
	}
}
