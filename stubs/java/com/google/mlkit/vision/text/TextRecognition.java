package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's text recognition (its recognizer is Android-only native code): each image
 * goes to Debian's Tesseract (`tesseract FILE stdout`) on a background thread, and the text comes
 * back through a Task whose listeners run on the main thread. An image that Tesseract can't read
 * gives a failed Task.
 */
public final class TextRecognition {
    private TextRecognition() {}

    /**
     * The options are ignored here, while ML Kit picks its recognizer from them.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        return new TextRecognizer() {
            @Override public Task<Text> process(InputImage image) {
                return Tasks.call(worker, () -> new Text(read(image)));
            }

            @Override public void close() { worker.shutdown(); }
        };
    }

    private static String read(InputImage image) throws IOException, InterruptedException {
        File f = image.file;
        if (f == null) {
            // The luma plane as a binary PGM picture, which Tesseract reads as it is.
            f = File.createTempFile("frame", ".pgm");
            try (OutputStream out = new FileOutputStream(f)) {
                out.write(("P5\n" + image.width + " " + image.height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                out.write(image.luma);
            }
        }
        try {
            Process p = new ProcessBuilder("tesseract", f.getPath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) { in.transferTo(text); }
            if (p.waitFor() != 0) throw new IOException("Tesseract could not read the image");
            return text.toString(StandardCharsets.UTF_8).replace("\f", "").trim();
        } finally {
            if (image.file == null) f.delete();
        }
    }
}
