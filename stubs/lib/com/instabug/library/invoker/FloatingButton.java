// Stand-in for Instabug's floating button: a round view filled with a radial gradient between its two colours.
package com.instabug.library.invoker;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;

public class FloatingButton extends View {
    static final class GradientColors {
        int centerColor;
        int edgeColor;
    }

    final GradientColors gradientColors = new GradientColors();

    public FloatingButton(Context context, int centerColor, int edgeColor) {
        super(context);
        gradientColors.centerColor = centerColor;
        gradientColors.edgeColor = edgeColor;
        ShapeDrawable background = new ShapeDrawable(new OvalShape());
        background.setShaderFactory(new GradientShaderFactory(this));
        setBackground(background);
    }
}
