package com.telreno.spades;

/**
 * Wrapper class that exposes the Manifest attributes of the AndroidManifest.xml.
 */
public final class Manifest {
    public static final class permission {
        /**
         * 		The name of the push permission, as specified in the
         * 		AndroidManifest.xml.
         */
        public static final java.lang.String C2D_MESSAGE="com.telreno.spades.permission.C2D_MESSAGE";
    }
}
