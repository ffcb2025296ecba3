/*
 * Builds marker images for vehicles and POIs, runs geometry on map coordinates, and places or
 * refreshes markers on a GoogleMap. Vehicle icons follow one path: vehicleBitmapForIcon picks a
 * picture (contact photo, server thumbnail, invisibility icon or kind icon), getMarkerIconAsBitmap
 * or getMarkerIconWithLabelAsBitmap wraps it in a tinted pin or a time circle, and the public
 * wrappers turn the result into a BitmapDescriptor or a base64 data URI. Geozone hit testing goes
 * through checkPolygons, which uses ray casting for polygons and distance for circles.
 * updateGeozoneMarker then places one reusable label marker at the zone's northern edge. The class
 * keeps no mutable state between calls.
 */
package ru.dalbeza.project1.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.ContactsManager;
import ru.dalbeza.project1.models.DeviceContact;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.POI;
import ru.dalbeza.project1.models.TrackingMode;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;

public class MapUtils {

    /**
     * Prepended to the raw base64 PNG text so the returned strings can be used directly as data
     * URIs.
     */
    private static final String BASE_64_PREFIX = "data:image/png;base64,";

    public static BitmapDescriptor getCircleBitmapAsBitmapDescriptor(Context context, Bitmap bitmap){
        return BitmapDescriptorFactory.fromBitmap(UiUtil.createCircleBitmap(
                context, bitmap));
    }

    public static BitmapDescriptor getCircleBitmapAsBitmapDescriptorWithTimeAndCourseAndBattery(Context context, Bitmap bitmap, Vehicle vehicle){
        return BitmapDescriptorFactory.fromBitmap(UiUtil.createCircleBitmapWithTimeAndCourseAndBattery(
                context, bitmap, vehicle));
    }

    /**
     * Uses the vehicle's own course, so a vehicle with a null course gets the round time marker
     * instead of the pin.
     */
    public static BitmapDescriptor getMarkerIconAsBitmapDescriptor(Context context, Vehicle vehicle){
        return BitmapDescriptorFactory.fromBitmap(getMarkerIconAsBitmap(context, vehicle,
                vehicle.getCourse()));
    }
    /**
     * Same choice of pin or circle as above, plus the vehicle's name; an unnamed vehicle is
     * labelled with the noname string.
     */
    public static BitmapDescriptor getMarkerIconWithLabelAsBitmapDescriptor(Context context, Vehicle vehicle){
        return BitmapDescriptorFactory.fromBitmap(getMarkerIconWithLabelAsBitmap(context, vehicle,
                vehicle.getCourse()));
    }

    public static BitmapDescriptor getMarkerButtonIconAsBitmapDescriptor(Context context, Bitmap bitmap){
        return BitmapDescriptorFactory.fromBitmap(UiUtil.createMarkerButtonBitmap(context, bitmap));
    }
    public static BitmapDescriptor getMarkerButtonIconAsBitmapDescriptor(Context context, int resourceId){
        // resourceId must name a bitmap that BitmapFactory can decode, since decodeResource
        // returns null otherwise.
        Bitmap bitmapToProcess = BitmapFactory.decodeResource(context.getResources(), resourceId);
        return BitmapDescriptorFactory.fromBitmap(UiUtil.createMarkerButtonBitmap(context,
                bitmapToProcess));
    }

    public static Bitmap getMarkerButtonIconAsBitmap(Context context, int resourceId){
        Bitmap bitmapToProcess = BitmapFactory.decodeResource(context.getResources(), resourceId);
        return UiUtil.createMarkerButtonBitmap(context, bitmapToProcess);
    }

    public static Bitmap getMarkerButtonIconAsBitmap(Context context, Bitmap bitmapToProcess){
        return UiUtil.createMarkerButtonBitmap(context, bitmapToProcess);
    }

    public static String getCircleBitmapAsBase64(Context context, Bitmap bitmap){
        // Line breaks are stripped so the data URI stays on one line even if the encoder wraps its
        // output.
        return BASE_64_PREFIX + Utils.encodeBitmapToBase64(UiUtil.createCircleBitmap(
                context, bitmap)).replace("\n", "").replace("\r", "");
    }

