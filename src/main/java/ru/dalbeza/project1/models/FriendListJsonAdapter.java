/*
 * Turns server JSON into a list of Friend objects and accepts two shapes. One is an object whose
 * friends and operators arrays are tagged with the matching type; the other is a bare array of
 * friend objects. Both shapes pass each element through fillFriend. It copies name, login and id,
 * and builds the emails and phones lists as FriendsContactData entries that are linked back to the
 * friend's id.
 */
package ru.dalbeza.project1.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FriendListJsonAdapter implements JsonDeserializer<List<Friend>> {
	@Override
	public List<Friend> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// Anything that is not a JSON object is treated as an array, and getAsJsonArray throws if
		// it is not one.
		if (json.isJsonObject()) {
			return parseAsJsonObject(json);
		} else {
			return parseAsJsonArray(json);
		}
	}

	private List<Friend> parseAsJsonObject(JsonElement json) {
		List<Friend> result = new ArrayList<>();
		JsonObject friendsElement = json.getAsJsonObject();
        // The index into this array doubles as the stored type, so friends get TYPE_FRIEND (0) and
        // operators TYPE_OPERATOR (1); reordering it would swap the types.
        String types[] = new String[]{"friends", "operators"};
		for (int i = 0; i < 2; ++i) {
		    // A missing key is skipped, so an object that holds only operators yields only
		    // operator entries.
		    if(friendsElement.has(types[i])) {
                for (JsonElement json2 : friendsElement.get(types[i]).getAsJsonArray()) {
                    JsonObject friendElement = json2.getAsJsonObject();
                    Friend friend = new Friend();
                    fillFriend(friendElement, friend);
                    friend.type = i;
                    result.add(friend);
                }
            }
		}
		return result;
	}

	private List<Friend> parseAsJsonArray(JsonElement json) {
		List<Friend> result = new ArrayList<>();
		JsonArray friendsElement = json.getAsJsonArray();
		// Bare-array entries keep the default type 0, which is TYPE_FRIEND.
		for (JsonElement json2: friendsElement) {
			JsonObject friendElement = json2.getAsJsonObject();
			Friend friend = new Friend();
			fillFriend( friendElement, friend);
			result.add(friend);
		}
		return result;
	}

	private void fillFriend(JsonObject friendElement, Friend friend) {
		// name and login are optional and stay null when absent.
		if (friendElement.has("name")) {
			friend.name = friendElement.get("name").getAsString();
		}
		if (friendElement.has("login")) {
			friend.login = friendElement.get("login").getAsString();
		}
		// id is read without a has check, so every element must carry it; it must also be set
		// before the contact loops below, which copy it into each entry.
		friend.id = friendElement.get("id").getAsInt();


        // Contact emails
        if (friendElement.has("emails")) {
            // An empty emails array leaves friend.emails null rather than empty; entries without a
            // value key are dropped, so [{}, {"value": "x"}] yields one contact.
            if(friendElement.getAsJsonArray("emails").size() != 0) {
                friend.emails = new ArrayList<>();
                for (JsonElement json2 : friendElement.getAsJsonArray("emails")) {
                    JsonObject friendElement2 = json2.getAsJsonObject();
                    if (friendElement2.has("value")) {
                        FriendsContactData friendsContactData = new FriendsContactData();
                        // Each contact records the owning friend's id as its operator id, along
                        // with the TYPE_EMAIL tag.
                        friendsContactData.setOperatorId(friend.id);
                        friendsContactData.setType(FriendsContactData.TYPE_EMAIL);
                        friendsContactData.setValue(friendElement2.get("value").getAsString());
                        friend.emails.add(friendsContactData);
                    }
                }
            }
        }

        // Contact phones
        if (friendElement.has("phones")) {
            // Phones follow the same rules as emails: a null list for an empty array, entries
            // without value skipped, and the TYPE_PHONE tag.
            if(friendElement.getAsJsonArray("phones").size() != 0) {
                friend.phones = new ArrayList<>();
                for (JsonElement json2 : friendElement.getAsJsonArray("phones")) {
                    JsonObject friendElement2 = json2.getAsJsonObject();
                    if (friendElement2.has("value")) {
                        FriendsContactData friendsContactData = new FriendsContactData();
                        friendsContactData.setOperatorId(friend.id);
                        friendsContactData.setType(FriendsContactData.TYPE_PHONE);
                        friendsContactData.setValue(friendElement2.get("value").getAsString());
                        friend.phones.add(friendsContactData);
                    }
                }
            }
        }

	}
}
