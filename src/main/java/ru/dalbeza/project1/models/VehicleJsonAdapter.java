/*
 * Builds a Vehicle from a server JSON object through Gson's deserializer hook. Each key is copied
 * only when present, and a few fields get fixed fallbacks when it is not. Nested values such as
 * dates, online status, controller type, tariff, capabilities, commands, billing services and CMS
 * data go back through the Gson context, so their registered adapters apply. The display name may
 * be replaced by a ContactsManager contact name looked up by vehicle or owner phone. When no
 * thumbnail is sent, the icon is downloaded synchronously and stored as Base64 PNG.
 */
package ru.dalbeza.project1.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.controller.ContactsManager;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.Utils;

public class VehicleJsonAdapter implements JsonDeserializer<Vehicle> {
    @Override
    public Vehicle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final Vehicle vehicle = new Vehicle();
        final JsonObject jsonObject = json.getAsJsonObject();
        if (jsonObject.has("id")) {
            vehicle.id = jsonObject.get("id").getAsInt();
        }
        if (jsonObject.has("name")) {
            // Every "?" is stripped from the server name, so "Car ?1?" becomes "Car 1".
            vehicle.name = jsonObject.get("name").getAsString().replace("?", "");
        }
        if (jsonObject.has("brand")) {
            vehicle.brand = jsonObject.get("brand").getAsString();
        }
        if (jsonObject.has("regNum")) {
            vehicle.regNum = jsonObject.get("regNum").getAsString();
        }
        if (jsonObject.has("iconUrl")) {
            vehicle.iconUrl = jsonObject.get("iconUrl").getAsString();
        }
        if (jsonObject.has("date")) {
            // Date parsing follows whatever date format or adapter the Gson instance was built
            // with.
            vehicle.date = context.deserialize(jsonObject.get("date"), Date.class);
        }
        if (jsonObject.has("posDate")) {
            vehicle.posDate = context.deserialize(jsonObject.get("posDate"), Date.class);
        }
        if (jsonObject.has("lat")) {
            vehicle.lat = jsonObject.get("lat").getAsDouble();
        }
        if (jsonObject.has("lng")) {
            vehicle.lng = jsonObject.get("lng").getAsDouble();
        }
        if (jsonObject.has("requiresSetup")) {
            vehicle.requiresSetup = jsonObject.get("requiresSetup").getAsBoolean();
        } else {
            // A missing key yields false explicitly rather than relying on the Vehicle field's
            // initial value.
            vehicle.requiresSetup = false;
        }
        if (jsonObject.has("speed")) {
            vehicle.speed = jsonObject.get("speed").getAsInt();
        }
        if (jsonObject.has("course")) {
            vehicle.course = jsonObject.get("course").getAsInt();
        }
        if (jsonObject.has("radius")) {
            vehicle.radius = jsonObject.get("radius").getAsInt();
        }
        if (jsonObject.has("isFriendVehicle")) {
            vehicle.isFriendVehicle = jsonObject.get("isFriendVehicle").getAsBoolean();
        }
        if (jsonObject.has("phone")) {
            vehicle.phone = jsonObject.get("phone").getAsString();
            // The contact name replaces the server name except for the vehicle whose id matches
            // Account.getVehicleId(). This relies on id having been read first; without an id key
            // the comparison uses Vehicle's initial id.
            if (ContactsManager.getInstance().hasContact(vehicle.phone) && Account.getVehicleId() != vehicle.id) {
                vehicle.name = ContactsManager.getInstance().getContactByPhone(vehicle.phone).name;
            }
        }
        if (jsonObject.has("isOwnVehicle")) {
            vehicle.isOwnVehicle = jsonObject.get("isOwnVehicle").getAsBoolean();
        }
        if (jsonObject.has("onlineStatus")) {
            vehicle.onlineStatus = context.deserialize(jsonObject.get("onlineStatus"), Vehicle.OnlineStatus.class);
        }
        // The enum deserializer is tried first. If it throws, the raw string is kept as is. If the
        // key is missing, or the deserializer returns null without throwing, ctype stays null.
        String ctype = null;
        if (jsonObject.has("controllerType")) {
            Vehicle.ControllerType ct = null;
            try {
                ct = (Vehicle.ControllerType) context.deserialize(jsonObject.get("controllerType"), Vehicle.ControllerType.class);
            } catch (Exception e) {
                ctype = jsonObject.get("controllerType").getAsString();
            }
            if (ct != null) {
                ctype = ct.getName();
            }
        }
        // After this, controllerType is never null or empty: a missing key, a null enum or "" all
        // become "Unknown".
        if (ctype == null || "".equals(ctype)) {
            vehicle.controllerType = "Unknown";
        } else {
            vehicle.controllerType = ctype;
        }

