// Stand-in for the Play services type Api, written for this project from how the SDK calls it
// (Cast.API handed to GoogleApiClient.Builder.addApi). It is not Google's code.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
