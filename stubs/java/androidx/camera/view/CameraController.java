package androidx.camera.view;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

/**
 * Stand-in for CameraX (this machine has no camera). The camera "sees" the picture file named by
 * the system property labelcheck.camera (none named: it sees nothing and sends no frame). While it
 * runs it hands a frame made from that picture, a YUV_420_888 image with rotation 0, to the
 * analyzer on the given executor every 100 ms of the main looper's clock, and no new frame while
 * one is still open.
 */
public abstract class CameraController {
    public static final int IMAGE_ANALYSIS = 2;

    public static final class OutputSize {
        public OutputSize(Size size) {}
    }

    private static final long FRAME_MS = 100;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final MutableLiveData<ZoomState> zoom = new MutableLiveData<>(() -> 0f);
    private Executor executor;
    private ImageAnalysis.Analyzer analyzer;
    private boolean running, torch;
    private volatile boolean open;
    private String seenPath;
    private long seenModified;
    private byte[] luma;
    private int width, height;

    /**
     * The selector, use cases, target size and backpressure strategy are all ignored here, while
     * CameraX's controller applies them to the camera it binds.
     */
    public void setCameraSelector(CameraSelector selector) {}

    public void setEnabledUseCases(int useCases) {}

    public void setImageAnalysisTargetSize(OutputSize size) {}

    public void setImageAnalysisBackpressureStrategy(int strategy) {}

    public void setImageAnalysisAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void setLinearZoom(float linearZoom) {
        // Returns nothing and clamps values outside 0 to 1, while CameraX's setLinearZoom returns
        // a future that fails for them.
        float z = Math.max(0f, Math.min(1f, linearZoom));
        zoom.setValue(() -> z);
    }

    /**
     * The flag is only stored: no light is turned on, and there is no future as CameraX's
     * enableTorch returns.
     */
    public void enableTorch(boolean on) { torch = on; }

    public LiveData<ZoomState> getZoomState() { return zoom; }

    void start() {
        if (running) return;
        running = true;
        main.postDelayed(tick, FRAME_MS);
    }

    void stop() {
        running = false;
        main.removeCallbacks(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            main.postDelayed(this, FRAME_MS);
            if (open || analyzer == null || !see()) return;
            open = true;
            Image image = frame();
            ImageProxy proxy = new ImageProxy() {
                @Override public Image getImage() { return image; }
                @Override public ImageInfo getImageInfo() { return () -> 0; }
                @Override public void close() { open = false; }
            };
            executor.execute(() -> analyzer.analyze(proxy));
        }
    };

    /** Reads the picture into its luma plane when it is new or has changed; false if there is none. */
    private boolean see() {
        String path = System.getProperty("labelcheck.camera");
        File f = path == null ? null : new File(path);
        if (f == null || !f.isFile()) return false;
        if (path.equals(seenPath) && f.lastModified() == seenModified) return true;
        try {
            BufferedImage img = ImageIO.read(f);
            if (img == null) return false;
            width = img.getWidth() & ~1;
            height = img.getHeight() & ~1;
            luma = new byte[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    int rgb = img.getRGB(x, y);
                    int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
                    luma[y * width + x] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                }
            seenPath = path;
            seenModified = f.lastModified();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Image frame() {
        byte[] chroma = new byte[(width / 2) * (height / 2)];
        // Every chroma sample is a flat 128, so frames carry no colour, unlike real camera frames.
        Arrays.fill(chroma, (byte) 128);
        Image.Plane[] planes = {plane(luma, width), plane(chroma, width / 2), plane(chroma, width / 2)};
        int w = width, h = height;
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return w; }
            @Override public int getHeight() { return h; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Rect getCropRect() { return new Rect(0, 0, w, h); }
            @Override public Image.Plane[] getPlanes() { return planes; }
            @Override public void close() {}
        };
    }

    private static Image.Plane plane(byte[] data, int rowStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data).asReadOnlyBuffer(); }
        };
    }
}
