/*
 * Names the player's picture modes, each with a stored key and a label. next cycles through them
 * in declared order, and fromKey maps a stored key back to a mode. surfaceSize gives the surface
 * box inside a container: STRETCH fills it, FIT and 4:3 fit inside it, and FILL covers it and may
 * overflow.
 */
package com.seldalin.tv;

/** Render modes for the native player surface. */
enum PictureMode {
    FIT("fit", "Fit"),
    FILL("fill", "Fill"),
    STRETCH("stretch", "Stretch"),
    FOUR_THREE("4:3", "4:3");

    final String key;
    final String label;

    PictureMode(String key, String label) {
        this.key = key;
        this.label = label;
    }

    PictureMode next() {
        PictureMode[] values = values();
        // Wraps around, so FOUR_THREE.next() is FIT.
        return values[(ordinal() + 1) % values.length];
    }

    static PictureMode fromKey(String key) {
        for (PictureMode mode : values()) {
            if (mode.key.equals(key)) return mode;
        }
        // An unknown or null key falls back to FIT.
        return FIT;
    }

    static float displayAspect(int width, int height, float pixelAspect) {
        if (width <= 0 || height <= 0) return 0f;
        // A zero, negative, NaN or infinite pixel aspect counts as square pixels. For example,
        // 720x576 with 16/15 gives 768/576, about 1.333.
        float pixel = pixelAspect > 0f && !Float.isNaN(pixelAspect) && !Float.isInfinite(pixelAspect)
                ? pixelAspect : 1f;
        return width * pixel / height;
    }

    /** Returns the surface layout size. STRETCH is the only path allowed to break
     *  source aspect; FIT, FILL, and 4:3 always preserve their target aspect. */
    int[] surfaceSize(int videoWidth, int videoHeight, float pixelAspect, int containerWidth, int containerHeight) {
        if (containerWidth <= 0 || containerHeight <= 0) return null;
        if (this == STRETCH) return new int[]{containerWidth, containerHeight};

        float ratio = this == FOUR_THREE ? 4f / 3f : displayAspect(videoWidth, videoHeight, pixelAspect);
        if (ratio <= 0f) return null; // aspect unknown

        float containerRatio = (float) containerWidth / containerHeight;
        // FILL flips the bound side. For 4:3 in 1920x1080, FIT is height-bound at 1440x1080, while
        // FILL is width-bound at 1920x1440 and goes past the container height.
        boolean widthBound = ratio > containerRatio;
        if (this == FILL) widthBound = !widthBound;

        int width;
        int height;
        if (widthBound) {
            width = containerWidth;
            height = Math.round(containerWidth / ratio);
        } else {
            height = containerHeight;
            width = Math.round(containerHeight * ratio);
        }

        // Clamps off rounding overshoot for every mode except FILL, which keeps its overflow.
        if (this != FILL) {
            width = Math.min(width, containerWidth);
            height = Math.min(height, containerHeight);
        }
        return new int[]{Math.max(1, width), Math.max(1, height)};
    }
}
