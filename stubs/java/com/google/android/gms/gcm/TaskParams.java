// Stand-in for the Play services type TaskParams, written for this project from how the SDK calls
// it (only the members it calls). It is not Google's code.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class TaskParams {
    private final String tag;
    private final Bundle extras;

    public TaskParams(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    /** The extras given to the task's builder, or null. */
    public Bundle getExtras() {
        return extras;
    }
}
