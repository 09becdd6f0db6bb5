package com.d.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

/** Stand-in for the app's obfuscated copy of Universal Image Loader's FailReason; it carries the served one's type and cause. */
public class b extends FailReason {
    public b(FailReason reason) {
        super(reason.getType(), reason.getCause());
    }
}
