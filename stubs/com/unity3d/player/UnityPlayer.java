/*
 * Stand-in for Unity's player class (Unity is the host program and is not rebuilt here). In a game
 * Unity supplies the class and delivers each message to the named object; this one prints each
 * message and keeps it for the tests and the example to read. Compiled with the tests only.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public final class UnityPlayer {

    /** Every message sent, oldest first, as {object name, method name, payload}. */
    public static final List<String[]> messages = new ArrayList<>();

    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObjectName, String methodName, String payload) {
        System.out.println(gameObjectName + "." + methodName + ": " + payload);
        messages.add(new String[] {gameObjectName, methodName, payload});
    }
}
