/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.os.fruitmasterpro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cutting.fruits.slide.fruitmaster.permission.C2D_MESSAGE";
    }
}
