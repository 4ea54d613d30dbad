package com.belrorix.faceswap.emoji;

import com.belrorix.faceswap.emoji.model.Emoji;

/**
 * Callbacks of the emoji picker.
 */
public final class EmojiCallbacks {

    /**
     * Only holds callback interfaces; it cannot be instantiated.
     */
    private EmojiCallbacks() {
    }

    /**
     * Told when the user chooses an emoji in the picker's grid.
     */
    public interface EmojiSelectionListener {
        void onEmojiSelected(Emoji emoji);
    }
}
