/*
 * Moves a projectile in a straight line at a constant velocity, set once at construction and
 * applied per update.
 */
package game;

import javax.vecmath.Vector3f;

public class Bullet {

	private Vector3f pos;
	private Vector3f speed;
	private Vector3f up;
	
	public Bullet(Vector3f pos, Vector3f forward, Vector3f up, double startingSpeed) {
		this.pos = pos;
		this.speed = forward;
		this.up = up;
		// Scales the passed forward vector in place, so the caller's vector changes too;
		// startingSpeed 1 gives a factor of 5.
		speed.scale(4 + (float) startingSpeed);
	}
	
	public void update(double seconds) {
		// Copies the velocity so that scaling by elapsed time leaves the stored velocity
		// unchanged.
		Vector3f dSpeed = new Vector3f(speed);
		dSpeed.scale((float) seconds);
		pos.add(dSpeed);
	}
	
	public Vector3f getPos() {
		return pos;
	}
	
	/**
	 * Returns the scaled velocity, not a unit direction.
	 */
	public Vector3f getForward() {
		return speed;
	}
	
	public Vector3f getUp() {
		return up;
	}
	
}
