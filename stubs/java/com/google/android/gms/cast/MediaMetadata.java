// Stand-in for the Play services type MediaMetadata, written for this project from how the SDK
// uses it. The SDK only returns this type (always null) and calls no member, so it has none. It is
// not Google's code.
package com.google.android.gms.cast;

public final class MediaMetadata {
}
