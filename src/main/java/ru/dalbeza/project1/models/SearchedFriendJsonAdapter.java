/*
 * Builds a SearchedFriend from a Gson JSON object, copying each known field only when its key is
 * present, so an absent key leaves that field as the new object already had it. The emails and
 * phones arrays hold objects, and they are flattened to lists of their "value" strings.
 */
package ru.dalbeza.project1.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SearchedFriendJsonAdapter implements JsonDeserializer<SearchedFriend> {
    @Override
    public SearchedFriend deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        SearchedFriend friend = new SearchedFriend();
        // The element must be a JSON object, and so must every entry in emails and phones;
        // otherwise Gson's getAsJsonObject throws IllegalStateException.
        JsonObject obj = json.getAsJsonObject();
        if (obj.has("name")) {
            friend.name = obj.get("name").getAsString();
        }
        if (obj.has("login")) {
            friend.login = obj.get("login").getAsString();
        }
        if (obj.has("id")) {
            friend.id = obj.get("id").getAsInt();
        }
        if (obj.has("isFriend")) {
            friend.isFriend = obj.get("isFriend").getAsBoolean();
        }
        if (obj.has("emails")) {
            // The list is created whenever the key exists, so an empty array gives an empty list.
            // Entries without "value" are skipped: [{"value":"x"},{}] gives a one-element list.
            friend.emails = new ArrayList<>();
            for (JsonElement emailEl : obj.getAsJsonArray("emails")) {
                JsonObject emailObj = emailEl.getAsJsonObject();
                if (emailObj.has("value")) {
                    friend.emails.add(emailObj.get("value").getAsString());
                }
            }
        }
        if (obj.has("phones")) {
            friend.phones = new ArrayList<>();
            for (JsonElement phoneEl : obj.getAsJsonArray("phones")) {
                JsonObject phoneObj = phoneEl.getAsJsonObject();
                if (phoneObj.has("value")) {
                    friend.phones.add(phoneObj.get("value").getAsString());
                }
            }
        }
        return friend;
    }
}
