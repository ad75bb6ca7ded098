/*
 * Part of the stand-in for the native game library libmu_native_game.so (see mu_native_game.c):
 * hands tests and the start the calls that the stand-in received from NativeMainActivity.
 */
package com.dalrilio.mus6.stubs;

import java.util.Arrays;
import java.util.List;

public final class NativeGame {
    static { System.loadLibrary("mu_native_game"); }

    private NativeGame() { }

    /** Returns the recorded calls, one line each, and clears them. */
    private static native String takeCalls();

    public static List<String> calls() {
        String calls = takeCalls();
        return calls.isEmpty() ? List.of() : Arrays.asList(calls.split("\n"));
    }
}
