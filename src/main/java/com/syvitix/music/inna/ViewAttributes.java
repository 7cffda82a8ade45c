package com.syvitix.music.inna;

/**
 * Attribute sets that the app's own views read.
 */
final class ViewAttributes {
    private ViewAttributes() {
    }

    static final class Styleable {
        /** 0 adjust flags, 1 height ratio, 2 relative-to id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
