/*
 * Stand-in for Firebase Messaging's Unity activity, which Firebase generates into the Unity
 * project: a plain subclass of Unity's player activity.
 */
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