    public static String getMarkerIconAsBase64(Context context, Vehicle vehicle){
        return BASE_64_PREFIX + Utils.encodeBitmapToBase64(getMarkerIconAsBitmap(context, vehicle,
                vehicle.getCourse())).replace("\n", "").replace("\r", "");
    }

    public static Location latLngAsLocation(LatLng latLng){
        // Only latitude and longitude are set; time, altitude and accuracy keep the Location
        // defaults.
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Tests whether a ray running east (towards larger longitude) from tap crosses edge A–B,
     * treating latitude as y and longitude as x on a flat plane. Example: A at lat 0, lng 1, B at
     * lat 2, lng 3 and tap at lat 1, lng 0 give m = 1, bee = -1 and x = 2, which is east of the
     * tap, so the method returns true.
     */
    public static boolean rayCastIntersect(Location tap, Location vertA, Location vertB) {

        double aY = vertA.getLatitude();
        double bY = vertB.getLatitude();
        double aX = vertA.getLongitude();
        double bX = vertB.getLongitude();
        double pY = tap.getLatitude();
        double pX = tap.getLongitude();

        if ((aY > pY && bY > pY) || (aY < pY && bY < pY) || (aX < pX && bX < pX)) {
            return false; // a and b can't both be above or below pt.y, and a or b must be east of pt.x
        }

        // For a horizontal edge lying at the tap's latitude, m is 0 and x becomes 0/0 = NaN, so
        // the comparison below returns false.
        double m = (aY - bY) / (aX - bX);               // Rise over run
        double bee = (-aX) * m + aY;                    // y = mx + b
        double x = (pY - bee) / m;                      // algebra is neat!

        // A crossing exactly at the tap's longitude does not count as a hit.
        return x > pX;
    }

    /**
     * Produces the same image as getMarkerIconAsBitmapDescriptor; own-vehicle styling comes from
     * the id and tracking-mode checks in vehicleBitmapForIcon.
     */
    public static BitmapDescriptor getMyMarkerIconAsBitmapDescriptor(Context context, Vehicle vehicle){
        return BitmapDescriptorFactory.fromBitmap(getMarkerIconAsBitmap(context, vehicle,
                vehicle.getCourse()));
    }

    public static String getMyMarkerIconAsBase64(Context context, Vehicle vehicle){
        return BASE_64_PREFIX + Utils.encodeBitmapToBase64(getMarkerIconAsBitmap(context, vehicle,
                vehicle.getCourse())).replace("\n", "").replace("\r", "");
    }

    public static Integer getVehicleIconResourceId(Context context, Integer id, String vehicleKind){
        // The account's own vehicle, or id 0, gets the icon for the current tracking mode and
        // never a kind icon. Any other vehicle needs a non-null vehicleKind, since a Java switch
        // on a null String throws NullPointerException.
        if(Account.getVehicleId() == id || id == 0){
            return getMyVehicleIconResourceId(context);
        }else {
            switch (vehicleKind) {
                case "Tracker":
                    return R.drawable.marker_icon_satellite;
                case "Smartphone":
                case "MobilePhone":
                    return R.drawable.marker_icon_phone;
                // Matching is exact and case-sensitive, so any other kind string shows the car
                // icon.
                default:
                    return R.drawable.marker_icon_car;
            }
        }
    }

    /**
     * Maps the tracker's current tracking mode to the matching "me" icon; any mode without a case
     * falls back to marker_icon_me.
     */
    private static int getMyVehicleIconResourceId(Context context){
        TrackingMode trackingMode = TrackerSettings.getTrackingMode(context);
        int resourceId;
        switch (trackingMode){
            case Tracking:
                resourceId = R.drawable.marker_icon_me_mode_tracking;
                break;
            case ByRequest:
                resourceId = R.drawable.marker_icon_me_mode_by_request;
                break;
            case Invisible:
                resourceId = R.drawable.marker_icon_me_mode_invisible;
                break;
            default:
                resourceId = R.drawable.marker_icon_me;
        }
        return resourceId;
    }

    private void setIconColorForDrawable(Context context, Drawable pinDrawable, int colorId) {
        int color = context.getResources().getColor(colorId);
        pinDrawable.mutate();
        int mainColor = color;
        pinDrawable.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * With a course, icon_pin_new is recoloured to the vehicle's time colour and
     * UiUtil.combinePinWithPhoto puts the picture on it, using the course and the same colour.
     * With a null course there is no pin, and the picture goes into a time-coloured circle
     * instead.
     */
    public static Bitmap getMarkerIconAsBitmap(Context context, Vehicle vehicle, Integer course){
        Resources resources = context.getResources();
        Bitmap bitmapToProcess = vehicleBitmapForIcon(context, vehicle);

        Bitmap bitmapForReturn;

        if(course != null){
            bitmapForReturn = changeBitmapColor(BitmapFactory.decodeResource( resources, R.drawable.icon_pin_new), vehicle.getTimeColor(context));
            bitmapForReturn = UiUtil.combinePinWithPhoto(context, bitmapForReturn,
                    bitmapToProcess, course.intValue(), vehicle.getTimeColor(context));
        } else {
            bitmapForReturn =
                    UiUtil.createTimeCircleBitmap(context, bitmapToProcess, vehicle.getTimeColor(context));
        }



        return bitmapForReturn;
    }

    /**
     * Follows the same pin-or-circle choice as getMarkerIconAsBitmap, and the UiUtil label
     * variants also draw the vehicle's name.
     */
    public static Bitmap getMarkerIconWithLabelAsBitmap(Context context, Vehicle vehicle, Integer course){
        Resources resources = context.getResources();
        Bitmap bitmapToProcess = vehicleBitmapForIcon(context, vehicle);

        Bitmap bitmapForReturn;

        if(course != null){
            bitmapForReturn = changeBitmapColor(BitmapFactory.decodeResource( resources, R.drawable.icon_pin_new), vehicle.getTimeColor(context));
            bitmapForReturn = UiUtil.combineIconWithLabel(context, bitmapForReturn,
                    bitmapToProcess, course.intValue(), vehicle.getTimeColor(context), vehicle.getName(context.getResources().getString(R.string.noname)));
        } else {
            bitmapForReturn =
                    UiUtil.createTimeCircleBitmapWithLabel(context, bitmapToProcess, vehicle.getTimeColor(context), vehicle.getName(context.getResources().getString(R.string.noname)));
        }



        return bitmapForReturn;
    }


    /**
     * Later steps override earlier ones. A contact photo found by phone number is replaced by a
     * non-empty server thumbnail, and both are replaced by the invisible icon when another vehicle
     * is invisible, or when this is the own vehicle (account id or id 0) in Invisible mode.
     * Example: a tracker whose contact has a photo and whose thumbnail is empty shows the photo;
     * once it is marked invisible, it shows marker_icon_me_mode_invisible.
     */
    private static Bitmap vehicleBitmapForIcon(Context context, Vehicle vehicle){
        DeviceContact contact = ContactsManager.getInstance().getContactByPhone(vehicle.getPhone());
        int vehicleIconResourceId = getVehicleIconResourceId(context, vehicle.id, vehicle.vehicleKind);
        Bitmap bitmapToProcess = null;

        if(contact != null && contact.photoThumbnailUri!=null){
            Uri uri = Uri.parse(contact.photoThumbnailUri);
            bitmapToProcess = UiUtil.loadBitmap(uri, context.getContentResolver());
        }

        String thumbnail = vehicle.getThumbnail();

        if(thumbnail!=null && !thumbnail.isEmpty()){
            bitmapToProcess = UiUtil.getBitmapFromBase64(vehicle.thumbnail);
        }

        if(vehicle.isInvisible() && Account.getVehicleId() != vehicle.id && vehicle.id != 0){
            vehicleIconResourceId = R.drawable.marker_icon_me_mode_invisible;
            bitmapToProcess = BitmapFactory.decodeResource(context.getResources(), vehicleIconResourceId);
        }

        if((Account.getVehicleId() == vehicle.id || vehicle.id == 0) && TrackerSettings.getTrackingMode(context) == TrackingMode.Invisible){
            vehicleIconResourceId = R.drawable.marker_icon_me_mode_invisible;
            bitmapToProcess = BitmapFactory.decodeResource(context.getResources(), vehicleIconResourceId);
        }

        // Reached when neither a photo nor a thumbnail was set, or when loading one produced null;
        // the kind or mode icon is then used.
        if (bitmapToProcess == null){
            bitmapToProcess = BitmapFactory.decodeResource(context.getResources(), vehicleIconResourceId);
        }
        return bitmapToProcess;
    }

    /**
     * SRC_IN paints every pixel in the given colour but keeps its alpha, so the pin keeps its
     * shape and changes only its colour. The copy is a mutable ARGB_8888 bitmap because a Canvas
     * can only draw into a mutable bitmap, and the source bitmap stays unchanged.
     */
    private static Bitmap changeBitmapColor(Bitmap sourceBitmap, int color){
        Paint p = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        p.setColorFilter(filter);

        Bitmap resultBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(resultBitmap);
        // Drawing the copy onto itself through the filter recolours it in place.
        canvas.drawBitmap(resultBitmap, 0, 0, p);
        return resultBitmap;
    }

    private static Bitmap getBitmapWithCourse(Context context, Vehicle vehicle, Bitmap map){
        Resources resources = context.getResources();

        Bitmap bitmapForReturn = UiUtil.createCircleBitmap(context, map, false, 0 );

        bitmapForReturn = UiUtil.combinePinWithPhoto(context,
                BitmapFactory.decodeResource(resources, R.drawable.icon_pin_new), bitmapForReturn, vehicle.course, 0);
        return bitmapForReturn;
    }


    /**
     * Haversine great-circle distance in metres on a sphere of radius 6366000 m. Example: two
     * points one degree of latitude apart give c = π/180, and 6366000 × 0.0174533 ≈ 111108 m.
     */
    public static double distance(Location startLocation, Location endLocation) {
        double lat1 = startLocation.getLatitude();
        double lat2 = endLocation.getLatitude();
        double lon1 = startLocation.getLongitude();
        double lon2 = endLocation.getLongitude();

        double earthRadius = 6366000;

        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lon2-lon1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.asin(Math.sqrt(a));

        return (double)(earthRadius * c);
    }

    /**
     * Delegates to Location.distanceBetween, which measures in metres on the WGS84 ellipsoid, so
     * results can differ slightly from the spherical overload above.
     */
    public static double distance(LatLng startLocation, LatLng endLocation){
        if (startLocation == null) {
            throw new IllegalArgumentException("from cannot be null");
        } else if (endLocation == null) {
            throw new IllegalArgumentException("to cannot be null");
        } else {
            float[] result = new float[1];
            Location.distanceBetween(startLocation.latitude, startLocation.longitude, endLocation.latitude, endLocation.longitude, result);
            return (double) result[0];
        }
    }

    /**
     * Spherical destination-point formula on a sphere of 6371.01 km. The bearing is in radians
     * clockwise from north and the distance is in kilometres. With bearing 0 the atan2 numerator
     * is 0, so for short distances the longitude stays put and the latitude rises by distance /
     * radius: 1 km north adds about 0.009 degrees.
     */
    public static Location findPointAtDistanceFrom(Location startPoint, double initialBearingRadians, double distanceKilometres) {
        final double radiusEarthKilometres = 6371.01;

        double distRatio = distanceKilometres / radiusEarthKilometres;
        double distRatioSine = Math.sin(distRatio);
        double distRatioCosine = Math.cos(distRatio);

        double startLatRad = degreesToRadians(startPoint.getLatitude());
        double startLonRad = degreesToRadians(startPoint.getLongitude());

        double startLatCos = Math.cos(startLatRad);
        double startLatSin = Math.sin(startLatRad);

        double endLatRad = Math.asin((startLatSin * distRatioCosine) + (startLatCos * distRatioSine * Math.cos(initialBearingRadians)));

        double endLonRad = startLonRad
                + Math.atan2(Math.sin(initialBearingRadians) * distRatioSine * startLatCos,
                distRatioCosine - startLatSin * Math.sin(endLatRad));

        double latitude = radiansToDegrees(endLatRad);
        double longitude = radiansToDegrees(endLonRad);

        Location result = new Location("");
        result.setLatitude(latitude);
        result.setLongitude(longitude);

        return result;
    }

    /**
     * Projects test onto segment start–end on a flat latitude/longitude plane. Longitude
     * differences are wrapped into −180..180 so a segment crossing the antimeridian is measured
     * the short way. Example: start (0,0), end (0,10) and test (5,4) give length 10, a unit vector
     * of (0,1) and projection 4, which is inside (0,10), so the result is (0,4).
     */
    public static LatLng getPointOnLineClosestToPoint(LatLng test, LatLng start, LatLng end){
        double dX = end.longitude - start.longitude;
        if (180.0 < dX) {
            dX = dX - 360.0;
        } else if (dX < -180.0) {
            dX = dX + 360.0;
        }
        double dY = end.latitude - start.latitude;
        double length = Math.sqrt(dX * dX + dY * dY);

        // Handle degenerate case
        if (length == 0.0) {
            // Equal start and end points give no direction to project onto, so start is the
            // answer.
            return start;
        }

        // tX is the latitude difference and tY the longitude difference, which matches the
        // latitude and longitude parts of normalizedVector in the dot product below.
        double tX = test.latitude - start.latitude;
        double tY = test.longitude - start.longitude;
        if (180.0 < tY) {
            tY = tY - 360.0;
        } else if (tY < -180.0) {
            tY = tY + 360.0;
        }

        LatLng normalizedVector = new LatLng(dY / length, dX / length);
        double projection = normalizedVector.latitude * tX + normalizedVector.longitude * tY;

        // If the point can be projected onto a segment connecting the start and end points,
        // find that point and return it.
        if (0.0 < projection && projection < length) {
            return new LatLng(
                    start.latitude + normalizedVector.latitude * projection,
                    start.longitude + normalizedVector.longitude * projection);
        }

        // If there is no open segment that contains the point, return the closest endpoint.
        if (projection <= 0.0) {
            return start;
        } else {
            return end;
        }
    }

     /**
      * The returned list becomes the caller's current set of POI markers and must be passed back
      * on the next call. A null map returns the list unchanged, the show_pois setting turned off
      * removes all markers and returns a new empty list, and a null POI list leaves the old
      * markers on the map.
      */
     public static ArrayList<Marker> addPOIs (Activity activity, GoogleMap map, ArrayList<Marker> markers, Context context){
        if(map == null){
            return markers;
        }

        //слушаем настройку
        //если переключено прячем все POI-шки
         if (AppSettings.getBooleanKey("show_pois", true)==false){
             removePOI(markers);
             return new ArrayList<Marker>();
         }

        List<POI> pois = POI.getPOIsAsList(activity.getContentResolver());

        if (pois == null)
            return markers;

        // Old markers come off the map before new ones are drawn, so repeated calls do not stack
        // duplicates.
        removePOI(markers);

        ArrayList<Marker> newPoi = new ArrayList<>();
        for (int i = 0; i < pois.size(); i++) {
            Marker generatedMarker = drawPOI(pois.get(i), map, context);
            newPoi.add(generatedMarker);
        }
        return newPoi;
    }


    private static Marker drawPOI(POI poi, GoogleMap map, Context context){
        LatLng location = poi.getPosition();
        // The icon is scaled to 30×45 dp, converted to pixels for the screen density.
        // R.drawable.poi must be a bitmap drawable, or the cast to BitmapDrawable throws.
        int xSize = (int) UiUtil.convertDpToPixel(30, context);
        int ySize = (int) UiUtil.convertDpToPixel(45, context);
        BitmapDescriptor iconBitmap = BitmapDescriptorFactory.fromBitmap(
                Bitmap.createScaledBitmap(((BitmapDrawable)context.getResources().getDrawable(R.drawable.poi)).getBitmap(),
                        xSize, ySize, false)
        );


        // An anchor of 0.5, 0.5 centres the icon on the POI position instead of the Google Maps
        // default of bottom centre.
        MarkerOptions markerOpt = new MarkerOptions()
                .position(location)
                .anchor(0.5f, 0.5f)
                .zIndex(0.0f)
                .title(poi.getName())
                .visible(true)
                .icon(iconBitmap);
        Marker marker = map.addMarker(markerOpt);
        return marker;
    }

    /**
     * Takes each marker off the map but leaves it in the list; addPOIs replaces the list
     * afterwards. A null list means there is nothing to remove.
     */
    private static void removePOI(ArrayList<Marker> poi){
        if(poi == null){
            return;
        }

        for (int i = 0; i < poi.size(); i++) {
            poi.get(i).remove();
        }
    }

    /**
     * Returns the key of the first zone found to contain the position, or -1 when there is none,
     * so with overlapping zones the map's iteration order decides which one. Values that are
     * neither Polygon nor Circle are skipped. The caller labels the zone with updateGeozoneMarker.
     */
    public static int checkPolygons(LatLng markerPosition, Map<Integer, Object> polysMap){
        if(polysMap == null || polysMap.size() == 0)
            return -1;

        for(Map.Entry<Integer, Object> entry : polysMap.entrySet()) {
            if (entry.getValue() instanceof Polygon) {
                Polygon polygon = (Polygon)entry.getValue();
                boolean inPoly = isPointInPolygon(markerPosition, polygon);
                if(inPoly){
                    return entry.getKey();
                }
            } else if(entry.getValue() instanceof Circle){
                Circle circle = (Circle)entry.getValue();
                boolean inCircle = isPointInCircle(markerPosition, circle);
                if(inCircle){
                    return entry.getKey();
                }
            }
        }
        return -1;
    }

    /**
     * allGeozones must hold an entry for key, otherwise getDisplayName throws
     * NullPointerException. Returns the label marker, which the caller keeps and passes in next
     * time.
     */
    public static Marker updateGeozoneMarker(Map<Integer, Object> polysMap, GoogleMap map, Integer key, Map<Integer, Geozone> allGeozones, Marker handlerDummyMarker, int vehicleId){
        // If key maps to neither a Polygon nor a Circle, location stays null.
        Object polylineObj = polysMap.get(key);
        LatLng location = null;
        if(polylineObj!=null && polylineObj instanceof Polygon){
            Polygon polyline = (Polygon) polylineObj;
            // use the northernmost vertex
            location = polyline.getPoints().get(0);
            // The comparison is strict, so when vertices tie on latitude the earliest one wins.
            for(int i=1;i<polyline.getPoints().size();i++){
                if(polyline.getPoints().get(i).latitude > location.latitude)
                    location = polyline.getPoints().get(i);
            }
        }
        else if(polylineObj!=null && polylineObj instanceof Circle){
            Circle circle = (Circle) polylineObj;
            Location circleLocationCenter = new Location("");
            circleLocationCenter.setLatitude(circle.getCenter().latitude);
            circleLocationCenter.setLongitude(circle.getCenter().longitude);
            // Bearing 0 is due north, so the label sits at the top of the circle. The radius is in
            // metres and is divided by 1000 to get the kilometres findPointAtDistanceFrom expects:
            // a 500 m radius lands about 0.0045 degrees north of the centre.
            double degrees = degreesToRadians(0);
            Location locationR = MapUtils.findPointAtDistanceFrom(circleLocationCenter, degrees, circle.getRadius()/1000);
            location = new LatLng(locationR.getLatitude(), locationR.getLongitude());
        }
        String title = allGeozones.get(key).getDisplayName();
        // One marker is created once and afterwards only moved and retitled, so only one geozone
        // label exists at a time. showInfoWindow makes its title visible.
        if(handlerDummyMarker == null){
            handlerDummyMarker = map.addMarker(new MarkerOptions()
                    .position(location)
                    .title(title)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_dummy_marker)));
        } else {
            handlerDummyMarker.setPosition(location);
            handlerDummyMarker.setTitle(title);
        }

        handlerDummyMarker.showInfoWindow();
        return handlerDummyMarker;
    }


