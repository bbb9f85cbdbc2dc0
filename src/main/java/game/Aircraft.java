/*
 * Simulates the player's craft. Each update collects the next node when the craft is close, drains
 * the battery, turns held keys into roll, pitch and yaw input, and rotates the forward and up
 * vectors. Position changes only in updateSmallStep, which the caller runs several times per
 * update. collide turns a wall hit into a push-back, a bounce impulse and screen-shake values.
 */
package game;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.lwjgl.glfw.GLFW;

import render.InputHandler;

import sound.Sound;

public class Aircraft {
	private Vector3d pos;
	private Vector3d forward = new Vector3d(0, 0, 1);
	private Vector3d up = new Vector3d(0, 1, 0);
	private double speed;
	private Game game;

	private float rollAcc = 0;
	private float rollAccAcc = 0.05f;
	private float maxRollSpeed = 0.05f;
	private float rollDecay = 0.9f;

	private float pitchAcc = 0;
	private float pitchAccAcc = 0.04f;
	private float maxPitchSpeed = 0.035f;
	private float pitchDecay = 0.9f;

	private float yawAcc = 0;
	private float yawAccAcc = 0.04f;
	private float maxYawSpeed = 0.035f;
	private float yawDecay = 0.9f;
	
	private float maxSpeed = 2;
	
	private Vector3f impulse = new Vector3f(0,0,0);
	
	private float battery = 1;
	private final float drainSec = 30;
	/**
	 * Battery lost per update: 1/1800 at the start, so a full charge lasts 1800 updates.
	 */
	private float drain = 1.f / (60.f * drainSec);
	private float light = 1;
	
	private Sound sound;
	private int score = 0;
	
	private float shakeAmplitude = 0;
	private float shakeDrain = 0.98f;
	
	private float shakeTick = 0;
	private float nodeTakenTick = 0;
	
	private Vector3f node;
	public Aircraft(Game game, Sound sound) {
		this.game	= game;
		this.sound = sound;
		pos = new Vector3d(game.getTrack().getSpawn());
		node = game.getTrack().getNextNode();
	}
	
	/**
	 * Moves by (speed * forward + impulse) / num. Game calls this 10 times per update with num 5,
	 * so each update moves the craft twice that velocity, in small steps.
	 */
	public void updateSmallStep(float num) {
		pos.x += ((speed * forward.x) / num);
		pos.y += ((speed * forward.y) / num);
		pos.z += ((speed * forward.z) / num);
		
		pos.x += (impulse.x / num);
		pos.y += (impulse.y / num);
		pos.z += (impulse.z / num);
	}
	
	public boolean update(float tick) {
		// node
		if(Game.distance(node, new Vector3f(pos)) <= 7) {
			// At the starting drain of 1/1800, a node is worth 1800 * (1/1800) * 100 = 100 points.
			// Because drain then grows by 10 %, each later node is worth more but empties the
			// battery faster.
			score = (int) (score + 1800.f * drain * 100.f);
			sound.play(Sound.POWER_UP);
			drain *= 1.1;
			battery = 1;
			nodeTakenTick = tick;
			node = game.getTrack().getNextNode();
		}
		
		battery -= drain;
		//lowpass for battery light
		light = 0.95f * light + 0.05f * battery;
		
		// Game over is reported before input is read, so the craft neither turns nor damps its
		// impulse on that update.
		if(battery <= 0) {
			return true;
		}
		// KEYBOARD INPUT (STATE)
		if(InputHandler.down(GLFW.GLFW_KEY_LEFT))
			rollLeft();
		else if(InputHandler.down(GLFW.GLFW_KEY_RIGHT))
			rollRight();
		else 
			decayRoll();
		
		
		if(InputHandler.down(GLFW.GLFW_KEY_UP))
			pitchForward();
		else if(InputHandler.down(GLFW.GLFW_KEY_DOWN))
			pitchBackward();
		else
			decayPitch();
		
		if(InputHandler.down(GLFW.GLFW_KEY_A))
			yawLeft();
		else if(InputHandler.down(GLFW.GLFW_KEY_D))
			yawRight();
		else 
			decayYaw();
		
		if(InputHandler.down(GLFW.GLFW_KEY_LEFT_SHIFT))
			accelerate();
		if(InputHandler.down(GLFW.GLFW_KEY_LEFT_CONTROL))
			brake();
		
		//ACTUALLY UPDATE STATE NOW
		roll();
		pitch();
		yaw();
		
		// The bounce impulse from collide fades by 5 % per update, and the shake by 2 %.
		impulse.scale(0.95f);
		shakeAmplitude *= shakeDrain;
		return false;
	}
	
	//accel and brake
	public void accelerate() {
		// The check comes before the add, so speed can end up to 0.006 above maxSpeed.
		if(speed < maxSpeed)
			speed += 0.006f;
	}
	public void brake() {
		// Each braking update keeps 96 % of the speed, so speed shrinks toward zero without
		// reaching it.
		speed *= 0.96;
	}
	
	
	//get
	
	public Vector3f getPos() {
		return new Vector3f(pos);
	}

	public Vector3f getForward() {
		return new Vector3f(forward);
	}

