package com.daltevia.barcodescanner;

/**
 * <p>
 * Encapsulates the result of a barcode scan.
 */
public final class IntentResult {
  /**
   * The array is returned as stored, so callers share it with this result; a change through one is
   * seen by every holder.
   */
  private final String[] contents;
  private final String formatName;

  IntentResult(String[] contents, String formatName) {
    this.contents = contents;
    this.formatName = formatName;
  }

  /**
   * @return raw content of the barcode
   */
  public String[] getContents() {
    return contents;
  }

  /**
   * @return name of the format of the barcode
   */
  public String getFormatName() {
    return formatName;
  }
}