    /**
     * Tests the ray against each consecutive pair of points in getPoints and counts the crossings.
     */
    public static boolean isPointInPolygon(LatLng tap, Polygon polyline) {
        int intersectCount = 0;
        for(int j=0; j<polyline.getPoints().size()-1; j++) {
            if( rayCastIntersect(tap, polyline.getPoints().get(j), polyline.getPoints().get(j+1))) {
                intersectCount++;
            }
        }

        return (intersectCount%2) == 1; // odd = inside, even = outside;
    }

    /**
     * The comparison is strict, so a point exactly on the edge counts as outside. Both sides are
     * in metres, because distance uses the 6366000 m sphere.
     */
    public static boolean isPointInCircle(LatLng tap, Circle circle) {
       return distance(latLngAsLocation(circle.getCenter()), latLngAsLocation(tap)) < circle.getRadius();
    }

    /**
     * Same eastward ray test as the Location overload. A horizontal edge at the tap's latitude
     * again yields NaN and therefore false.
     */
    private static boolean rayCastIntersect(LatLng tap, LatLng vertA, LatLng vertB) {

        double aY = vertA.latitude;
        double bY = vertB.latitude;
        double aX = vertA.longitude;
        double bX = vertB.longitude;
        double pY = tap.latitude;
        double pX = tap.longitude;

        if ((aY > pY && bY > pY) || (aY < pY && bY < pY) || (aX < pX && bX < pX)) {
            return false; // a and b can't both be above or below pt.y, and a or b must be east of pt.x
        }

        // Without this check, m would divide by zero on an edge whose endpoints share a longitude.
        if (aX == bX) {
            return aX > pX;                             // vertical edge crosses at its own longitude
        }

        double m = (aY - bY) / (aX - bX);               // Rise over run
        double bee = (-aX) * m + aY;                    // y = mx + b
        double x = (pY - bee) / m;                      // algebra is neat!

        return x > pX;
    }

