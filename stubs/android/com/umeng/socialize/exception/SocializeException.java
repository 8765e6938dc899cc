/*
 * Stand-in for Umeng social's SocializeException (com.umeng.socialize.exception), not the real SDK.
 */
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {

    public SocializeException(String message) {
        super(message);
    }
}
