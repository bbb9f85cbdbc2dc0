/*
 * scalar, vector, texture and signed-distance helpers written as GLSL defines them; the distance
 * functions return a negative value inside a shape, zero on its surface and a positive value
 * outside, and texture reads wrapped texels through texel and blends four of them bilinearly.
 */
package game;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import render.Texture;

/**
 * the functions of GLSL with GLSL's meaning, so that the game tests the same world that the fragment shader draws
 */
public class GLSLFunctions {

	public static float smoothstep(float edge0, float edge1, float x) {
		// t runs from 0 at edge0 to 1 at edge1; for example edge0 0, edge1 2 and x 1 give t 0.5
		// and a result of 0.5.
		float t = clamp((x - edge0) / (edge1 - edge0), 0, 1);
		return t * t * (3 - 2 * t);
	}

	public static float clamp(float x, float minVal, float maxVal) {
		return min(max(x, minVal), maxVal);
	}

	public static float mix(float x, float y, float a) {
		return x * (1 - a) + y * a;
	}

	public static float mod(float x, float y) {
		// floor makes the result take the sign of y, unlike Java's %; for example mod(-1, 4) is -1
		// - 4 * -1 = 3.
		return x - y * (float) Math.floor(x / y);
	}

	public static float trunc(float x) {
		// rounds toward zero, so trunc(-1.7) is -1 and trunc(1.7) is 1.
		return (float) (x < 0 ? Math.ceil(x) : Math.floor(x));
	}

	public static float abs(float x) {
		return Math.abs(x);
	}

	public static float min(float x, float y) {
		return Math.min(x, y);
	}

	public static float max(float x, float y) {
		return Math.max(x, y);
	}

	public static float sin(double x) {
		return (float) Math.sin(x);
	}

	public static float cos(double x) {
		return (float) Math.cos(x);
	}

	public static Vector3f reflect(Vector3f i, Vector3f n) {
		// builds i - 2 * dot(n, i) * n, a mirror image of i only when n has unit length.
		Vector3f res = new Vector3f(n);
		res.scale(-2 * n.dot(i));
		res.add(i);
		return res;
	}

	/**
	 * samples the texture as the shader does: normalised coordinates, repeating, linear
	 */
	public static Vector4f texture(Texture tex, Vector2f uv) {
		// the half-texel shift puts texel centres on whole numbers; for example width 4 and u
		// 0.125 give x 0, a blend weight of 0, and only texel 0.
		float x = uv.x * tex.width - 0.5f;
		float y = uv.y * tex.height - 0.5f;
		int x0 = (int) Math.floor(x);
		int y0 = (int) Math.floor(y);
		Vector4f bottom = texel(tex, x0, y0);
		bottom.interpolate(texel(tex, x0 + 1, y0), x - x0);
		Vector4f top = texel(tex, x0, y0 + 1);
		top.interpolate(texel(tex, x0 + 1, y0 + 1), x - x0);
		bottom.interpolate(top, y - y0);
		return bottom;
	}

	private static Vector4f texel(Texture tex, int x, int y) {
		// mod wraps any index into range, so x0 of -1 reads the last column and the texture
		// repeats; pixels is indexed row by row.
		int argb = tex.pixels[(int) mod(y, tex.height) * tex.width + (int) mod(x, tex.width)];
		// reorders packed ARGB into red, green, blue, alpha in 0..1; the unsigned shift keeps
		// alpha from going negative.
		return new Vector4f((argb >> 16 & 0xff) / 255.f, (argb >> 8 & 0xff) / 255.f, (argb & 0xff) / 255.f, (argb >>> 24) / 255.f);
	}

	// signed distances
	public static float sdBox(Vector3f p, Vector3f b) {
		Vector3f d = new Vector3f(abs(p.x) - b.x, abs(p.y) - b.y, abs(p.z) - b.z);
		Vector3f outside = new Vector3f(max(d.x, 0), max(d.y, 0), max(d.z, 0));
		// for example p (2,0,0) and b (1,1,1) give d (1,-1,-1), an inside part of 0 and a distance
		// of 1.
		return min(max(d.x, max(d.y, d.z)), 0) + outside.length();
	}

	public static float sdTorus(Vector3f p, Vector2f t) {
		Vector2f q = new Vector2f(new Vector2f(p.x, p.z).length() - t.x, p.y);
		return q.length() - t.y;
	}

	public static float sdCylinder(Vector3f p, Vector3f c) {
		// an infinite cylinder along y whose centre in x and z is c.x, c.y and whose radius is
		// c.z.
		return new Vector2f(p.x - c.x, p.z - c.y).length() - c.z;
	}

	public static float sdHexPrism(Vector3f p, Vector2f h) {
		Vector3f q = new Vector3f(abs(p.x), abs(p.y), abs(p.z));
		return max(q.z - h.y, max(q.x * 0.866025f + q.y * 0.5f, q.y) - h.x);
	}

	public static float sphere(Vector3f p, float r) {
		return p.length() - r;
	}
}