    public static double degreesToRadians(double degrees) {
        return degrees * (Math.PI / 180.0);
    }

    public static double radiansToDegrees(double degrees) {
        return degrees * (180.0 / Math.PI);
    }

    /**
     * Returns the fixed two-character hex code for the highest multiple of 5, from 5 to 100, that
     * does not exceed progressValue. Example: 47 returns the code for 45, "73". Values of 100 and
     * above return "FF", and values below 5, including negative ones, return "00".
     */
    public static String getTransparentCodeAsString(int progressValue){
        if(progressValue >= 100) return "FF";
        if(progressValue >= 95) return "F2";
        if(progressValue >= 90) return "E6";
        if(progressValue >= 85) return "D9";
        if(progressValue >= 80) return "CC";
        if(progressValue >= 75) return "BF";
        if(progressValue >= 70) return "B3";
        if(progressValue >= 65) return "A6";
        if(progressValue >= 60) return "99";
        if(progressValue >= 55) return "8C";
        if(progressValue >= 50) return "80";
        if(progressValue >= 45) return "73";
        if(progressValue >= 40) return "66";
        if(progressValue >= 35) return "59";
        if(progressValue >= 30) return "4D";
        if(progressValue >= 25) return "40";
        if(progressValue >= 20) return "33";
        if(progressValue >= 15) return "26";
        if(progressValue >= 10) return "1A";
        if(progressValue >= 5) return "0D";
        return "00";
    }



}
