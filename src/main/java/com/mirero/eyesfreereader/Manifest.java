/*
 * Declares the app's C2D_MESSAGE permission name as a constant.
 */
package com.mirero.eyesfreereader;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.mirero.eyesfreereader.permission.C2D_MESSAGE";
    }
}
