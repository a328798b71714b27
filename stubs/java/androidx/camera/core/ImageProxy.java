package androidx.camera.core;

import android.media.Image;

/** Stand-in for CameraX (this machine has no camera): one camera frame, to be closed when done. */
public interface ImageProxy extends AutoCloseable {
    /**
     * No width, format or planes here, unlike CameraX's ImageProxy.
     */
    Image getImage();

    ImageInfo getImageInfo();

    @Override void close();
}
