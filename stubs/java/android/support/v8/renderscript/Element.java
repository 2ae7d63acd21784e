// Stand-in for the support RenderScript Element: the stand-in only handles U8_4, four 8-bit channels a pixel.
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
