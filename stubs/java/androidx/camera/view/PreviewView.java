package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/** Stand-in for CameraX (this machine has no camera): the preview is a plain black view. */
public class PreviewView extends FrameLayout {
    public enum ScaleType { FILL_CENTER, FIT_CENTER }

    public PreviewView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * The scale type and the controller are ignored, so nothing is ever drawn, unlike in CameraX's
     * PreviewView.
     */
    public void setScaleType(ScaleType type) {}

    public void setController(CameraController controller) {}
}
