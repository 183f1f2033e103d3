package com.selrarel.android.sdk.data;

/**
 * Cover sizes. The lower-cased name is the key in a "covers" JSON object.
 */
public enum SWCoverSize {
  SMALL,
  MEDIUM,
  LARGE,
  EXTRALARGE
}