        // Tariff-derived fields are reset before parsing. A vehicle without currentTariff, or
        // whose tariff lacks the matching add-ons, still ends with one history day, commands off,
        // empty strings and both tariff flags false.
        vehicle.addonHistoryDays = 1;
        vehicle.addonCommands = false;
        vehicle.tariffName = "";
        vehicle.addonHistoryString = "";
        vehicle.tariffActive = false;
        vehicle.vehicleTariffActive = false;

        if (jsonObject.has("currentTariff")) {
            Tariff.TariffJSONWrapper tariffWrapper = context.deserialize(jsonObject.get("currentTariff"), Tariff.TariffJSONWrapper.class);
            Tariff tariff = null;
            if (tariffWrapper != null) {
                tariff = tariffWrapper.getObject();
            }
            if (tariff != null) {
                vehicle.tariffName = tariff.getTariffBaseName();
                vehicle.tariffActive = tariff.isTariffActive();
                vehicle.vehicleTariffActive = tariff.isVehicleTariffActive();
                ArrayList<Tariff.TariffAddon> addons = tariff.getAddons();
                if (addons != null) {
                    // Add-ons are scanned in order, so a repeated code lets the last one win. For
                    // ArchiveDataDepth, a user value 30 with name "Archive" and units "days" gives
                    // addonHistoryDays 30 and the string "Archive 30 days". Commands are enabled
                    // only when ControlCommandsIsAvailable has user value exactly 1.
                    for (Tariff.TariffAddon addon : addons) {
                        String code = addon.getCode();
                        if ("ArchiveDataDepth".equals(code)) {
                            vehicle.addonHistoryDays = addon.getValueUser();
                            vehicle.addonHistoryString = String.format("%s %s %s", addon.getName(), addon.getValueUser(), addon.getValueUnits());
                        }
                        if ("ControlCommandsIsAvailable".equals(code)) {
                            vehicle.addonCommands = (addon.getValueUser() == 1);
                        }
                    }
                }
            }
        }

