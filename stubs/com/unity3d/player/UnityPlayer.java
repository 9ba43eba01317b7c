package com.unity3d.player;

/**
 * Stand-in for Unity's UnityPlayer, which the Unity engine supplies at run time. It only prints
 * each message, so that the library's tests and example run without Unity. Not shipped in the jar.
 */
public class UnityPlayer {
     public static void UnitySendMessage(String gameObject, String methodName, String message) {
          System.out.println(gameObject + " " + methodName + " " + message);
     }
}
