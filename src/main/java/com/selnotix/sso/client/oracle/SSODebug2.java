/*
 * Prints debug output only when the caller's show flag is true. Messages go to System.out, and
 * stack traces go through printStackTrace to System.err.
 */
package com.selnotix.sso.client.oracle;

/**
 * 调试信息输出，show为false时不输出
 */
public class SSODebug2 {

    public static void print(String msg, boolean show) {
        if (show)
            System.out.println(msg);
    }

    public static void print(String msg, Throwable e, boolean show) {
        if (show) {
            System.out.println(msg);
            e.printStackTrace();
        }
    }

    public static void print(Throwable e, boolean show) {
        if (show)
            e.printStackTrace();
    }
}
