#version 330 core

// the world that Game.collision tests: a ray leaves the craft through each pixel,
// steps cell by cell through the grid of unit cells and stops at the first solid one
uniform vec3 playerPos;
uniform vec3 playerForward;
uniform vec3 playerUp;
uniform vec2 windowSize;
uniform vec3 nextNodePos;
uniform float battery;
uniform float shake;
uniform float tick;
uniform sampler2D noiseP;

in vec2 screen;
out vec4 color;

// the segments along z, as in Game
const float LEN_TORUS = 150.0 + 200.0;
const float LEN_OBSTACLE = 300.0 + 200.0;
const float LEN_CAVE = 200.0;
const float LEN_CHEESE = 100.0;
const float LEN_NOISE_TUNNEL = 200.0;
const float LEN_MOD_BLOCKS = 300.0;
const float LEN_TOT = LEN_TORUS + LEN_OBSTACLE + LEN_CAVE + LEN_CHEESE + LEN_NOISE_TUNNEL + LEN_MOD_BLOCKS;

const int MAX_STEPS = 300;
const float VIEW_DIS = 120.0;

float sdBox(vec3 p, vec3 b) {
	vec3 d = abs(p) - b;
	return min(max(d.x, max(d.y, d.z)), 0.0) + length(max(d, 0.0));
}

float sdTorus(vec3 p, vec2 t) {
	return length(vec2(length(p.xz) - t.x, p.y)) - t.y;
}

float sdCylinder(vec3 p, vec3 c) {
	return length(p.xz - c.xy) - c.z;
}

float sdHexPrism(vec3 p, vec2 h) {
	vec3 q = abs(p);
	return max(q.z - h.y, max(q.x * 0.866025 + q.y * 0.5, q.y) - h.x);
}

float sphere(vec3 p, float r) {
	return length(p) - r;
}

// the rule of Game.collision for the cell n
bool solid(vec3 n) {
	float t = trunc(mod(n.z, LEN_TOT));
	if (n.z <= 0.0)
		t = 0.0;
	if (t < LEN_TORUS) { // torus
		vec3 ms = vec3(200.0, 40.0, 200.0);
		return -sdTorus(mod(n + vec3(-13.0, -21.0, 37.0), ms) - ms * 0.5, vec2(100.0, 15.0)) < 0.0;
	} else if (t < LEN_TORUS + LEN_OBSTACLE) { // obstacle
		vec3 np = vec3(n.x + sin(n.z * 0.01) * 35.0 + sin(n.z * 0.004) * 35.0, n.y, n.z);
		float res = -sdBox(np, vec3(12.0 + sin(np.z * 0.008) * 3.0, 12.0 + sin(np.z * 0.005) * 3.0, 40000.0));
		res = min(res, sdCylinder(vec3(np.x, np.y, mod(np.z, 200.0) - 100.0), vec3(0.0, 0.0, 4.0)));
		res = min(res, sdCylinder(vec3(np.y, np.z, mod(np.z + 50.0, 100.0) - 50.0), vec3(0.0, 0.0, 4.0)));
		vec3 hp = vec3(np.x, np.y, mod(np.z, 300.0) - 150.0);
		res = min(res, max(-sdHexPrism(hp, vec2(5.0, 5.0)), sdBox(hp, vec3(15.0, 15.0, 3.0))));
		return res < 0.0;
	} else if (t < LEN_TORUS + LEN_OBSTACLE + LEN_CAVE) { // cave
		vec3 c = n.xzy;
		return texture(noiseP, c.xy * 0.01).x < 0.9 - abs(sin(c.z * 0.1 + 1.0)) * 0.5;
	} else if (t < LEN_TORUS + LEN_OBSTACLE + LEN_CAVE + LEN_CHEESE) { // cheese
		float modSize = 39.0;
		vec3 mo = mod(n, modSize) - modSize * 0.5;
		return max(-sphere(mo, 22.0), sdBox(mo, vec3(20.0))) < 0.0;
	} else if (t < LEN_TORUS + LEN_OBSTACLE + LEN_CAVE + LEN_CHEESE + LEN_NOISE_TUNNEL) { // noise tunnel
		return texture(noiseP, vec2(n.x * 0.01 + sin(n.z * 0.01), n.y * 0.01 + sin(n.z * 0.02))).x > 0.6;
	}
	// blocks
	return mod(abs(n.x), 6.0) >= 3.0 && mod(abs(n.y), 4.0) >= 2.0 && mod(abs(n.z), 7.0) >= 4.0;
}

void main() {
	vec3 forward = normalize(playerForward);
	vec3 up = normalize(playerUp);
	vec3 right = cross(forward, up);
	vec2 uv = screen * vec2(windowSize.x / windowSize.y, 1.0);
	// the view shakes after a hit
	uv += shake * 0.02 * vec2(sin(tick * 71.0), cos(tick * 53.0));
	vec3 dir = normalize(forward + uv.x * right + uv.y * up);

	// step through the cells (Amanatides and Woo)
	vec3 cell = floor(playerPos);
	vec3 stepDir = step(0.0, dir) * 2.0 - 1.0;
	vec3 tDelta = 1.0 / max(abs(dir), 1e-6);
	vec3 tMax = (stepDir * (cell - playerPos) + max(stepDir, 0.0)) * tDelta;
	vec3 normal = -forward;
	float t = 0.0;
	bool hit = false;
	for (int i = 0; i < MAX_STEPS && t < VIEW_DIS; i++) {
		if (solid(cell)) {
			hit = true;
			break;
		}
		if (tMax.x < tMax.y && tMax.x < tMax.z) {
			t = tMax.x;
			tMax.x += tDelta.x;
			cell.x += stepDir.x;
			normal = vec3(-stepDir.x, 0.0, 0.0);
		} else if (tMax.y < tMax.z) {
			t = tMax.y;
			tMax.y += tDelta.y;
			cell.y += stepDir.y;
			normal = vec3(0.0, -stepDir.y, 0.0);
		} else {
			t = tMax.z;
			tMax.z += tDelta.z;
			cell.z += stepDir.z;
			normal = vec3(0.0, 0.0, -stepDir.z);
		}
	}

	// shade by the face hit and the distance
	vec3 col = vec3(0.0);
	if (hit) {
		float face = dot(abs(normal), vec3(0.7, 1.0, 0.5));
		float light = 0.4 + 0.6 * max(dot(-dir, normal), 0.0);
		col = vec3(0.55, 0.7, 0.9) * face * light * exp(-t * 0.03);
	}
	col *= 0.2 + 0.8 * clamp(battery, 0.0, 1.0);

	// the next node glows where it is nearer than what was hit
	float s = dot(nextNodePos - playerPos, dir);
	if (s > 0.0 && (!hit || s < t)) {
		float d = length(playerPos + dir * s - nextNodePos);
		col += vec3(1.0, 0.6, 0.1) * exp(-d * 0.4) * (0.8 + 0.2 * sin(tick * 6.0));
	}
	color = vec4(col, 1.0);
}
