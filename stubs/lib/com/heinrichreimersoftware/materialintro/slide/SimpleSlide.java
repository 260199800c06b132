/*
 * Stand-in for material-intro's SimpleSlide, which no registry here serves: one intro slide with
 * a title, a description, an image and its background colours (colour resources).
 */
package com.heinrichreimersoftware.materialintro.slide;

public class SimpleSlide {
    private final CharSequence title;
    private final CharSequence description;
    private final int image;
    private final int background;
    private final int backgroundDark;

    private SimpleSlide(Builder builder) {
        title = builder.title;
        description = builder.description;
        image = builder.image;
        background = builder.background;
        backgroundDark = builder.backgroundDark;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getDescription() {
        return description;
    }

    public int getImage() {
        return image;
    }

    public int getBackground() {
        return background;
    }

    public int getBackgroundDark() {
        return backgroundDark;
    }

    public static class Builder {
        private CharSequence title;
        private CharSequence description;
        private int image;
        private int background;
        private int backgroundDark;

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder description(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder image(int image) {
            this.image = image;
            return this;
        }

        public Builder background(int background) {
            this.background = background;
            return this;
        }

        public Builder backgroundDark(int backgroundDark) {
            this.backgroundDark = backgroundDark;
            return this;
        }

        public SimpleSlide build() {
            return new SimpleSlide(this);
        }
    }
}
