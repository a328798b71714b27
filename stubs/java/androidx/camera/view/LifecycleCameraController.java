package androidx.camera.view;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/** Stand-in for CameraX (this machine has no camera): the camera runs while its owner is started. */
public final class LifecycleCameraController extends CameraController {
    /**
     * The context is ignored, while CameraX's controller uses it to get the camera provider.
     */
    public LifecycleCameraController(Context context) {}

    public void bindToLifecycle(LifecycleOwner owner) {
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_START) start();
            else if (event == Lifecycle.Event.ON_STOP) stop();
        });
    }
}
