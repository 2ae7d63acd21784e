// Stand-in for the support RenderScript Allocation: a 2D block of U8_4 pixels held in a Java array, copied
// from and to a Bitmap's pixel memory as it is (like RenderScript, it also writes into an immutable Bitmap).
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

public class Allocation {

    private final Type _type;
    final int[] pixels;

    private Allocation(Type type) {
        _type = type;
        pixels = new int[type.getX() * type.getY()];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        Allocation allocation = new Allocation(new Type(b.getWidth(), b.getHeight()));
        b.copyPixelsToBuffer(IntBuffer.wrap(allocation.pixels));
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return _type;
    }

    public void copyTo(Bitmap b) {
        b.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
    }

    // The stand-in holds only Java memory, which the collector frees: nothing to release.
    public void destroy() {
    }
}
