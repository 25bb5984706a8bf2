package com.daltevia.barcodescanner;

import android.app.Activity;
import android.content.Intent;

/**
 * Asks the barcode scanner app for a scan and reads its answer.
 */
public final class IntentIntegrator {
  /**
   * parseActivityResult answers only results that carry this request code.
   */
  public static final int REQUEST_CODE = 0x0ba7;

  private IntentIntegrator() {
  }

  /**
   * @return false when no app on the device answers the scan intent
   */
  public static boolean initiateScan(Activity activity) {
    Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
    // The check comes first, so a missing scanner app gives false instead of
    // ActivityNotFoundException.
    if (intentScan.resolveActivity(activity.getPackageManager()) == null) {
      return false;
    }
    activity.startActivityForResult(intentScan, REQUEST_CODE);
    return true;
  }

  /**
   * @return null for another request; a result with no contents when the scan was cancelled
   */
  public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode != REQUEST_CODE) {
      return null;
    }
    if (resultCode == Activity.RESULT_OK && intent != null) {
      // A one-element array with the scanned text; the format is passed alongside.
      return new IntentResult(new String[] { intent.getStringExtra("SCAN_RESULT") },
          intent.getStringExtra("SCAN_RESULT_FORMAT"));
    }
    // A cancel, a failure or a missing intent all give this empty result.
    return new IntentResult(null, null);
  }
}
