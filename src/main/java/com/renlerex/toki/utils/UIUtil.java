package com.renlerex.toki.utils;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;

/**
 * Showing and hiding views.
 */
public class UIUtil {

    /**
     * On Lollipop and later the view is revealed in a circle growing from its centre to its larger
     * side; older versions just make it visible. So does a view not attached to a window (a list
     * row being built), which cannot be animated. A word laid over the view shows with it.
     */
    @SuppressLint("NewApi")
    public static void showView(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.isAttachedToWindow()) {
            int cx = view.getWidth() / 2;
            int cy = view.getHeight() / 2;
            int finalRadius = Math.max(view.getWidth(), view.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
            view.setVisibility(View.VISIBLE);
            anim.start();
        }
        else {
            view.setVisibility(View.VISIBLE);
        }
        setWordVisibility(view, View.VISIBLE);
    }

    /**
     * INVISIBLE, so the view keeps its space and showView reveals it in place. A word laid over the
     * view hides with it.
     */
    public static void hideView(View view) {
        view.setVisibility(View.INVISIBLE);
        setWordVisibility(view, View.INVISIBLE);
    }

    /**
     * The word over a button is a sibling whose labelFor is the button's id (fragment_chat_messages).
     */
    private static void setWordVisibility(View view, int visibility) {
        if (view.getId() == View.NO_ID || !(view.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) view.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).getLabelFor() == view.getId()) {
                parent.getChildAt(i).setVisibility(visibility);
            }
        }
    }
}