	public Vector3f getUp() {
		return new Vector3f(up);
	}
	
	//yaw
	public void yawLeft() {
		yawAcc += yawAccAcc;
	}
	
	public void yawRight() {
		yawAcc -= yawAccAcc;
	}
	private void decayYaw() {
		yawAcc *= yawDecay;
	}
	public float getYawVel() {
		// The sign of the accumulated input gives the direction, smoothstep of its size scales the
		// turn, and maxYawSpeed, in radians per update, caps it.
		return maxYawSpeed * Math.signum(yawAcc) * GLSLFunctions.smoothstep(0, 1, Math.abs(yawAcc));
	}
	public void yaw() {
		float yawVel = getYawVel();
		if(Math.abs(yawVel) < 0.0000001) 
			return;
		//rotate forward vector around up
		AxisAngle4d rot = new AxisAngle4d(up, yawVel);
		Matrix4d m = new Matrix4d();
		m.set(rot);
		
		// Only forward is rotated, and the axis is up, so the two vectors stay perpendicular.
		m.transform(forward);
		
		// The clamp keeps held keys from building input beyond ±1. Below the speed threshold the
		// method returns early and skips it.
		yawAcc = GLSLFunctions.clamp(yawAcc, -1, 1);
	}
	
	//pitch
	public float getPitchVel() {
		// Negated, so a positive input from pitchForward turns about the right axis in the
		// negative sense.
		return -maxPitchSpeed * Math.signum(pitchAcc) * GLSLFunctions.smoothstep(0, 1, Math.abs(pitchAcc));
	}
	public void pitch() {
		float pitchVel = getPitchVel();
		if(Math.abs(pitchVel) < 0.0000001) 
			return;
		//rotate up and forward vectors around right
		Vector3d right = new Vector3d();
		// right = forward × up. Rotating both vectors with the same matrix keeps them
		// perpendicular.
		right.cross(forward, up);
		AxisAngle4d rot = new AxisAngle4d(right, pitchVel);
		Matrix4d m = new Matrix4d();
		m.set(rot);
		
		m.transform(up);
		m.transform(forward);
		
		pitchAcc = GLSLFunctions.clamp(pitchAcc, -1, 1);
	}
	
	public void pitchForward() {
		pitchAcc += pitchAccAcc;
	}
	
	public void pitchBackward() {
		pitchAcc -= pitchAccAcc;
	}
	private void decayPitch() {
		pitchAcc *= pitchDecay;
	}
	
	//ROLL
	
	
	public float getRollVel() {
		return maxRollSpeed * Math.signum(rollAcc) * GLSLFunctions.smoothstep(0, 1, Math.abs(rollAcc));
	}
	
	public void roll() {
		float rotVel = getRollVel();

		if(Math.abs(rotVel) < 0.0000001) 
			return;
		//rotate up vector
		AxisAngle4d rot = new AxisAngle4d(forward, rotVel);
		Matrix4d m = new Matrix4d();
		m.set(rot);
		// Roll turns only up, about forward, so the flight direction is unchanged.
		m.transform(up);
		rollAcc = GLSLFunctions.clamp(rollAcc, -1, 1);
	}
	
	private void decayRoll() {
		// With no key held, input falls by 10 % per update, e.g. 1 → 0.9 → 0.81, easing the turn
		// out.
		rollAcc *= rollDecay;
	}

	public void rollRight() {
		rollAcc += rollAccAcc;
	}
	
	public void rollLeft() {
		rollAcc -= rollAccAcc;
	}

	public void collide(Vector3f normal, float tick) {
		// A hit at speed 1 gives a shake amplitude of 3.
		shakeAmplitude = (float) (speed * 3);
		shakeTick = tick;
		if(speed + impulse.length() > 0.1) {
			sound.play(Sound.CLICK, Math.max(0, Math.min(1, speed + impulse.length())));
		}
		Vector3f ref = GLSLFunctions.reflect(new Vector3f(forward), normal);
		ref.normalize();
		// normal points toward the solid cells, so stepping along -normal pushes the craft back
		// out. Each axis moves by 1.1 times (speed plus that axis's impulse component).
		pos.x += (-normal.x) * (speed + impulse.x) * 1.1;
		pos.y += (-normal.y) * (speed + impulse.y) * 1.1;
		pos.z += (-normal.z) * (speed + impulse.z) * 1.1;
		
		ref.scale((float) ((speed) * .6));
		// Forward itself is not changed. Instead, forward mirrored about the wall, at 60 % of the
		// old speed, becomes the impulse that carries the craft away, while speed restarts from
		// zero.
		impulse = ref;
		
		speed = 0;
	}

	public float getSpeed() {
		return (float) speed;
	}
	
	public float getBattery() {
		// Returns the smoothed light value rather than the raw battery, so the readout eases up
		// after a node refills it.
		return light;
	}

	public int getScore() {
		return score;
	}

	public float getShake() {
		return shakeAmplitude;
	}

	public float getShakeTick() {
		return shakeTick;
	}
	
	public float getNodeTakenTick() {
		return nodeTakenTick;
	}

	public Vector3f getNode() {
		return node;
	}
}
