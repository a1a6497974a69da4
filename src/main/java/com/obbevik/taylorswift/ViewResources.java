package com.obbevik.taylorswift;

/**
 * Styleable arrays handed to custom views.
 */
public final class ViewResources {

    private ViewResources() {
    }

    public static final class Styleable {

        /**
         * Index 0 adjust flags (0x1 height, 0x2 width), 1 parent height ratio, 2 parent id,
         * 3 parent width ratio: the attributes are declared in this order in attrs.xml.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
