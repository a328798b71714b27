package androidx.camera.core;

/** Stand-in for CameraX (this machine has no camera): what is known of a frame. */
public interface ImageInfo {
    /**
     * Only the rotation, while CameraX's ImageInfo also gives a timestamp.
     */
    int getRotationDegrees();
}
