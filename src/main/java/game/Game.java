/*
 * Runs one game step. It reads the global keys, updates the Aircraft, then moves it in ten
 * substeps with a collision test after each, and paces a Geiger-style click by the distance to the
 * next node. Collision treats space as unit cells. A cell's z picks one of six repeating course
 * sections, and each section decides with its own distance function, noise texture or pattern
 * whether the cell is solid. Hits are summed into a push-out direction for Aircraft.collide.
 */
package game;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.lwjgl.glfw.GLFW;

import render.InputHandler;
import render.Renderer;
import render.Texture;

import sound.Sound;

public class Game{
	private Aircraft player;
	private Texture noiseP;
	/**
	 * Initialised before the constructor body runs. This is needed because the Aircraft
	 * constructor reads the spawn point and the first node through getTrack().
	 */
	private Track track = new Track();
	private volatile boolean exit = false;

	private Sound sound;
	private Renderer renderer;

	private long lastTimePlayed;
	
	public Game(Texture noiseP, long windowID, Sound sound, Renderer renderer) {
		this.noiseP = noiseP;
		this.sound = sound;
		this.renderer = renderer;
		player = new Aircraft(this, sound);
		sound.setMusic(Sound.AMBIENT);
	}
	
	public boolean update(long window, float tick) {
		pollInputs(window);
		// gameOver is handled only after the substeps, so the final update's movement and
		// collisions still happen.
		boolean gameOver = player.update(tick);
		
		// Each substep moves a fifth of the velocity. At top speed 2, with no impulse, that is 0.4
		// units, less than one cell, so the craft cannot pass through a solid cell between checks.
		int num = 10;
		for(int i = 0; i < num; i++){
			player.updateSmallStep(num/ 2.0f);
			collision(tick);
		}
		
		if(gameOver) {
			sound.play(Sound.POWER_DOWN);
			return true;
		}
		geiger();
		return false;
	}

	private void geiger() {
		float rd = getRadioDis();
		// The click interval in ms grows with the square of the node distance: 100 ms at distance
		// 0, and 100 + 10000/200 = 150 ms at distance 100.
		if(System.currentTimeMillis() - lastTimePlayed > 100 + (rd * rd) / 200.f) {
			sound.play(Sound.GEIGERS[(int) (Math.random() * Sound.GEIGERS.length)]);
			lastTimePlayed = System.currentTimeMillis();
		}
	}

	private void pollInputs(long window) {
		if(InputHandler.down(GLFW.GLFW_KEY_ESCAPE)) {
			GLFW.glfwSetWindowShouldClose(window, true);
			exit = true;
		}
		if(InputHandler.pressed(GLFW.GLFW_KEY_P)) {
			Vector3f p = player.getPos();
			// Prints the position as a Java statement that adds it to a nodes list.
			System.out.println("nodes.add(new Vector3f("+ p.x +"f ,"+ p.y +"f ,"+ p.z +"f ));");
		}
	}

	//TODO: move helper functions to math lib
	private Vector3f vadd(Vector3f a, Vector3f b) {
		Vector3f res = new Vector3f(a);
		res.add(b);
		return res;
	}
	private Vector3f vmod(Vector3f a, Vector3f b) {
		return new Vector3f(
				GLSLFunctions.mod(a.x,b.x),
				GLSLFunctions.mod(a.y,b.y),
				GLSLFunctions.mod(a.z,b.z));
	}
	
	private Vector3f vmod(Vector3f a, float b) {
		return new Vector3f(
				GLSLFunctions.mod(a.x, b),
				GLSLFunctions.mod(a.y, b),
				GLSLFunctions.mod(a.z, b));
	}
	
