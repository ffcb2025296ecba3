/*
 * Holds one friend search result and can store it locally by inserting its id, name and login as a
 * Friend row through a ContentResolver.
 */
package ru.dalbeza.project1.models;

import android.content.ContentResolver;

import java.util.ArrayList;

import ru.dalbeza.project1.database.DBContentProvider;

public class SearchedFriend {

    public Boolean isFriend;
    public Integer id;
    public String name;
    public String login;
    public ArrayList<String> emails;
    public ArrayList<String> phones;
    /**
     * Marked transient, so serialization skips it.
     */
    public transient boolean isProcessed;

    /**
     * isFriend, emails and phones are not copied into the inserted row.
     */
    public void put(ContentResolver resolver) {
        Friend friend = new Friend();
        friend.id = id;
        friend.name = name;
        friend.login = login;
        resolver.insert(DBContentProvider.FRIEND_CONTENT_URI, friend.getValues());
    }
}
