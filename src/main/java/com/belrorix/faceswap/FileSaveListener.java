package com.belrorix.faceswap;

import java.io.File;

/**
 * Told by SaveImageTask when the image file has been written.
 */
public interface FileSaveListener {
    /**
     * The file argument is the one the image was written to.
     */
    void onFileSaved(File file);
}
