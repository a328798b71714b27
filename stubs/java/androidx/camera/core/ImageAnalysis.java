package androidx.camera.core;

/** Stand-in for CameraX (this machine has no camera): the analysis use case's constants and callback. */
public final class ImageAnalysis {
    /** The camera stand-in always keeps only the latest frame: none comes while one is open. */
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private ImageAnalysis() {}

    public interface Analyzer {
        void analyze(ImageProxy image);
    }
}
