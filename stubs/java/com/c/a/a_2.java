package com.c.a;

import com.nineoldandroids.animation.Animator;

/**
 * Stand-in for the app's obfuscated copy of NineOldAndroids' Animator: holds a served Animator (the
 * served ObjectAnimator and AnimatorSet are final, so the stand-ins wrap them).
 */
public abstract class a_2 {
    protected final Animator animator;

    protected a_2(Animator animator) {
        this.animator = animator;
    }
}
