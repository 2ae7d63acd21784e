// Stand-in for the support RenderScript ScriptIntrinsicBlur: a gaussian blur of the input's U8_4 pixels (each of the
// four channels, standard deviation a third of the radius), done in plain Java in two passes.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float _radius = 5f;
    private Allocation _input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        _radius = radius;
    }

    public void setInput(Allocation ain) {
        _input = ain;
    }

    public void forEach(Allocation aout) {
        int width = _input.getType().getX();
        int height = _input.getType().getY();
        float[] kernel = kernel(_radius);
        int[] across = new int[_input.pixels.length];
        pass(_input.pixels, across, width, height, 1, width, kernel);
        pass(across, aout.pixels, height, width, width, 1, kernel);
    }

    // Weights for the offsets -r..r, adding up to 1
    private static float[] kernel(float radius) {
        int r = Math.max(1, (int) Math.ceil(radius));
        double sigma = Math.max(radius / 3.0, 0.5);
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) kernel[i] /= sum;
        return kernel;
    }

    // Blurs along lines of `length` pixels, `step` apart inside a line; `lines` lines, `lineStep` apart.
    // Pixels beyond an edge repeat the edge pixel.
    private static void pass(int[] in, int[] out, int length, int lines, int step, int lineStep, float[] kernel) {
        int r = kernel.length / 2;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                float a = 0, red = 0, green = 0, blue = 0;
                for (int k = -r; k <= r; k++) {
                    int j = Math.min(length - 1, Math.max(0, i + k));
                    int p = in[start + j * step];
                    float w = kernel[k + r];
                    a += w * (p >>> 24);
                    red += w * ((p >> 16) & 0xFF);
                    green += w * ((p >> 8) & 0xFF);
                    blue += w * (p & 0xFF);
                }
                out[start + i * step] = (Math.round(a) << 24) | (Math.round(red) << 16)
                        | (Math.round(green) << 8) | Math.round(blue);
            }
        }
    }

    // The stand-in holds only Java memory, which the collector frees: nothing to release.
    public void destroy() {
    }
}
