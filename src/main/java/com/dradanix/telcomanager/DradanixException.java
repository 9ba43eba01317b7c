package com.dradanix.telcomanager;

/**
 * Error thrown to Unity; its message is "code|text", as in the messages sent to Unity.
 */
public class DradanixException extends Exception {
     public DradanixException(int code, String message) {
          super(code + "|" + message);
     }
}
