package com.quanevik.remotesupport.utils;

/*
 This implementation is focused on improving the performance of FNV1A for hashing screen chunks.
 It makes several assumptions when hashing a screen chunk, and when the assumptions don't hold,
 alternate implementations will be used.
 <p>
 Chunks smaller than 6x6 are hashed pixel by pixel. Larger chunks hash the three outer rows and
 columns on each side and then sample the interior, so changes anywhere in the chunk are captured,
 within reason.
 */
public class FnvHash2D {
    /**
     * Per-row start offsets for interior sampling, chosen by idx % 8 so the sampled columns shift
     * from one row to the next.
     */
    private static final int[] startsBounded = {0, 3, 1, 4, 2, 5, 3, 6};
    private static final int startsBoundedlen = startsBounded.length;
    private static final int[] STEP_PATTERN = {1, 3, 2};

    /**
     * The area must lie inside the bitmap, because pixels are read at col + bitmapRowWidth * row
     * with no bounds check. The FNV-1a constants are used, but the product stays in a full long,
     * so hashes only compare with other hashes from this method.
     */
    public static long hashScreenChunk(int[] bitmapPixels, int x, int y, int areaWidth, int areaHeight,
                                       int bitmapRowWidth) {
        final long fnvPrime = 0x1000193L;
        long hash = 0x811C9DC5L;

        final int wiplus1 = x + areaWidth;
        final int wplus1 = wiplus1 - 1;
        final int hiplus1 = y + areaHeight;
        // If either side is under 6, every pixel is hashed row by row. A zero width or height
        // returns the offset basis unchanged.
        if (areaWidth < 6 || areaHeight < 6) {
            for (int row = y; row < hiplus1; row++) {
                for (int col = x; col < wiplus1; col++) {
                    hash = (hash ^ getPixel(bitmapPixels, col, row, bitmapRowWidth)) * fnvPrime;
                }
            }
            return hash;
        }
        final int hplus1 = hiplus1 - 1;
        final int hplus2 = hiplus1 - 2;
        final int hplus3 = hiplus1 - 3;

        final int wplus2 = wiplus1 - 2;
        final int wplus3 = wiplus1 - 3;

        // Top and bottom bands: the outer rows take every pixel, the second rows take columns
        // divisible by 3, and the third rows take even columns. The last column is always read.
        // The tests use the absolute col, so x changes which pixels are read.
        for (int col = x; col < wiplus1; col++) {
            hash = (hash ^ getPixel(bitmapPixels, col, y, bitmapRowWidth)) * fnvPrime;
            if (col % 3 == 0 || col == wplus1) {
                hash = (hash ^ getPixel(bitmapPixels, col, y + 1, bitmapRowWidth)) * fnvPrime;
            }
            if (col % 2 == 0 || col == wplus1) {
                hash = (hash ^ getPixel(bitmapPixels, col, y + 2, bitmapRowWidth)) * fnvPrime;
            }
            hash = (hash ^ getPixel(bitmapPixels, col, hplus1, bitmapRowWidth)) * fnvPrime;
            if (col % 3 == 0 || col == wplus1) {
                hash = (hash ^ getPixel(bitmapPixels, col, hplus2, bitmapRowWidth)) * fnvPrime;
            }
            if (col % 2 == 0 || col == wplus1) {
                hash = (hash ^ getPixel(bitmapPixels, col, hplus3, bitmapRowWidth)) * fnvPrime;
            }
        }
        // Left and right bands over the rows between those bands, using the same pattern keyed on
        // the absolute row.
        for (int row = y + 3; row < hplus3; row++) {
            hash = (hash ^ getPixel(bitmapPixels, x, row, bitmapRowWidth)) * fnvPrime;
            if (row % 3 == 0 || row == hplus3 - 1) {
                hash = (hash ^ getPixel(bitmapPixels, x + 1, row, bitmapRowWidth)) * fnvPrime;
            }
            if (row % 2 == 0 || row == hplus3 - 1) {
                hash = (hash ^ getPixel(bitmapPixels, x + 2, row, bitmapRowWidth)) * fnvPrime;
            }
            hash = (hash ^ getPixel(bitmapPixels, wplus1, row, bitmapRowWidth)) * fnvPrime;
            if (row % 3 == 0 || row == hplus3 - 1) {
                hash = (hash ^ getPixel(bitmapPixels, wplus2, row, bitmapRowWidth)) * fnvPrime;
            }
            if (row % 2 == 0 || row == hplus3 - 1) {
                hash = (hash ^ getPixel(bitmapPixels, wplus3, row, bitmapRowWidth)) * fnvPrime;
            }
        }
        int idx = 0;
        for (int row = y + 3; row < hplus3; row++) {
                // Parity uses the absolute row, while idx counts interior rows from 0.
                if (row % 2 == 0) {
                    // skip 3
                    int patternIdx = 0;
                    // Starts up to 7 columns to the left so the 1,3,2 stride phase varies. Columns
                    // before x + 3 are stepped over without being read. With offset 0 the hashed
                    // columns are x+3, x+5, x+6, x+9, x+11, x+12, and so on.
                    for (int col = x + startsBounded[idx % startsBoundedlen] - 7;
                         col < wplus3;
                         col += STEP_PATTERN[patternIdx]) {
                        if (col >= x + 3) {
                            hash = (hash ^ getPixel(bitmapPixels, col, row, bitmapRowWidth)) * fnvPrime;
                        }
                        patternIdx++;
                        if (patternIdx >= STEP_PATTERN.length)  {
                            patternIdx = 0;
                        }
                    }
                } else {
                    // skip 3
                    for (int col = x + startsBounded[idx % startsBoundedlen] + 3;
                         col < wplus3;
                         col += 6) {
                        // Odd rows read one pixel every 6 columns from x + offset + 3. Offset 3
                        // gives x+6, x+12, and so on.
                        hash = (hash ^ getPixel(bitmapPixels, col, row, bitmapRowWidth)) * fnvPrime;
                    }
                }
            idx++;
        }
        return hash;
    }

    /**
     * The int pixel is sign-extended, so a pixel with its top bit set also flips the upper 32 bits
     * of the hash.
     */
    private static long getPixel(int[] bitmapPixels, int col, int row, int bitmapRowWidth) {
        return bitmapPixels[col + bitmapRowWidth * row];
    }
}
