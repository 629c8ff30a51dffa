// Stand-in for Google Play services' ConnectionResult: no registry serves it; only the members this app calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
