/*
 * Builds marker images for vehicles and points of interest, and provides the geometry used to
 * place and test map objects. The vehicle icon methods share vehicleBitmapForIcon to pick a photo
 * or a default picture. getMarkerIconAsBitmap or getMarkerIconWithLabelAsBitmap then draws a pin
 * when a course is given and a time-coloured circle when it is null. Callers receive the result as
 * a Bitmap, a BitmapDescriptor or a PNG data-URI string. For zones, checkPolygons finds the key of
 * the zone containing a point, and updateGeozoneMarker creates or moves the single label marker
 * that the caller keeps between calls. addPOIs likewise swaps the caller's list of POI markers for
 * a freshly drawn one.
 */
package ru.dalbeza.project1.ui.map;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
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

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.ContactsManager;
import ru.dalbeza.project1.models.DeviceContact;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.POI;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;

public class MapUtils {
    /**
     * Prepended to raw base64 text so the result is a complete PNG data URI. The base64 methods
     * strip CR and LF first so the URI stays on one line.
     */
    private static final String BASE_64_PREFIX = "data:image/png;base64,";

    public static BitmapDescriptor getCircleBitmapAsBitmapDescriptor(Context context,
                                                                     Bitmap bitmap) {
        BitmapDescriptor circleIcon = BitmapDescriptorFactory.fromBitmap(
                UiUtil.createCircleBitmap(context, bitmap));
        return circleIcon;
    }

    /**
     * Same as getCircleBitmapAsBitmapDescriptor, but the circle is drawn by the UiUtil variant
     * that also receives the vehicle, which it uses for the time, course and battery decorations.
     */
    public static BitmapDescriptor getCircleBitmapAsBitmapDescriptorWithTimeAndCourseAndBattery(Context context,
                                                                     Bitmap bitmap, Vehicle vehicle) {
        BitmapDescriptor circleIcon = BitmapDescriptorFactory.fromBitmap(
                UiUtil.createCircleBitmapWithTimeAndCourseAndBattery(context, bitmap, vehicle));
        return circleIcon;
    }

    /**
     * Uses the vehicle's own course, so a null course gives the plain time circle rather than the
     * pin.
     */
    public static BitmapDescriptor getMarkerIconAsBitmapDescriptor(Context context,
                                                                   Vehicle vehicle) {
        BitmapDescriptor bitmapIcon = BitmapDescriptorFactory.fromBitmap(
                getMarkerIconAsBitmap(context, vehicle, vehicle.getCourse()));

        return bitmapIcon;
    }

    public static BitmapDescriptor getScaledMarkerIconAsBitmapDescriptor(Context context,
                                                                   Vehicle vehicle) {
        Bitmap origBmp = getMarkerIconAsBitmap(context, vehicle, vehicle.getCourse());

        // The setting is read on every call, so a change applies to the next icon built.
        int sizeFactor =
                AppSettings.getIntegerKey("object_map_icon_size", 10);
        // Maps the setting linearly onto a scale, with 0.05 per step: the default 10 gives 0.5 +
        // 10/20 = 1.0 (original size), 0 gives 0.5 and 20 gives 1.5.
        float scaleFactor = 0.5f + ((float)sizeFactor / 20f);
        // Width and height are truncated to whole pixels. Passing false turns off bilinear
        // filtering, so scaling uses nearest-neighbour sampling.
        Bitmap resizedBmp = Bitmap.createScaledBitmap(origBmp,
                (int)(origBmp.getWidth()*scaleFactor),
                (int)(origBmp.getHeight()*scaleFactor),
                false);

        BitmapDescriptor bitmapIcon = BitmapDescriptorFactory.fromBitmap(resizedBmp);

        return bitmapIcon;
    }

    public static BitmapDescriptor getMarkerIconWithLabelAsBitmapDescriptor(Context context,
                                                                   Vehicle vehicle) {
        BitmapDescriptor bitmapIcon = BitmapDescriptorFactory.fromBitmap(
                getMarkerIconWithLabelAsBitmap(context, vehicle, vehicle.getCourse()));
        return bitmapIcon;
    }

