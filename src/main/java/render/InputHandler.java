/*
 * Records the down state of each key from GLFW callbacks, and keeps a snapshot from the last
 * update call. That snapshot lets callers detect press and release edges.
 */
package render;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWKeyCallback;

public class InputHandler extends GLFWKeyCallback {

	private static int index = 0, prevIndex = 1;
	public static boolean[] keys = new boolean[65535];
	public static boolean[] previousKeys = new boolean[65535];

	@Override
	public void invoke(long window, int key, int scancode, int action, int mods) {
		invokeSync(key, action);
	}

	private synchronized static void invokeSync(int key, int action) {
		if (key >= 0 && key < keys.length) {
			// A repeat action still counts as held; key codes outside the array, such as negative
			// ones, are ignored.
			keys[key] = action != GLFW.GLFW_RELEASE;
		}
	}

	public synchronized static void update() {
		// Edges are measured against this snapshot, so pressed stays true until the next update.
		previousKeys = keys.clone();
	}

	public synchronized static boolean up(int key) {
		return !keys[key];
	}

	public synchronized static boolean down(int key) {
		return keys[key];
	}

	public synchronized static boolean pressed(int key) {
		if (!previousKeys[key] && keys[key])
			return true;
		return false;
	}

	public synchronized static boolean released(int key) {
		if (previousKeys[key] && !keys[key])
			return true;
		return false;
	}
}
