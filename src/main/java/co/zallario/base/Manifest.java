/*
 * Declares one constant, the app's custom C2D_MESSAGE permission name, under Manifest.permission.
 */
package co.zallario.base;

public final class Manifest {
    public static final class permission {
        /**
         * Permission to use c2dm
         */
        public static final String C2D_MESSAGE = "co.zallario.base.permission.C2D_MESSAGE";
    }
}