    public static BitmapDescriptor getMarkerButtonIconAsBitmapDescriptor(Context context, Bitmap bitmap) {
        BitmapDescriptor markerBtnIcon = BitmapDescriptorFactory.fromBitmap(
                UiUtil.createMarkerButtonBitmap(context, bitmap));
        return markerBtnIcon;
    }

    /**
     * Decodes the drawable resource to a Bitmap first, then hands it to the Bitmap overload, so
     * both overloads build the same button image.
     */
    public static BitmapDescriptor getMarkerButtonIconAsBitmapDescriptor(Context context,
                                                                         int resId) {
        return getMarkerButtonIconAsBitmapDescriptor(context,
                BitmapFactory.decodeResource(context.getResources(), resId));
    }

    public static Bitmap getMarkerButtonIconAsBitmap(Context context, int resId) {
        return UiUtil.createMarkerButtonBitmap(context,
                BitmapFactory.decodeResource(context.getResources(), resId));
    }

    public static Bitmap getMarkerButtonIconAsBitmap(Context context, Bitmap bitmap) {
        return UiUtil.createMarkerButtonBitmap(context, bitmap);
    }

    public static String getCircleBitmapAsBase64(Context context, Bitmap bitmap) {
        // The circle image is encoded as base64 with line breaks removed, then prefixed to form a
        // data URI.
        String circleBase64 = BASE_64_PREFIX +
                Utils.encodeBitmapToBase64(UiUtil.createCircleBitmap(context, bitmap))
                        .replace("\n", "").replace("\r", "");
        return circleBase64;
    }

    public static String getMarkerIconAsBase64(Context context, Vehicle vehicle) {
        String base64 = BASE_64_PREFIX +
                Utils.encodeBitmapToBase64(
                        getMarkerIconAsBitmap(context, vehicle, vehicle.getCourse()))
                .replace("\n", "").replace("\r", "");

        return base64;
    }

    /**
     * The Location gets an empty provider name and only its latitude and longitude are set. Its
     * other fields keep their defaults, which is enough for the distance helpers here.
     */
    public static Location latLngAsLocation(LatLng latLng) {
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Determines whether a ray cast eastwards from pX crosses the segment pA-pB.
     * Algorithm used here represents a ray casting algorithm which is viable
     * because we only care about the logical view of the map in this application
     */
    public static boolean rayCastIntersect(Location pX, Location pA, Location pB) {

        // Latitude is treated as Y and longitude as X, so the test runs on the flat
        // latitude/longitude grid rather than on the sphere.
        double aY = pA.getLatitude();
        double bY = pB.getLatitude();
        double aX = pA.getLongitude();
        double bX = pB.getLongitude();
        double pY = pX.getLatitude();
        double pXX = pX.getLongitude();

		// a and b can't both be above or below pt.y, and a or
		// b must be east of pt.x
		if ((aY > pY && bY > pY) || aY < pY && bY < pY || aX < pXX && bX < pXX) {
            return false;
        }

        double m = (aY - bY) / (aX - bX); // Slope

        // Rearranges the edge's line y = m·x + (aY − aX·m) to find the X at which it reaches the
        // point's latitude pY.
        double x_point_where_ray_intersects_line_for_y = (pY - (aY - (aX * m))) / m;

        // Do the actual intersection:
        return x_point_where_ray_intersects_line_for_y > pXX;
    }

    /**
     * Builds the same descriptor as getMarkerIconAsBitmapDescriptor, from the vehicle's course.
     */
    public static BitmapDescriptor getMyMarkerIconAsBitmapDescriptor(Context context,
                                                                     Vehicle vehicle) {
        BitmapDescriptor bitmapIcon = BitmapDescriptorFactory.fromBitmap(
                getMarkerIconAsBitmap(context, vehicle, vehicle.getCourse()));

        return bitmapIcon;
    }

    public static String getMyMarkerIconAsBase64(Context context, Vehicle vehicle) {
        String base64 = BASE_64_PREFIX +
                Utils.encodeBitmapToBase64(
                        getMarkerIconAsBitmap(context, vehicle, vehicle.getCourse()))
                .replace("\n", "").replace("\r", "");

        return base64;
    }

    /**
     * A non-null course selects the pin. The pin resource is tinted with the vehicle's time
     * colour, and UiUtil.combinePinWithPhoto merges it with the photo, the course and the same
     * colour. A null course falls back to a circle around the photo in that colour.
     */
    public static Bitmap getMarkerIconAsBitmap(Context context,  Vehicle vehicle,
                                        Integer course) {
        Bitmap bmp = vehicleBitmapForIcon(context, vehicle);

        return course != null? UiUtil.combinePinWithPhoto(
                context,
                changeBitmapColor(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_pin_wo_circle), vehicle.getTimeColor(context)),
                bmp,
                course,
                vehicle.getTimeColor(context)):
                UiUtil.createTimeCircleBitmap(context, bmp, vehicle.getTimeColor(context));
    }

