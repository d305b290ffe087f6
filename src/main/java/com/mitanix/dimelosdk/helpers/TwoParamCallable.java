package com.mitanix.dimelosdk.helpers;

/**
 * Two-argument callback; R is the return type, P1 and P2 the argument types.
 */
public interface TwoParamCallable<R, P1, P2> {
    R call(P1 a, P2 b);
}
