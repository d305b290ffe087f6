package com.mitanix.dimelosdk.helpers;

/**
 * One-argument callback; R is the return type, P the argument type.
 */
public interface OneParamCallable<R, P> {
    R call(P p);
}
