/*
 * Links a shader program from a vertex shader and a fragment shader whose GLSL source comes from
 * classpath resources, and every call needs a current GL context. The constructor compiles both
 * stages through compile, attaches them, binds attribute 0, links and then throws with the info
 * log if linking failed. enable and disable switch the current program, and free deletes it.
 */
package render;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL20.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class GLSLProgram {

	private int programID;

	public GLSLProgram(String vertexPath, String fragmentPath) {
		programID = glCreateProgram();
		int vertex = compile(vertexPath, GL_VERTEX_SHADER);
		int fragment = compile(fragmentPath, GL_FRAGMENT_SHADER);
		glAttachShader(programID, vertex);
		glAttachShader(programID, fragment);
		// the quad's position, as Renderer's glVertexAttribPointer(0, ...)
		glBindAttribLocation(programID, 0, "position");
		// The attribute binding above only takes effect at link, so it has to come before this
		// call.
		glLinkProgram(programID);
		// only flagged while attached: they go with the program
		glDeleteShader(vertex);
		glDeleteShader(fragment);
		if (glGetProgrami(programID, GL_LINK_STATUS) == GL_FALSE)
			throw new RuntimeException("could not link " + fragmentPath + ": " + glGetProgramInfoLog(programID));
	}

	private static int compile(String path, int type) {
		String source;
		// A relative path resolves against this class's package, so shaders/vertex.vert is looked
		// up under render.
		try (InputStream is = GLSLProgram.class.getResourceAsStream(path)) {
			source = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("could not load " + path, e);
		}
		int shader = glCreateShader(type);
		glShaderSource(shader, source);
		glCompileShader(shader);
		if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE)
			throw new RuntimeException("could not compile " + path + ": " + glGetShaderInfoLog(shader));
		return shader;
	}

	public int getProgramID() {
		return programID;
	}

	public void enable() {
		glUseProgram(programID);
	}

	public void disable() {
		glUseProgram(0);
	}

	public void free() {
		glDeleteProgram(programID);
	}
}
