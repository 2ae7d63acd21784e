// Stand-in for the support RenderScript Type: the size of a 2D stand-in Allocation.
package android.support.v8.renderscript;

public class Type {

    private final int _x;
    private final int _y;

    Type(int x, int y) {
        _x = x;
        _y = y;
    }

    public int getX() {
        return _x;
    }

    public int getY() {
        return _y;
    }
}
