#version 150

uniform vec4 ColorModulator;
uniform float EffectOpacity;

in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec4 color = vertexColor * ColorModulator;
    color.a *= EffectOpacity;
    if (color.a == 0.0) {
        discard;
    }
    fragColor = color;
}
