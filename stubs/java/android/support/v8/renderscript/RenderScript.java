// Stand-in for the support RenderScript context: the stand-in intrinsics run as plain Java on the caller's thread.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }

    // The stand-in holds only Java memory, which the collector frees: nothing to release.
    public void destroy() {
    }
}
