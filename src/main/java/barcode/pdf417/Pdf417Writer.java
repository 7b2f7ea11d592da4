/*
 * Renders text as a PDF417 barcode into a BitMatrix that fits inside a requested width and height.
 * encode checks the format, copies any hints onto the barcode encoder, and then hands off to
 * encodeMatrix. encodeMatrix builds the barcode at base scale, with modules one unit wide and four
 * tall. It rotates the barcode a quarter turn when the barcode's orientation differs from the
 * requested box. It then regenerates the barcode at the largest whole-number scale that fits.
 * buildBitMatrix copies the cells into the output with a margin on every side.
 */
package barcode.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * This object renders a PDF417 code as a {@link BitMatrix}.
 *
 */
public final class Pdf417Writer implements Writer {

  /**
   * default white space (margin) around the code
   */
  private static final int WHITE_SPACE = 30;

  /**
   * This level is used unless the ERROR_CORRECTION hint overrides it.
   */
  private static final int DEFAULT_ERROR_CORRECTION_LEVEL = 2;

  /**
   * Delegates to the hinted overload with null hints, so the defaults apply.
   */
  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents,
                          BarcodeFormat format,
                          int width,
                          int height,
                          Map<EncodeHintType,?> hints) throws WriterException {

    // A wrong format raises IllegalArgumentException rather than WriterException.
    if (format != BarcodeFormat.PDF_417) {
      throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
    }

    PDF417 encoder = new PDF417();
    int errorCorrectionLevel = DEFAULT_ERROR_CORRECTION_LEVEL;
    int border = WHITE_SPACE;

    if (hints != null) {
      // Hint values are read through toString, so both a Boolean and the string "true" are
      // accepted. The compaction hint must spell a Compaction constant name, or valueOf throws.
      if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
        encoder.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
      }
      if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
        encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
      }
      if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
        // This hint must be a Dimensions instance, because the value is cast rather than parsed.
        Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
        encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
      }
      if (hints.containsKey(EncodeHintType.MARGIN)) {
        // A margin hint replaces WHITE_SPACE. A non-numeric value throws NumberFormatException.
        border = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
      }
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
        encoder.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
      }
    }

    return Pdf417Writer.encodeMatrix(encoder, contents, errorCorrectionLevel, width, height, border);
  }

  private static BitMatrix encodeMatrix(PDF417 encoder,
                                        String contents,
                                        int errorCorrectionLevel,
                                        int width,
                                        int height,
                                        int margin) throws WriterException {

    final byte[][] matrix;

    encoder.generateBarcodeLogic(contents, errorCorrectionLevel);
    // Each module is one cell wide and four cells tall, which keeps the 1:4 module shape.
    final byte[][] originalScale = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
    boolean rotated = false;
    // The barcode is rotated when the requested box and the barcode disagree on which side is
    // longer. For example, a barcode 10 rows by 100 columns in a box 100 wide and 300 tall gives
    // true against false, so it is rotated.
    if ((height > width) != (originalScale[0].length < originalScale.length)) {
      matrix = Pdf417Writer.rotateMatrix(originalScale);
      rotated = true;
    } else {
      matrix = originalScale;
    }

    // Integer division truncates, and the result can be 0 when the barcode is larger than the box.
    // In that case the unscaled matrix is returned. For example, width 400 over 100 columns gives
    // scaleX 4.
    int scaleX = width / matrix[0].length;
    int scaleY = height / matrix.length;

    int scale = scaleX < scaleY ? scaleX : scaleY;

    if (scale > 1) {
      // The barcode is regenerated at the smaller scale, with rows scaled four times as much, so
      // the 1:4 ratio holds. A scale of 4, for example, requests (4, 16).
      byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale << 2);
      if (rotated) {
        // The fresh matrix is unrotated, so it needs the same turn as the base-scale one.
        scaledMatrix = Pdf417Writer.rotateMatrix(scaledMatrix);
      }

      return Pdf417Writer.buildBitMatrix(scaledMatrix, margin);
    }

    return Pdf417Writer.buildBitMatrix(matrix, margin);
  }


  /**
   * Rotates the matrix a quarter turn clockwise: cell (i, j) moves to (j, rows - 1 - i). For
   * example, a 2x3 input becomes 3x2, and its top-left cell ends up top-right.
   */
  private static byte[][] rotateMatrix(byte[][] matrix) {

    byte[][] rotated = new byte[matrix[0].length][matrix.length];
    for (int i = 0; i < matrix.length; i++) {
      int newRow = rotated[0].length - i - 1;

      for (int j = 0; j < matrix[0].length; j++) {
        rotated[j][newRow] = matrix[i][j];
      }
    }

    return rotated;
  }


  /**
   * Copies the matrix into a cleared {@link BitMatrix}, surrounded by the given margin.
   */
  private static BitMatrix buildBitMatrix(byte[][] matrix, int margin) {

    // The output is enlarged by the margin on each side. For example, 10 rows with margin 30 gives
    // height 70.
    BitMatrix output = new BitMatrix(matrix[0].length + margin * 2, matrix.length + margin * 2);
    output.clear();

    // Rows are written bottom-up, so the image is flipped vertically. With height 70 and margin
    // 30, matrix row 0 lands on output row 39 and row 9 lands on row 30.
    for (int i = 0, row = output.getHeight() - margin - 1; i < matrix.length; i++, row--) {
      byte[] Matrixi = matrix[i];
      for (int j = 0; j < matrix[0].length; j++) {
        // Only cells equal to 1 set a bit; any other value leaves it cleared.
        if (Matrixi[j] == 1) {
          output.set(j + margin, row);
        }
      }
    }

    return output;
  }

}
