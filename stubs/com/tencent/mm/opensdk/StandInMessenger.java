/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), which is not available here: only
 * what this app calls.
 */
package com.tencent.mm.opensdk;

import java.security.SecureRandom;

/**
 * The messenger app of this device, signed in with one account. The codes it gives for a login
 * are "<account>.<random>", so the sign-in server knows whose they are.
 */
public class StandInMessenger {

    public static final String PACKAGE_NAME = "com.tencent.mm";
    public static final String ACCOUNT = "wxaccount01";

    public static String newCode() {
        return ACCOUNT + "." + Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
    }
}
