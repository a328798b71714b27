package androidx.camera.core;

/** Stand-in for CameraX (this machine has no camera): the zoom, 0 (widest) to 1. */
public interface ZoomState {
    /**
     * Only the linear zoom, while CameraX's ZoomState also gives zoom ratios.
     */
    float getLinearZoom();
}
