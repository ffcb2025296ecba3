// Stand-in for ML Kit Barcode: a scanned code's value, format and kind.
package com.google.mlkit.vision.barcode.common;

public final class Barcode {
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_QR_CODE = 256;

    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;

    private final String rawValue;
    private final int format;

    /** A code as the scanner would read it, e.g. new Barcode("860000000000001", Barcode.FORMAT_CODE_128). */
    public Barcode(String rawValue, int format) {
        this.rawValue = rawValue;
        this.format = format;
    }

    public String getRawValue() {
        return rawValue;
    }

    /** The value as shown to a person: the raw value without surrounding blanks. */
    public String getDisplayValue() {
        return rawValue == null ? null : rawValue.trim();
    }

    public int getFormat() {
        return format;
    }

    /** TYPE_URL for an http(s) link, else TYPE_TEXT. */
    public int getValueType() {
        String value = rawValue == null ? "" : rawValue.trim().toLowerCase(java.util.Locale.ROOT);
        return value.startsWith("http://") || value.startsWith("https://") ? TYPE_URL : TYPE_TEXT;
    }
}
