/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant string.
 */
package com.valtedor.valtedor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valtedor.valtedor.permission.C2D_MESSAGE";
    }
}