        // These top-level ownerId and ownerName values are overwritten by the nested owner object
        // read further down, when it carries id or name.
        if (jsonObject.has("ownerId")) {
            vehicle.ownerId = jsonObject.get("ownerId").getAsInt();
        }
        if (jsonObject.has("ctrlNum")) {
            vehicle.deviceId = jsonObject.get("ctrlNum").getAsString();
        }
        if (jsonObject.has("address")) {
            vehicle.address = jsonObject.get("address").getAsString();
        }
        if (jsonObject.has("ownerName")) {
            vehicle.ownerName = jsonObject.get("ownerName").getAsString();
        }
        if (jsonObject.has("capabilities")) {
            Type type = new TypeToken<HashMap<String, Capability>>() {
            }.getType();
            vehicle.capabilities = context.deserialize(jsonObject.get("capabilities"), type);
        }
        if (jsonObject.has("billingServices")) {
            Type type = new TypeToken<List<BillingService>>() {
            }.getType();
            // A malformed billingServices value is logged and skipped, leaving the field unset.
            // Errors in capabilities or commands are not caught and propagate out of deserialize.
            try {
                vehicle.billingServices = context.deserialize(jsonObject.get("billingServices"), type);
            } catch (Exception e) {
                Log.e(Utils.getMethodName(), "billingServices exception." + e.getMessage(), e);
            }
        }
        if (jsonObject.has("commands")) {
            Type type = new TypeToken<List<Command>>() {
            }.getType();
            vehicle.commands = context.deserialize(jsonObject.get("commands"), type);
        }
        if (jsonObject.has("owner")) {
            final JsonObject owner = jsonObject.get("owner").getAsJsonObject();
            if (owner.has("id")) {
                vehicle.ownerId = owner.get("id").getAsInt();
            }
            if (owner.has("name")) {
                vehicle.ownerName = owner.get("name").getAsString();
            }
            // isOwnVehicle must already be parsed above. The owner phone comes from the "value" of
            // the first phones entry. The owner's contact name is used only when the vehicle's own
            // phone is not a known contact, so a vehicle-phone match keeps precedence. Unlike that
            // earlier lookup, this one does not compare against Account's vehicle id.
            if (vehicle.isOwnVehicle && owner.has("phones") && owner.getAsJsonArray("phones").size() > 0) {
                final JsonArray phones = owner.getAsJsonArray("phones");
                vehicle.ownerPhone = phones.get(0).getAsJsonObject().get("value").getAsString();
                if (!(vehicle.phone != null && ContactsManager.getInstance().hasContact(vehicle.phone)) &&
                        ContactsManager.getInstance().hasContact(vehicle.ownerPhone)) {
                    vehicle.name = ContactsManager.getInstance().getContactByPhone(vehicle.ownerPhone).name;
                }
            }
        }
        if (jsonObject.has("vehicleKind")) {
            vehicle.vehicleKind = jsonObject.get("vehicleKind").getAsString();
        }
        if (jsonObject.has("removable")) {
            vehicle.removable = jsonObject.get("removable").getAsBoolean();
        }
        if (jsonObject.has("thumbnail")) {
            // A server-sent thumbnail is stored verbatim and no download happens.
            vehicle.thumbnail = jsonObject.get("thumbnail").getAsString();
        } else {
            // No thumbnail sent: download the icon and store it as a Base64-encoded PNG
            if (jsonObject.has("iconUrl")) {
                final String iconUrlPart = jsonObject.get("iconUrl").getAsString();
                // Empty and "no-icon" values skip the download. Otherwise the URL is the App
                // server base followed by "/img/userdata/" and the icon part.
                if (!iconUrlPart.equals("") && !iconUrlPart.equals("no-icon")) {
                    final String iconUrl = App.getInstance().getServerUrl() + "/img/userdata/" + iconUrlPart;
                    Bitmap thumbnailBitmap;
                    // Any failure in connecting, reading, decoding or encoding is printed and
                    // leaves thumbnail unset. If decodeStream returns null for unreadable data,
                    // the exception from compress ends here too.
                    try {
                        URL ulrn = new URL(iconUrl);
                        InputStream is = ulrn.openConnection().getInputStream();
                        try {
                            thumbnailBitmap = BitmapFactory.decodeStream(is);
                        } finally {
                            is.close();
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument 100 has no effect on the
                        // output.
                        thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        vehicle.thumbnail = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // ownerId is an Integer that both the top-level key and the owner object may leave unset.
        // Defaulting it after both are read guarantees it is non-null.
        if (vehicle.ownerId == null) {
            vehicle.ownerId = 0;
        }
        // Sensors may arrive as an array or as an object whose keys are ignored; either way the
        // map is keyed by each sensor's own number, so a duplicate number keeps the last one. A
        // sensor whose constructor throws JSONException is skipped. An empty array leaves sensors
        // unset, while an empty object sets an empty map.
        if (jsonObject.has("sensors")) {
            JsonElement sensors = jsonObject.get("sensors");
            if (sensors.isJsonArray()) {
                JsonArray jsonArray = sensors.getAsJsonArray();
                if (jsonArray != null) {
                    if (jsonArray.size() > 0) {
                        // A capacity of twice the size stays under HashMap's 0.75 load factor. For
                        // example, 10 sensors ask for 20, which rounds up to 32 with a resize
                        // threshold of 24, so no rehash occurs.
                        Map<String, Sensor> sensorTempMap = new HashMap<>(jsonArray.size() * 2);
                        for (int i = 0; i < jsonArray.size(); i++) {
                            try {
                                Sensor s = new Sensor(vehicle.id, jsonArray.get(i).getAsJsonObject());
                                sensorTempMap.put(s.getNumber(), s);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        vehicle.setSensors(sensorTempMap);
                    }
                }
            } else if (sensors.isJsonObject()) {
                JsonObject jsonObject1 = sensors.getAsJsonObject();
                Map<String, Sensor> sensorTempMap = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry : jsonObject1.entrySet()) {
                    try {
                        Sensor s = new Sensor(vehicle.id, entry.getValue().getAsJsonObject());
                        sensorTempMap.put(s.getNumber(), s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                vehicle.setSensors(sensorTempMap);
            }

        }
        // Rights must be an array of strings. Order and duplicates are preserved as sent.
        if (jsonObject.has("rights")) {
            final JsonArray jsonArray = jsonObject.get("rights").getAsJsonArray();
            final List<String> rightsList = new ArrayList<>(jsonArray.size());
            final int n = jsonArray.size();
            for (int i = 0; i != n; ++i) {
                rightsList.add(jsonArray.get(i).getAsString());
            }
            vehicle.rights = rightsList;
        }

        if (jsonObject.has("departmentId")) {
            final int departmentId = jsonObject.get("departmentId").getAsInt();
            vehicle.departmentId = departmentId;
        }
        if (jsonObject.has("departmentName")) {
            final String departmentName = jsonObject.get("departmentName").getAsString();
            vehicle.departmentName = departmentName;
        }
        if (jsonObject.has("maxAllowedSpeed")) {
            final int maxAllowedSpeed = jsonObject.get("maxAllowedSpeed").getAsInt();
            vehicle.maxAllowedSpeed = maxAllowedSpeed;
        }
        // A cMSv6 value that fails to deserialize is logged and leaves cmsData unset instead of
        // failing the whole vehicle.
        if (jsonObject.has("cMSv6")) {
            Type type = new TypeToken<CmsData>() {
            }.getType();
            try {
                vehicle.cmsData = context.deserialize(jsonObject.get("cMSv6"), type);
            } catch (Exception e) {
                Log.e(Utils.getMethodName(), "cmsv6 exception." + e.getMessage(), e);
            }
        }


        return vehicle;
    }
}
