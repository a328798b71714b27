package com.google.mlkit.vision.common;

import android.content.Context;
import android.media.Image;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for ML Kit's InputImage (its recognizer is Android-only native code): it keeps the luma
 * plane of a camera image, or a copy of the picture behind a URI, for the Tesseract stand-in.
 * Only rotation 0 is read as it comes.
 */
public class InputImage {
    /** Grey levels, width * height, row by row; null for a picture file. */
    public final byte[] luma;
    public final int width, height;
    /** The copied picture, or null for a camera image. */
    public final File file;

    private InputImage(byte[] luma, int width, int height, File file) {
        this.luma = luma;
        this.width = width;
        this.height = height;
        this.file = file;
    }

    /**
     * rotationDegrees is never applied, while ML Kit rotates the image by it before recognition.
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane y = image.getPlanes()[0];
        int w = image.getWidth(), h = image.getHeight();
        ByteBuffer buf = y.getBuffer();
        byte[] luma = new byte[w * h];
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++)
                luma[row * w + col] = buf.get(row * y.getRowStride() + col * y.getPixelStride());
        return new InputImage(luma, w, h, null);
    }

    /** Throws where the picture can't be opened. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("no stream for " + uri);
            File f = File.createTempFile("picture", ".img");
            f.deleteOnExit();
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The picture is not decoded and width and height stay 0, while ML Kit's fromFilePath
            // decodes it and gives its size.
            return new InputImage(null, 0, 0, f);
        }
    }
}
