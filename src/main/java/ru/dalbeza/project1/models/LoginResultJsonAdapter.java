/*
 * Builds a LoginResult field by field from a JSON object. Each of result, operatorId, vehicleId,
 * simId and rights is copied only when its key is present and not JSON null, so any absent value
 * stays null on the result.
 */
package ru.dalbeza.project1.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class LoginResultJsonAdapter implements JsonDeserializer<LoginResult> {

	@Override
	public LoginResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		LoginResult loginResult = new LoginResult();
		// getAsJsonObject throws if the response is not a JSON object.
		JsonObject resultElement = json.getAsJsonObject();
		if (resultElement.has("result") && !resultElement.get("result").isJsonNull()) {
			loginResult.result = resultElement.get("result").getAsString();
		}
		if (resultElement.has("operatorId") && !resultElement.get("operatorId").isJsonNull()) {
			loginResult.operatorId = resultElement.get("operatorId").getAsInt();
		}
		if (resultElement.has("vehicleId") && !resultElement.get("vehicleId").isJsonNull()) {
			loginResult.vehicleId = resultElement.get("vehicleId").getAsInt();
		}
		if (resultElement.has("simId") && !resultElement.get("simId").isJsonNull()) {
			loginResult.simId = resultElement.get("simId").getAsString();
		}
		// An empty rights array gives an empty list, while a missing or null one leaves rights
		// null; every entry must be a primitive readable as a string.
		if (resultElement.has("rights") && !resultElement.get("rights").isJsonNull()) {
			loginResult.rights = new ArrayList<>();
			for (JsonElement rightElement: resultElement.getAsJsonArray("rights")) {
				String right = rightElement.getAsString();
				loginResult.rights.add(right);
			}
		}

		return loginResult;
	}


}
