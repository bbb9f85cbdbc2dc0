/*
 * Pins the GLSLFunctions arithmetic, distance functions and texture sampling to the values their
 * GLSL counterparts give, and checks that Track reaches two given nodes. Only the texture test
 * needs GL, and it borrows GameTest's hidden window.
 */
package game;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.junit.Test;

import render.Texture;

/**
 * the rules that the game rests on
 */
public class RulesTest {

	@Test
	public void glslMeaningWhereJavaDiffers() {
		// GLSL's mod takes the floor: -1 - 3 * floor(-1/3) = 2, whereas Java's -1 % 3 is -1.
		assertEquals(2, GLSLFunctions.mod(-1, 3), 0);
		assertEquals(1.5f, GLSLFunctions.mod(5.5f, 2), 0);
		// Truncation goes toward zero, so -1.5 gives -1, where floor would give -2.
		assertEquals(-1, GLSLFunctions.trunc(-1.5f), 0);
		assertEquals(1, GLSLFunctions.trunc(1.5f), 0);
		assertEquals(0, GLSLFunctions.smoothstep(0, 1, -2), 0);
		assertEquals(0.5f, GLSLFunctions.smoothstep(0, 1, 0.5f), 0);
		assertEquals(1, GLSLFunctions.smoothstep(0, 1, 3), 0);
		// reflect(I, N) = I - 2 dot(N, I) N; here dot is -1, so the result is (1, -1, 0) + (0, 2,
		// 0).
		assertEquals(new Vector3f(1, 1, 0), GLSLFunctions.reflect(new Vector3f(1, -1, 0), new Vector3f(0, 1, 0)));
	}

	@Test
	public void distanceFunctionsInsideOnAndOutside() {
		Vector3f b = new Vector3f(1, 2, 3);
		assertEquals(-1, GLSLFunctions.sdBox(new Vector3f(0, 0, 0), b), 1e-6);
		assertEquals(0, GLSLFunctions.sdBox(new Vector3f(1, 0, 0), b), 1e-6);
		// b holds half extents, so from the corner (1, 2, 3) the point is 3 out in x and 4 out in
		// y, which gives 5.
		assertEquals(5, GLSLFunctions.sdBox(new Vector3f(4, 6, 3), b), 1e-6);

		Vector2f t = new Vector2f(10, 2);
		// t is ring radius 10 and tube radius 2, and this point lies on the ring, 2 inside the
		// tube's surface.
		assertEquals(-2, GLSLFunctions.sdTorus(new Vector3f(0, 0, 10), t), 1e-6);
		assertEquals(0, GLSLFunctions.sdTorus(new Vector3f(10, 2, 0), t), 1e-6);
		assertEquals(8, GLSLFunctions.sdTorus(new Vector3f(0, 0, 0), t), 1e-6);

		Vector3f c = new Vector3f(1, 1, 2);
		// An unbounded cylinder along y, with its axis through x = 1, z = 1 and radius 2, so y
		// never counts.
		assertEquals(-2, GLSLFunctions.sdCylinder(new Vector3f(1, 50, 1), c), 1e-6);
		assertEquals(0, GLSLFunctions.sdCylinder(new Vector3f(3, -7, 1), c), 1e-6);
		assertEquals(3, GLSLFunctions.sdCylinder(new Vector3f(1, 0, 6), c), 1e-6);

		Vector2f h = new Vector2f(5, 5);
		assertEquals(-5, GLSLFunctions.sdHexPrism(new Vector3f(0, 0, 0), h), 1e-6);
		assertEquals(0, GLSLFunctions.sdHexPrism(new Vector3f(0, 5, 0), h), 1e-6);
		assertEquals(2, GLSLFunctions.sdHexPrism(new Vector3f(0, 0, 7), h), 1e-6);

		assertEquals(-1, GLSLFunctions.sphere(new Vector3f(0, 1, 0), 2), 1e-6);
		assertEquals(3, GLSLFunctions.sphere(new Vector3f(0, 0, 5), 2), 1e-6);
	}

	@Test
	public void textureSamplesRepeatingAndLinear() {
		GameTest.openHiddenWindow();
		// a checker: black at (0, 0) and (1, 1), white at (1, 0) and (0, 1)
		BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, 0xff000000);
		img.setRGB(1, 0, 0xffffffff);
		img.setRGB(0, 1, 0xffffffff);
		img.setRGB(1, 1, 0xff000000);
		Texture tex = new Texture(img);
		assertEquals(0, GLSLFunctions.texture(tex, new Vector2f(0.25f, 0.25f)).x, 1e-6);
		assertEquals(1, GLSLFunctions.texture(tex, new Vector2f(0.75f, 0.25f)).x, 1e-6);
		// Texel centres sit at 0.25 and 0.75, so 0.5 lies halfway between black and white.
		assertEquals(0.5f, GLSLFunctions.texture(tex, new Vector2f(0.5f, 0.25f)).x, 1e-6);
		assertEquals(0.5f, GLSLFunctions.texture(tex, new Vector2f(0.25f, 0.5f)).x, 1e-6);
		// repeating: across the edge, and whole textures further
		assertEquals(0.5f, GLSLFunctions.texture(tex, new Vector2f(0, 0.25f)).x, 1e-6);
		// This repeats to (0.75, 0.25), the white texel (1, 0).
		assertEquals(1, GLSLFunctions.texture(tex, new Vector2f(-1.25f, 3.25f)).x, 1e-6);
		tex.free();
	}

	@Test
	public void trackTurnsAtBothEnds() {
		Track track = new Track();
		Set<Vector3f> seen = new HashSet<Vector3f>();
		for (int i = 0; i < 200; i++)
			seen.add(track.getNextNode());
		assertTrue(seen.contains(new Vector3f(4.263276f, 0f, 97.97469f)));
		assertTrue(seen.contains(new Vector3f(-223.98483f, -144.20407f, 1403.6456f)));
	}
}
