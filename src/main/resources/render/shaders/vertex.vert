#version 330 core

// the full-screen quad, passed through
in vec3 position;
out vec2 screen;

void main() {
	screen = position.xy;
	gl_Position = vec4(position, 1.0);
}
