// Stand-in for the Play services type MediaInfo, written for this project from how the SDK uses
// it. The SDK only declares a field of this type and calls no member, so it has none. It is not
// Google's code.
package com.google.android.gms.cast;

public final class MediaInfo {
}
