/*
 * Computes a 64-bit FNV-1a style value for a rectangle inside a flat row-major pixel array. Areas
 * under 6 pixels wide or high are hashed pixel by pixel; larger ones are hashed in a fixed order
 * over three-pixel border bands and then a staggered interior grid. Every read goes through
 * getPixel. The result depends on the exact visit order, so changing any loop changes every hash.
 */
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
     * Interior rows take these start offsets in turn (interior row index modulo 8), so
     * neighbouring rows start sampling at different columns.
     */
    private static final int[] startsBounded = {0, 3, 1, 4, 2, 5, 3, 6};
    private static final int startsBoundedlen = startsBounded.length;
    /**
     * Gap cycle for even interior rows; it sums to 6, giving three samples per six columns.
     */
    private static final int[] STEP_PATTERN = {1, 3, 2};

    /**
     * The area must lie inside the array, with bitmapRowWidth as the row stride, or the read
     * throws ArrayIndexOutOfBoundsException; a zero-sized area returns the start value unchanged.
     */
    public static long hashScreenChunk(int[] bitmapPixels, int x, int y, int areaWidth, int areaHeight,
                                       int bitmapRowWidth) {
        final long fnvPrime = 0x1000193L;
        long hash = 0x811C9DC5L;

        final int colEnd = x + areaWidth;
        final int lastCol = colEnd - 1;
        final int rowEnd = y + areaHeight;
        if (areaWidth < 6 || areaHeight < 6) {
            for (int row = y; row < rowEnd; row++) {
                for (int col = x; col < colEnd; col++) {
                    // Each step xors the widened pixel and multiplies; the long wraps on overflow
                    // and is never cut to 32 bits.
                    hash = (hash ^ getPixel(bitmapPixels, col, row, bitmapRowWidth)) * fnvPrime;
                }
            }
            return hash;
        }
        final int lastRow = rowEnd - 1;
        final int secondLastRow = rowEnd - 2;
        final int thirdLastRow = rowEnd - 3;

        final int secondLastCol = colEnd - 2;
        final int thirdLastCol = colEnd - 3;

        // Top and bottom bands are done in one pass: the outer rows take every column, the next
        // rows columns divisible by 3, and the third rows even columns, plus the last column in
        // all six rows. The tests use the absolute col, so the sampled set shifts with x.
        for (int col = x; col < colEnd; col++) {
            hash = (hash ^ getPixel(bitmapPixels, col, y, bitmapRowWidth)) * fnvPrime;
            if (col % 3 == 0 || col == lastCol) {
                hash = (hash ^ getPixel(bitmapPixels, col, y + 1, bitmapRowWidth)) * fnvPrime;
            }
            if (col % 2 == 0 || col == lastCol) {
                hash = (hash ^ getPixel(bitmapPixels, col, y + 2, bitmapRowWidth)) * fnvPrime;
            }
            hash = (hash ^ getPixel(bitmapPixels, col, lastRow, bitmapRowWidth)) * fnvPrime;
            if (col % 3 == 0 || col == lastCol) {
                hash = (hash ^ getPixel(bitmapPixels, col, secondLastRow, bitmapRowWidth)) * fnvPrime;
            }
            if (col % 2 == 0 || col == lastCol) {
                hash = (hash ^ getPixel(bitmapPixels, col, thirdLastRow, bitmapRowWidth)) * fnvPrime;
            }
        }
        // Only rows between the top and bottom bands are visited; when areaHeight is 6 this loop
        // runs zero times. The side bands follow the same rule, with the last interior row in
        // place of the last column.
        for (int row = y + 3; row < thirdLastRow; row++) {
            hash = (hash ^ getPixel(bitmapPixels, x, row, bitmapRowWidth)) * fnvPrime;
            if (row % 3 == 0 || row == thirdLastRow - 1) {
                hash = (hash ^ getPixel(bitmapPixels, x + 1, row, bitmapRowWidth)) * fnvPrime;
            }
            if (row % 2 == 0 || row == thirdLastRow - 1) {
                hash = (hash ^ getPixel(bitmapPixels, x + 2, row, bitmapRowWidth)) * fnvPrime;
            }
            hash = (hash ^ getPixel(bitmapPixels, lastCol, row, bitmapRowWidth)) * fnvPrime;
            if (row % 3 == 0 || row == thirdLastRow - 1) {
                hash = (hash ^ getPixel(bitmapPixels, secondLastCol, row, bitmapRowWidth)) * fnvPrime;
            }
            if (row % 2 == 0 || row == thirdLastRow - 1) {
                hash = (hash ^ getPixel(bitmapPixels, thirdLastCol, row, bitmapRowWidth)) * fnvPrime;
            }
        }
        int idx = 0;
        for (int row = y + 3; row < thirdLastRow; row++) {
                if (row % 2 == 0) {
                    // skip 3
                    int patternIdx = 0;
                    // Starting 7 left of the offset lets the step cycle settle before x+3. With
                    // offset 0 it visits x-7, x-6, x-3, x-1, x, x+3, x+5, x+6, so hashing starts
                    // at x+3, x+5, x+6, x+9.
                    for (int col = x + startsBounded[idx % startsBoundedlen] - 7;
                         col < thirdLastCol;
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
                         col < thirdLastCol;
                         col += 6) {
                        // One pixel per six columns, starting between x+3 and x+9; idx 1 gives
                        // x+6, x+12.
                        hash = (hash ^ getPixel(bitmapPixels, col, row, bitmapRowWidth)) * fnvPrime;
                    }
                }
            idx++;
        }
        return hash;
    }

    /**
     * The int pixel widens to long with sign extension, so a top-bit-set pixel also flips the
     * hash's upper 32 bits.
     */
    private static long getPixel(int[] bitmapPixels, int col, int row, int bitmapRowWidth) {
        return bitmapPixels[col + bitmapRowWidth * row];
    }
}
