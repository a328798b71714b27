package com.google.mlkit.vision.text.latin;

/** Stand-in for ML Kit's options of the Latin-script recognizer; the Tesseract stand-in reads English. */
public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    /**
     * This stub has no Builder, while ML Kit's options can also be built with one.
     */
    private TextRecognizerOptions() {}
}