	private Vector3f vsub(Vector3f a, Vector3f b) {
		return new Vector3f(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	private Vector3f vsub(Vector3f a, float b) {
		return new Vector3f(a.x - b, a.y - b, a.z - b);
	}
	
	private Vector3f vmul(Vector3f a, Vector3f b) {
		return new Vector3f(a.x * b.x, a.y * b.y, a.z * b.z);
	}
	
	private Vector3f vmul(Vector3f a, float f) {
		return new Vector3f(a.x * f, a.y * f, a.z * f);
	}
	
	static float LEN_TORUS = 150 + 200;
	static float LEN_OBSTACLE = 300 + 200;
	static float LEN_CAVE = 200;
	static float LEN_CHEESE = 100;
	static float LEN_NOISE_TUNNEL = 200;
	static float LEN_MOD_BLOCKS = 300;
	
	/**
	 * Sections repeat along z every 350 + 500 + 200 + 100 + 200 + 300 = 1650 units. The ends of
	 * the ranges are cumulative: torus below 350, obstacle below 850, cave below 1050, cheese
	 * below 1150, noise tunnel below 1350, blocks up to 1650.
	 */
	public static final float LEN_TOT =  LEN_TORUS + LEN_OBSTACLE + LEN_CAVE + LEN_CHEESE + LEN_NOISE_TUNNEL + LEN_MOD_BLOCKS;
	
	private void collision(float tick) {
		// A neighbour cell counts only if the player lies within this distance of that cell's unit
		// box.
		float pr = 0.5f;
		Vector3f p = player.getPos();
		Vector3f s = new Vector3f(1,1,1);
		
		// x, y and z index the unit cell holding the player, and the loops test its 3×3×3
		// neighbourhood.
		int x = (int) Math.floor(p.x / s.x);
		int y = (int) Math.floor(p.y / s.y);
		int z = (int) Math.floor(p.z / s.z);
		
		int numCollisions = 0;
		Vector3f normal = new Vector3f(0,0,0);
		for(int nx = x - 1; nx <= x + 1; nx++)
			for(int ny = y - 1; ny <= y + 1; ny++)
				for(int nz = z - 1; nz <= z + 1; nz++) {
					// Makes the player's in-cell offset relative to the neighbour's centre. At x
					// fraction 0.9, the +x neighbour gets q.x = 0.9 - 0.5 - 1 = -0.6, so bdis is
					// 0.1, below pr.
					Vector3f q = new Vector3f(GLSLFunctions.mod(p.x, 1), GLSLFunctions.mod(p.y, 1), GLSLFunctions.mod(p.z, 1));
					q.sub(new Vector3f(0.5f, 0.5f, 0.5f));
					q.sub(new Vector3f(nx - x, ny - y, nz - z));
					float bdis = GLSLFunctions.sdBox(q, new Vector3f(0.5f, 0.5f, 0.5f));
					
					
					// For example, nz = 2000 gives t = 350, an obstacle cell. Cells at or below z
					// = 0 always use the torus section.
					float t = GLSLFunctions.trunc(GLSLFunctions.mod(nz, LEN_TOT));
					if(nz <= 0)
						t = 0;
					if(t < LEN_TORUS) { // torus
						Vector3f ms = new Vector3f(200, 40, 200);
						// Space repeats in 200×40×200 blocks shifted by (-13, -21, 37). Negating
						// the torus distance makes everything outside the torus solid.
						float dis = -GLSLFunctions.sdTorus(
							vsub(
									vmod(
											vadd(
													new Vector3f(nx,ny,nz),
													new Vector3f(-13.f,-21.f,37.f)
													),
											ms),
									vmul(ms,0.5f)
									),
							new Vector2f(100, 15));

						if(dis < 0 &&
							bdis < pr) {
							numCollisions++;
							// Summing the offsets toward solid neighbours makes normal point into
							// the wall.
							normal.x += nx - x;
							normal.y += ny - y;
							normal.z += nz - z;
						}
					} else if(t < LEN_TORUS + LEN_OBSTACLE) { // obstacle
						// Shifting x by two sines of z makes the tunnel wind sideways.
						Vector3f np = new Vector3f(nx + GLSLFunctions.sin(nz * 0.01) * 35 + GLSLFunctions.sin(nz * 0.004) * 35, ny, nz);
						
						// The negated box leaves solid everything outside a cross-section of about
						// 12±3 by 12±3. min then adds cylinders that repeat every 200 and every
						// 100 along z, and plates that repeat every 300 with a hexagonal hole cut
						// out by max.
						float res = -GLSLFunctions.sdBox(np, new Vector3f(12 + GLSLFunctions.sin(np.z * 0.008) * 3, 12 + GLSLFunctions.sin(np.z * 0.005) * 3, 40000));
						res = GLSLFunctions.min(res, GLSLFunctions.sdCylinder(new Vector3f(np.x, np.y, GLSLFunctions.mod(np.z, 200) - 100), new Vector3f(0,0,4)));
						res = GLSLFunctions.min(res, GLSLFunctions.sdCylinder(new Vector3f(np.y, np.z, GLSLFunctions.mod(np.z + 50, 100) - 50), new Vector3f(0,0,4)));
						
						Vector3f hp = new Vector3f(np.x,np.y,(GLSLFunctions.mod(np.z, 300) - 150));
						res = GLSLFunctions.min(res, 
								GLSLFunctions.max(-GLSLFunctions.sdHexPrism(hp, new Vector2f(5,5)),
										GLSLFunctions.sdBox(hp, new Vector3f(15,15,3))
										)
								);
						
						if(res < 0 &&
							bdis < pr) {
							numCollisions++;
							normal.x += nx - x;
							normal.y += ny - y;
							normal.z += nz - z;
						}
					} else if(t < LEN_TORUS + LEN_OBSTACLE + LEN_CAVE) { // cave
						// y and z are swapped, so the noise is sampled over x and z. y only sets
						// the threshold, which swings between 0.4 and 0.9, and cells whose noise
						// falls below it are solid.
						Vector3f n = new Vector3f(nx,nz,ny);
						float tex = GLSLFunctions.texture(noiseP, new Vector2f(n.x * 0.01f, n.y * 0.01f)).x;
						if(tex < 0.9 - (GLSLFunctions.abs(GLSLFunctions.sin(n.z * 0.1 + 1)) * 0.5) && bdis < pr) {
							numCollisions++;
							normal.x += nx - x;
							normal.y += ny - y;
							normal.z += nz - z;
						}
					} else if(t < LEN_TORUS + LEN_OBSTACLE + LEN_CAVE + LEN_CHEESE) { // cheese
						float modSize = 39;
						// Cells repeat every 39 units, centred on each repeat. The result is solid
						// inside a 20-unit box but outside a sphere of radius 22.
						Vector3f mo = vsub(vmod(new Vector3f(nx,ny,nz),modSize),modSize * 0.5f);
						float dis = GLSLFunctions.max(-GLSLFunctions.sphere(mo, 22), GLSLFunctions.sdBox(mo, new Vector3f(20,20,20)));
						if(dis < 0 &&
								bdis < pr) {
							numCollisions++;
							normal.x += nx - x;
							normal.y += ny - y;
							normal.z += nz - z;
						}
					} 
					else if(t < LEN_TORUS + LEN_OBSTACLE + LEN_CAVE + LEN_CHEESE + LEN_NOISE_TUNNEL) { // noise tunnel
						// The noise coordinates drift with sines of z, so the open region, where
						// noise is at most 0.6, moves as the craft advances.
						float tex = GLSLFunctions.texture(noiseP, new Vector2f(nx * 0.01f + GLSLFunctions.sin(nz * 0.01f), ny * 0.01f + GLSLFunctions.sin(nz * 0.02f))).x;
						
						if(tex > 0.6 && bdis < pr) {
							numCollisions++;
							normal.x += nx - x;
							normal.y += ny - y;
							normal.z += nz - z;
						}
					}
					else {
						// A cell is solid only where all three tests pass, giving 3×2×3 blocks in
						// 6×4×7 periods, mirrored about each axis by abs.
						boolean mo = GLSLFunctions.mod(GLSLFunctions.abs(nx), 6) >= 3 
								&& GLSLFunctions.mod(GLSLFunctions.abs(ny), 4) >= 2
								&& GLSLFunctions.mod(GLSLFunctions.abs(nz), 7) >= 4;
						if(mo && bdis < pr) {
							numCollisions++;
							normal.x += nx - x;
							normal.y += ny - y;
							normal.z += nz - z;
						}
					}
				}
		if(numCollisions > 0) {
			// The offsets can cancel, e.g. solid cells on opposite sides, or only the player's own
			// cell. The reverse of forward then gives normalize a non-zero vector.
			if(normal.length() == 0) {
				normal = getPlayer().getForward();
				normal.negate();
			}
			normal.normalize();
			player.collide(normal, tick);
		}
	}
	
	private void collision_old() {
		Vector3f p = player.getPos();
		Vector3f s = new Vector3f(1,1,1);
		
		int nx = (int) Math.floor(p.x / s.x);
		int ny = (int) Math.floor(p.y / s.y);
		int nz = (int) Math.floor(p.z / s.z);
		
		int numCollisions = 0;
		Vector3f normal = new Vector3f(0,0,0);
		float collideDis = 0;
		for(int x = nx - 1; x <= nx + 1; x++)
			for(int y = ny - 1; y <= ny + 1; y++)
				for(int z = nz - 1; z <= nz + 1; z++) {
					float pr = 0.6f;
					Vector3f q = new Vector3f(GLSLFunctions.mod(p.x, 1), GLSLFunctions.mod(p.y, 1), GLSLFunctions.mod(p.z, 1));
					q.sub(new Vector3f(0.5f, 0.5f, 0.5f));
					q.sub(new Vector3f(x - nx, y - ny, z - nz));
					float dis = GLSLFunctions.sdBox(q, new Vector3f(0.5f, 0.5f, 0.5f));
					int t = (int) GLSLFunctions.mod((300 + x + z + GLSLFunctions.cos(y * 1.f)) * 0.01f, 4);
					if(t == 0) {
						float tex = GLSLFunctions.mix(GLSLFunctions.texture(noiseP, new Vector2f((float) (x * 0.01 + GLSLFunctions.sin(nz * 0.001) + GLSLFunctions.sin(z * 0.002)), (float) (y * 0.01))).x,
								GLSLFunctions.texture(noiseP, new Vector2f((float) (x * 0.01), (float) (y * 0.01 + GLSLFunctions.sin(z * 0.001) + GLSLFunctions.sin(z * 0.002)))).x,
								0.5f);
						if(tex < 0.6 - (GLSLFunctions.abs(GLSLFunctions.sin(z * 0.03)) * 0.3) && dis < pr) {
							numCollisions++;
							normal.x += x - nx;
							normal.y += y - ny;
							normal.z += z - nz;
							collideDis = pr - dis;
						}
					} else if(t == 1) {
						float tdis = GLSLFunctions.sdTorus(new Vector3f((GLSLFunctions.mod(x, 100) - 50), (GLSLFunctions.mod(y, 100) - 50), (GLSLFunctions.mod(z, 100) - 50)), new Vector2f(40, 20));
						if(tdis > 0 &&
							dis < pr) {
							numCollisions++;
							normal.x += x - nx;
							normal.y += y - ny;
							normal.z += z - nz;
							collideDis = pr - dis;
						}
					} else if(t == 2) {
						float tex = GLSLFunctions.texture(noiseP, new Vector2f((float) (x * 0.01 + GLSLFunctions.sin(z * 0.01)), (float) (y * 0.01 + GLSLFunctions.sin(z * 0.02)))).x;
						if(tex > 0.6 &&
							dis < pr) {
							numCollisions++;
							normal.x += x - nx;
							normal.y += y - ny;
							normal.z += z - nz;
							collideDis = pr - dis;
						}
					} else if(t == 3) {
						boolean mo = GLSLFunctions.mod(GLSLFunctions.abs(x), 6) >= 3 
								&& GLSLFunctions.mod(GLSLFunctions.abs(y), 4) >= 2
								&& GLSLFunctions.mod(GLSLFunctions.abs(z), 7) >= 4;
						if(mo &&
								dis < pr) {
							numCollisions++;
							normal.x += x - nx;
							normal.y += y - ny;
							normal.z += z - nz;
							collideDis = pr - dis;
						}
					} 
					
				}
		if(numCollisions > 0) {
			if(normal.length() == 0) {
				normal = getPlayer().getForward();
				normal.negate();
			}
			normal.normalize();
			player.collide(normal, -1337);
		}
	}
	
	public Vector3f getPlayerPos() {
		return player.getPos();
	}
	public Aircraft getPlayer() {
		return player;
	}
	public Vector3f getNextNodePos() {
		return player.getNode();
	}
	public Track getTrack() {
		return track;
	}
	
	public static float distance(Vector3f a, Vector3f b) {
		Vector3f v = new Vector3f(a);
		v.sub(b);
		return v.length();
	}
	public float getPlayerSpeed() {
		return player.getSpeed();
	}
	public float getRadioDis() {
		Vector3f disv = new Vector3f(getPlayerPos());
		disv.sub(getNextNodePos());
		// Straight-line distance to the next node, used to pace the Geiger clicks.
		return disv.length();
	}
}
