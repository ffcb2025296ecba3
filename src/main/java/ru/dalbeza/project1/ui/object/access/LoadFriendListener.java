/*
 * Callback for when the API service delivers a friend-list answer message.
 */
package ru.dalbeza.project1.ui.object.access;

import android.os.Message;

public interface LoadFriendListener {
    void onFriendsLoaded(Message answerMessage);
}
