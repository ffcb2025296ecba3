/*
 * Lets Gson read and write Vehicle.OnlineStatus as a bare JSON string. Writing uses the constant's
 * toString and reading uses Enum.valueOf, so a round trip works as long as toString returns the
 * constant name.
 */
package ru.dalbeza.project1.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.dalbeza.project1.models.Vehicle;

public class VehicleOnlineStatusAdapter implements JsonSerializer<Vehicle.OnlineStatus>, JsonDeserializer<Vehicle.OnlineStatus> {

	@Override
	public Vehicle.OnlineStatus deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
		// Any primitive, including numbers and booleans, is read as text. Text that is not an
		// exact constant name makes valueOf throw IllegalArgumentException, while objects, arrays
		// and JSON null get JsonParseException.
		if (element instanceof JsonPrimitive){
			return Vehicle.OnlineStatus.valueOf(element.getAsString());
		} else {
			throw new JsonParseException("The value should be a string value");
		}
	}

	@Override
	public JsonElement serialize(Vehicle.OnlineStatus element, Type type, JsonSerializationContext context) {
		return new JsonPrimitive(element.toString());
	}
}
