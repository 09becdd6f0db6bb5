package com.c.a;

import com.nineoldandroids.animation.ObjectAnimator;

/** Stand-in for the app's obfuscated copy of NineOldAndroids' ObjectAnimator: wraps the served one. */
public class l extends a_2 {
    private l(ObjectAnimator animator) {
        super(animator);
    }

    /** ofFloat */
    public static l a(Object target, String propertyName, float... values) {
        return new l(ObjectAnimator.ofFloat(target, propertyName, values));
    }
}
