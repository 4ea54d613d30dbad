package com.belrorix.faceswap.emoji.model;

/**
 * One emoji character (or character sequence) shown in the picker.
 */
public class Emoji {
    private final String text;

    public Emoji(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}
