package com.renverix.atlaslauncher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/** Finds views the way a person finds them on screen: by their text or spoken description. */
public final class Views {
    public static List<View> all(View root) {
        List<View> found = new ArrayList<>();
        found.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i)));
        }
        return found;
    }

    public static View byText(View root, String text) {
        for (View view : all(root)) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
            if (text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        }
        throw new AssertionError("no view shows " + text);
    }

    public static boolean shows(View root, String text) {
        try {
            return byText(root, text).isShown();
        } catch (AssertionError e) {
            return false;
        }
    }

    /** A click on the view or, where the view itself has none, on the nearest parent that has one. */
    public static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }
}
