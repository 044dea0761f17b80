// Stand-in for outside code that no registry serves: a function from F to T, with apply only.
package com.google.android.mail.common.base;

public interface Function<F, T> {
    T apply(F from);
}
