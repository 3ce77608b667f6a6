package com.instabug.library.invoker;

import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

// A simple helper class that implements a ShaderFactory responsible for returning a RadialGradient
// whenever the ShapeDrawable resizes.
final class GradientShaderFactory extends ShapeDrawable.ShaderFactory {
    private FloatingButton owner;

    GradientShaderFactory(FloatingButton owner) {
        this.owner = owner;
    }

    @Override
    public Shader resize(int width, int height) {
        // The gradient centre uses width for both coordinates and its radius is the full width, so
        // the drawable is assumed to be square.
        return new RadialGradient((float) width / 2, (float) width / 2, (float) width, owner.gradientColors.centerColor, owner.gradientColors.edgeColor, Shader.TileMode.CLAMP);
    }
}
