package com.c.a;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

/** Stand-in for the app's obfuscated copy of NineOldAndroids' AnimatorSet: wraps the served one. */
public class d extends a_2 {
    public d() {
        super(new AnimatorSet());
    }

    /** playTogether */
    public void a(a_2... items) {
        Animator[] animators = new Animator[items.length];
        for (int i = 0; i < items.length; i++) {
            animators[i] = items[i].animator;
        }
        ((AnimatorSet) animator).playTogether(animators);
    }

    /** setDuration */
    public d c(long duration) {
        animator.setDuration(duration);
        return this;
    }

    /** start */
    public void a() {
        animator.start();
    }
}
