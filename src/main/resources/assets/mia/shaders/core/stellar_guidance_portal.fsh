#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform vec4 ColorModulator;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = vertexColor * ColorModulator;
    color *= mix(texture(Sampler0, texCoord0), texture(Sampler1, texCoord0), 0.5);
    if (color.a == 0.0) {
        discard;
    }
    fragColor = color;
}
