/*
 * Holds the app's C2D_MESSAGE permission name so code can refer to it as
 * Manifest.permission.C2D_MESSAGE.
 */
package com.obnenor.dialock;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obnenor.dialock.permission.C2D_MESSAGE";
    }
}