    /**
     * Follows the same branch as getMarkerIconAsBitmap, but adds the vehicle's name as a label.
     * The localized noname string is passed to getName for use when the vehicle has no name.
     */
    public static Bitmap getMarkerIconWithLabelAsBitmap(Context context,  Vehicle vehicle, Integer course) {
        Bitmap bmp = vehicleBitmapForIcon(context, vehicle);

        return course != null? UiUtil.combineIconWithLabel(
                context,
                changeBitmapColor(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_pin_wo_circle), vehicle.getTimeColor(context)),
                bmp,
                course,
                vehicle.getTimeColor(context),
                vehicle.getName(context.getResources().getString(R.string.noname))):
                UiUtil.createTimeCircleBitmapWithLabel(context, bmp, vehicle.getTimeColor(context),
                        vehicle.getName(context.getResources().getString(R.string.noname)));
    }



    /**
     * For any vehicle other than the account's own, the icon is chosen by the tracker type string,
     * and any unrecognised type gets the car icon. The account's own vehicle, and id 0, get the
     * personal icon instead.
     */
    public static Integer getVehicleIconResourceId(Context context, Integer id, String trackerTypeNum) {
        if (Account.getVehicleId() != id.intValue() && id.intValue() != 0) {
            switch (trackerTypeNum) {
                case "Tracker":
                    return R.drawable.marker_icon_satellite;
                case "Smartphone":
                case "MobilePhone":
                    return R.drawable.marker_icon_phone;
                default:
                    return R.drawable.marker_icon_car;
            }
        }
        return getMyVehicleIconResourceId(context);
    }

    private static int getMyVehicleIconResourceId(Context context) {
        TrackerSettings.getTrackingMode(context);
        // The resource returned here does not depend on the tracking mode or on the context.
        int objectIconType = R.drawable.marker_icon_me;
        return objectIconType;
    }

    /**
     * The color argument is a colour resource id, which is replaced with the resolved ARGB value
     * before use.
     */
    private void setIconColorForDrawable(Context context, Drawable drawable,
                                                int color) {
        color = context.getResources().getColor(color);// Получаем цвет из ресурсов
        drawable.mutate(); // Используем mutate() для того, чтобы у каждого элемента, к которому мы обращаемся, был свой цвет (метод можно не использовать, если этого не нужно)
        drawable.setColorFilter(
                color,
                PorterDuff.Mode.SRC_ATOP); // Устанавливаем цвет
    }

    /**
     * Picks the picture drawn inside the marker. Photos are considered only when the app reports
     * more than one vehicle. The contact photo is used first, and a non-empty base64 thumbnail
     * overrides it when present. In every other case, including a photo that fails to load, the
     * vehicle's object-kind drawable is used.
     */
    private static Bitmap vehicleBitmapForIcon(Context context, Vehicle vehicle) {
        Bitmap bmp = null;
        // With a single vehicle this branch is skipped, so the icon always comes from the
        // object-kind resource.
        if (App.getInstance().getVehiclesCount > 1) {
            DeviceContact contact = ContactsManager.getInstance().getContactByPhone(vehicle.getPhone());
            if (contact != null && contact.photoThumbnailUri != null) {
                ContentResolver cr = context.getContentResolver();
                Uri uri = Uri.parse(contact.photoThumbnailUri);
                bmp = UiUtil.loadBitmap(uri, cr);
            }
            String thumbnail = vehicle.getThumbnail();
            // Assigned after the contact photo, so the thumbnail takes priority when both exist.
            if (thumbnail != null && !thumbnail.isEmpty()) bmp = UiUtil.getBitmapFromBase64(vehicle.thumbnail);
        }
        // Also covers a contact URI or thumbnail that decodes to null.
        if (bmp == null) {
            Integer objectIconType = vehicle.getObjectKindImage();
            bmp = BitmapFactory.decodeResource(context.getResources(), objectIconType);
        }
        return bmp;
    }

    /**
     * Recolours every visible pixel of the bitmap with one colour while keeping the pixel's alpha,
     * which the SRC_IN mode does. The shape of the pin therefore survives and only its colour
     * changes.
     */
    private static Bitmap changeBitmapColor(Bitmap bitmap, int color) {
        Paint paint = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);
        // A mutable ARGB_8888 copy is required because a Canvas can only draw into a mutable
        // bitmap. Working on a copy also leaves the decoded source bitmap unchanged.
        Bitmap resultBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(resultBitmap);
        // Draws the copy onto itself through the filter, so the result replaces its own pixels.
        canvas.drawBitmap(resultBitmap, 0, 0, paint);
        return resultBitmap;
    }

    private static Bitmap getBitmapWithCourse(Context context,  Vehicle vehicle, Bitmap bitmap) {
        Bitmap bmp = UiUtil.createCircleBitmap(context, bitmap, false, 0);

        bmp = UiUtil.combinePinWithPhoto(context, BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_pin_wo_circle), bmp, vehicle.course, 0);
        return bmp;
    }

    /**
     * Great-circle distance in metres by the haversine formula. For example, two points 1° of
     * latitude apart on one meridian give a = sin²(0.5°) and c = π/180 ≈ 0.017453, so d ≈ 6366000
     * × 0.017453 ≈ 111,108 m.
     */
    public static double distance(Location l1, Location l2) {
        double lat1 = l1.getLatitude(),
                lat2 = l2.getLatitude(),
                lon1 = l1.getLongitude(),
                lon2 = l2.getLongitude();

        double R = 6366000; // metres
        double φ1 = Math.toRadians(lat1);
        double φ2 = Math.toRadians(lat2);
        double Δφ = Math.toRadians(lat2-lat1);
        double Δλ = Math.toRadians(lon2-lon1);

        double a = Math.sin(Δφ/2) * Math.sin(Δφ/2) +
                Math.cos(φ1) * Math.cos(φ2) *
                        Math.sin(Δλ/2) * Math.sin(Δλ/2);
        // asin(sqrt(a)) is the haversine form of the central angle, with a ranging from 0 to 1.
        double c = 2 * Math.asin(Math.sqrt(a));

        double d = R * c;
        return d;
    }

    /**
     * Unlike the Location overload, this one delegates to the platform's Location.distanceBetween,
     * which measures on the WGS84 ellipsoid. It rejects null arguments with
     * IllegalArgumentException.
     */
    public static double distance(LatLng l1, LatLng l2) {
        if (l1==null) {
            throw new IllegalArgumentException("from cannot be null");
        }
        if (l2==null) {
            throw new IllegalArgumentException("to cannot be null");
        }
        double lat1 = l1.latitude,
                lat2 = l2.latitude,
                lon1 = l1.longitude,
                lon2 = l2.longitude;

        float[] resultArray = new float[1];

        Location.distanceBetween(lat1, lon1, lat2, lon2, resultArray);
        // distanceBetween writes the distance in metres as a float into index 0, and the value is
        // widened to double here.
        return resultArray[0];
    }

    public static double degreesToRadians(final double degrees) {
        return Math.PI / 180 * degrees;
    }

    public static double radiansToDegrees(final double radians) {
        return radians * (180 / Math.PI);
    }


    /**
     * Returns the {@code Location} subtended by the distance and bearing
     * from the given location.
     *
     * @param from     the starting point
     * @param bearing  the bearing in radians
     * @param distance the distance in kilometres
     * @return the location subtended by the distance and bearing
     */
    public static Location findPointAtDistanceFrom(Location from, double bearing, double distance) {
        final double EARTH_RADIUS = 6371.01;
        // Converts the distance in kilometres into an angular distance in radians on a sphere of
        // mean radius 6371.01 km.
        distance = distance / EARTH_RADIUS;

        double sinDistance = Math.sin(distance);
        double cosDistance = Math.cos(distance);
        double iteratedLatitude = degreesToRadians(from.getLatitude());
        double iteratedLongitude = degreesToRadians(from.getLongitude());

        double cosIteratedLatitude = Math.cos(iteratedLatitude);
        double sinIteratedLatitude = Math.sin(iteratedLatitude);

        // Destination latitude from the spherical direct formula. For example, starting on the
        // equator with bearing 0 and 111.19 km, the angle is about 0.017453 rad and the result is
        // asin(sin 0.017453) = 1°.
        double destinationLatitude = Math.asin(sinIteratedLatitude * cosDistance
                + cosIteratedLatitude * sinDistance * Math.cos(bearing));

        double aTan2YArg = Math.sin(bearing) * sinDistance * cosIteratedLatitude;
        double aTan2XArg = cosDistance - sinIteratedLatitude * Math.sin(destinationLatitude);
        // With bearing 0, sin(bearing) is 0, so atan2 returns 0 and the longitude stays unchanged.
        // Due-north targets therefore keep the starting longitude.
        double destinationLongitude = iteratedLongitude + Math.atan2(aTan2YArg, aTan2XArg);

        destinationLatitude = radiansToDegrees(destinationLatitude);
        destinationLongitude = radiansToDegrees(destinationLongitude);

        Location result = new Location("");
        result.setLatitude(destinationLatitude);
        result.setLongitude(destinationLongitude);
        return result;
    }

    /**
     * Approximates the closest point on the line AB to point C.
     *
     * @param C             point C
     * @param A             first vertex of the line
     * @param B             second vertex of the line
     * @return the closest point on the line
     */
    public static LatLng getPointOnLineClosestToPoint(LatLng C, LatLng A, LatLng B) {

        double dx = B.longitude - A.longitude;

        // Takes the shorter way around the antimeridian. For example, A at 179° and B at −179°
        // give dx = −358, which becomes 2.
        if (180.0 < dx) {
            dx -= 360.0;
        } else if (dx < -180.0) {
            dx += 360.0;
        }

        double dy = B.latitude - A.latitude;

        final double magnitude = Math.sqrt(dx*dx + dy*dy);
        // A segment of zero length has only one closest point, so A is returned.
        if (magnitude == 0) {
            return A;
        } else {
            double px = C.latitude - A.latitude;
            double py = C.longitude - A.longitude;

            if (180.0 < py) {
                py -= 360.0;
            } else if (py < -180.0) {
                py += 360.0;
            }

            // The unit direction of AB is kept in a LatLng, with dy as latitude and dx as
            // longitude. Both components lie in [−1, 1], so LatLng's clamping of latitude and
            // wrapping of longitude leave them unchanged.
            LatLng uDot = new LatLng(dy / magnitude, dx / magnitude);

            double u = uDot.latitude * px + uDot.longitude * py;

            // A projection at or before A clamps to A.
            if (u<=0) {
                return A;
            }
            // A projection at or past B, that is at least the segment length, clamps to B.
            if (magnitude <= u) {
                return B;
            }

            // Otherwise the result lies u degrees along the unit direction from A.
            return new LatLng(A.latitude + uDot.latitude * u,
                    A.longitude + uDot.longitude * u);
        }
    }

    /**
     * Returns the list the caller should keep. A null map returns the input untouched. With
     * show_pois off, the old markers are removed and an empty list is returned. A null POI list
     * keeps the existing markers. Otherwise the old markers are removed and one new marker is made
     * per POI.
     */
    public static ArrayList<Marker> addPOIs(Activity activity, GoogleMap googleMap,
                                            ArrayList<Marker> markers, Context context) {
        if (googleMap == null)
            return markers;
        boolean enablePOI = AppSettings.getBooleanKey("show_pois", true);
        if (!enablePOI) {
            removePOI(markers);
            return new ArrayList<>();
        }

        List<POI> poiList = POI.getPOIsAsList(activity.getContentResolver());
        if (poiList == null)
            return markers;

        removePOI(markers);
        ArrayList<Marker> tempMarkers = new ArrayList<>();
        for (int i=0; i<poiList.size(); i++) {
            Marker marker = drawPOI(poiList.get(i), googleMap, context);
            tempMarkers.add(marker);
        }
        return tempMarkers;
    }

    private static Marker drawPOI(POI poi, GoogleMap googleMap, Context context) {
        final LatLng position = poi.getPosition();
        // The POI image is scaled to 30×45 dp, converted to pixels, so it has the same physical
        // size on every screen density.
        final int width = (int) UiUtil.convertDpToPixel(30, context);
        final int height = (int) UiUtil.convertDpToPixel(45, context);
        // The cast requires R.drawable.poi to resolve to a BitmapDrawable.
        BitmapDescriptor bitmapDescriptor
                = BitmapDescriptorFactory.fromBitmap(
                Bitmap.createScaledBitmap(((BitmapDrawable)context.getResources()
                                .getDrawable(R.drawable.poi)).getBitmap(), width, height, false));
        // The marker is centred on the position, sits at z-index 0 and shows the POI name as its
        // title.
        final MarkerOptions markerOptions = new MarkerOptions()
                .position(position)
                .anchor(.5f, .5f)
                .zIndex(0.f)
                .title(poi.getName())
                .visible(true)
                .icon(bitmapDescriptor);

        final Marker tempMarker = googleMap.addMarker(markerOptions);
        return tempMarker;
    }

    /**
     * Removes each marker from the map but does not clear the list, so callers drop it and use the
     * list returned by addPOIs.
     */
    private static void removePOI(ArrayList<Marker> markers) {
        if (markers == null) return;

        for (Marker m : markers) {
            m.remove();
        }

    }

    /**
     * Returns the key of the first zone that contains the point, or -1 when there is none or the
     * map is empty. Which zone is "first" follows the map's iteration order. Values that are
     * neither Polygon nor Circle are ignored. The caller labels the zone with updateGeozoneMarker.
     */
    public static int checkPolygons(LatLng latLng, Map<Integer, Object> polygons) {
        if (polygons == null || polygons.size() == 0)
            return -1;
        for (Map.Entry<Integer, Object> entry : polygons.entrySet()) {
            if (entry.getValue() instanceof Polygon) {
                if (MapUtils.isPointInPolygon(latLng, (Polygon) entry.getValue())) {
                    return entry.getKey();
                }
            } else if (entry.getValue() instanceof Circle) {
                if (MapUtils.isPointInCircle(latLng, (Circle) entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        return -1;
    }

    /**
     * Returns the label marker (polygonMarker itself when there are no zones), which the caller
     * keeps and passes in next time.
     */
    public static Marker updateGeozoneMarker( Map<Integer, Object> polygons, GoogleMap map, Integer geozoneNumber, Map<Integer, Geozone> geozones,
                                            Marker polygonMarker, int borderColor) {
        LatLng latLng = null;
        // With no zones at all, the existing marker, possibly null, is returned unchanged.
        if (polygons.size() == 0) return polygonMarker;
        // For a polygon, the label goes on the vertex with the greatest latitude. Because the
        // comparison is strict, the first such vertex wins a tie.
        if (polygons.get(geozoneNumber) != null && polygons.get(geozoneNumber) instanceof Polygon) {
            Polygon poly = (Polygon) polygons.get(geozoneNumber);
            latLng = (LatLng) poly.getPoints().get(0);
            for (int i = 1; i < poly.getPoints().size(); i++) {
                if (((LatLng)poly.getPoints().get(i)).latitude > latLng.latitude)
                    latLng = (LatLng)poly.getPoints().get(i);
            }
        } else if (polygons.get(geozoneNumber) != null && polygons.get(geozoneNumber) instanceof Circle) {
            Circle circle = (Circle) polygons.get(geozoneNumber);
            Location circleCenter = new Location("");
            circleCenter.setLatitude(circle.getCenter().latitude);
            circleCenter.setLongitude(circle.getCenter().longitude);
            // For a circle, the label goes on the rim due north of the centre (bearing 0). The
            // radius in metres is divided by 1000 because findPointAtDistanceFrom takes
            // kilometres, so 500 m becomes 0.5 km.
            Location markerPosition = MapUtils.findPointAtDistanceFrom(circleCenter, MapUtils.degreesToRadians(0),
                    circle.getRadius()/1000);
            latLng = new LatLng(markerPosition.getLatitude(), markerPosition.getLongitude());
        }

        // The geozones map must hold an entry for geozoneNumber, or this lookup has nothing to
        // call getDisplayName on.
        String title = geozones.get(geozoneNumber).getDisplayName();

        // Only one label marker exists. It is created with a placeholder icon on the first call
        // and moved and retitled on later calls.
        if (polygonMarker == null) {
            polygonMarker = map.addMarker(
                    new MarkerOptions()
                            .position(latLng)
                            .title(title)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_dummy_marker))
            );
        } else {
            polygonMarker.setPosition(latLng);
            polygonMarker.setTitle(title);
        }

        // Opens the info window so the title is visible straight away.
        polygonMarker.showInfoWindow();
        return polygonMarker;
    }

    public static boolean isPointInCircle(LatLng check, Circle circle) {
        // Uses the haversine distance. The test is strict, so a point exactly on the radius counts
        // as outside.
        if (MapUtils.distance(MapUtils.latLngAsLocation(circle.getCenter()), MapUtils.latLngAsLocation(check)) < circle.getRadius()) {
            return true;
        }
        return false;
    }

    public static boolean isPointInPolygon(LatLng p, Polygon poly) {
        int intersections = 0;
        // Tests the edges between consecutive entries of getPoints, from (0,1) up to (n−2, n−1).
        for (int i = 0; i < poly.getPoints().size() - 1; i++) {
            if (rayCastIntersect(p, poly.getPoints().get(i), poly.getPoints().get(i + 1)))
                intersections++;
        }
        return ((intersections % 2) == 1); // odd = inside, even = outside;
    }

    // Algorithm used here represents a ray casting algorithm which is viable
    // because we only care about the logical view of the map
    private static boolean rayCastIntersect(LatLng check, LatLng a, LatLng b) {
        double aY = a.latitude;
        double bY = b.latitude;
        double aX = a.longitude;
        double bX = b.longitude;
        double pY = check.latitude;
        double pX = check.longitude;

        // Edges wholly above or below the point, or wholly west of it, cannot meet an eastward
        // ray. Equal latitudes do not exclude an edge, so a ray passing through a vertex is
        // checked against both edges that share it.
        if ((aY > pY && bY > pY) || aY < pY && bY < pY || aX < pX && bX < pX) {
            return false;
        }

        // A vertical edge would make the slope divide by zero. Such an edge is crossed exactly
        // when it lies east of the point.
        if (aX == bX) {
            return aX > pX;
        }

        double m = (aY - bY) / (aX - bX); // Slope

        // Example: a = (0,0), b = (2,2) as (x,y) and point (0,1) give m = 1 and crossing x = (1 −
        // 0)/1 = 1, which is greater than 0, so the ray crosses.
        double x_point_where_ray_intersects_line_for_y = (pY - (aY - (aX * m))) / m;

        return x_point_where_ray_intersects_line_for_y > pX;
    }

    /**
     * Turns a percentage into a two-digit hex alpha, rounding down to the next lower multiple of
     * 5. For example, 73 falls to 70 and gives "B3". Anything at or above 100 gives "FF", and
     * anything below 5, including negative values, gives "00".
     */
    public static String getTransparentCodeAsString(int transparent) {
        if (transparent >= 100) return "FF";
        if (transparent >= 95) return "F2";
        if (transparent >= 90) return "E6";
        if (transparent >= 85) return "D9";
        if (transparent >= 80) return "CC";
        if (transparent >= 75) return "BF";
        if (transparent >= 70) return "B3";
        if (transparent >= 65) return "A6";
        if (transparent >= 60) return "99";
        if (transparent >= 55) return "8C";
        if (transparent >= 50) return "80";
        if (transparent >= 45) return "73";
        if (transparent >= 40) return "66";
        if (transparent >= 35) return "59";
        if (transparent >= 30) return "4D";
        if (transparent >= 25) return "40";
        if (transparent >= 20) return "33";
        if (transparent >= 15) return "26";
        if (transparent >= 10) return "1A";
        if (transparent >= 5) return "0D";
        return "00";
    }
}
