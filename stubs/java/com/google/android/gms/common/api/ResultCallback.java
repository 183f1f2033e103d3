// Stand-in for the Play services type ResultCallback, written for this project from how the SDK
// calls it (only the members it calls). It is not Google's code.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
