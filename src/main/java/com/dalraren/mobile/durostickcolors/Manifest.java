/*
 * Defines the app's custom permission names as string constants, grouped under a nested permission
 * class for use from code.
 */
package com.dalraren.mobile.durostickcolors;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalraren.mobile.durostickcolors.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.dalraren.mobile.durostickcolors.permission.RECEIVE_ADM_MESSAGE";
    }
}
