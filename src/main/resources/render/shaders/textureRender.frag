#version 330 core

// the world picture over the whole window, the HUD image over it by its alpha
uniform sampler2D tex;
uniform sampler2D ui;
uniform vec2 windowSize;
uniform float uiImgSize;

in vec2 screen;
out vec4 color;

void main() {
	vec3 world = texture(tex, screen * 0.5 + 0.5).rgb;
	// the HUD's rows run from the window's top-left corner, pixel for pixel
	vec2 uv = vec2(gl_FragCoord.x, windowSize.y - gl_FragCoord.y) / uiImgSize;
	vec4 hud = uv.x < 1.0 && uv.y < 1.0 ? texture(ui, uv) : vec4(0.0);
	color = vec4(mix(world, hud.rgb, hud.a), 1.0);
}
