package androidx.camera.core;

/** Stand-in for CameraX (this machine has no camera): which camera to use; there is only one. */
public final class CameraSelector {
    /**
     * Carries no lens facing, unlike CameraX's back-camera selector.
     */
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
