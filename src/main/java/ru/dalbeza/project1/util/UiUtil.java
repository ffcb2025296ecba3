package ru.dalbeza.project1.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.exception.NetworkConnectionException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2.GeoLogMovingVehicleV2;
import ru.dalbeza.project1.models.history.HistoryTrip;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.dialogs.CustomDialog;
import ru.dalbeza.project1.ui.object.CommandListActivity;

/**
 * Helpers shared by the screens: dialogs, permissions, the soft keyboard, bitmaps and map
 * markers, payment, and calls, messages and commands to a vehicle.
 */
public class UiUtil {

    /**
     * Side of the history route markers in pixels. The map sets it before each use (40 dp for
     * route points, 50 dp for the start and finish flags); it starts at 25 dp.
     */
    public static int markerSize = systemDpToPixel(25);
    /**
     * Side of the trip icons in the history lists, 20 dp.
     */
    public static int pointMarkerSize = systemDpToPixel(20);

    /**
     * Loader id and argument key of the payment request. The activity passed to
     * createBalanceDialog creates a PaymentLoader for this id and hands its result to
     * handlePayment.
     */
    private static final int PAYMENT_LOADER_ID = 160;
    private static final String PAYMENT_ARG = "payment";

    /**
     * Request codes the screens match in onRequestPermissionsResult: 1 contacts, 2 location,
     * 3 phone calls, 4 gallery, 5 camera, 6 notifications.
     */
    private static final int REQUEST_READ_CONTACTS = 1;
    private static final int REQUEST_LOCATION = 2;
    private static final int REQUEST_CALL_PHONE = 3;
    private static final int REQUEST_READ_MEDIA_IMAGES = 4;
    private static final int REQUEST_CAMERA = 5;
    private static final int REQUEST_POST_NOTIFICATIONS = 6;

    /**
     * A picked photo is decoded at no more than this many pixels a side, and a tracker photo is
     * sent at no more than TRACKER_PHOTO_MAX_SIDE.
     */
    private static final int PICKED_PHOTO_MAX_SIDE = 1024;
    private static final int TRACKER_PHOTO_MAX_SIDE = 640;
    private static final int TRACKER_PHOTO_JPEG_QUALITY = 85;

    /**
     * Vehicle icons in dp: the photo circle, its ring, the course arrow and the label text.
     */
    private static final float ICON_CIRCLE_DP = 40;
    private static final float ICON_BORDER_DP = 2;
    private static final float ICON_RING_DP = 3;
    private static final float ICON_ARROW_DP = 6;
    private static final float LABEL_TEXT_SP = 12;
    private static final float LABEL_PADDING_DP = 4;
    private static final float ADDON_ICON_DP = 32;

    private UiUtil() {
    }

    //region Dialogs

    /**
     * The app's dialog with its default buttons; the caller sets the texts and shows it.
     */
    public static CustomDialog createCustomDialog(Context context) {
        return new CustomDialog();
    }

    /**
     * A message with an OK button. Nothing is shown once the activity is finishing.
     */
    public static void showSimpleDialog(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) return;
        Utils.createSimpleAlertBuilder(activity, message).show();
    }

    /**
     * True when the result holds no error. Otherwise the error is shown as a toast and false is
     * returned; a missing result counts as an unknown error.
     */
    public static boolean checkAsyncResultErrors(Context context, AsyncResult asyncResult) {
        if (asyncResult == null) {
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
            return false;
        }
        ApiException exception = asyncResult.getApiException();
        if (exception == null) return true;

        int messageRes;
        if (exception instanceof NetworkConnectionException) {
            messageRes = R.string.message_not_connected;
        } else if (exception.hasMessageResourceId()) {
            messageRes = exception.getMessageResourceId();
        } else {
            messageRes = R.string.unknown_error;
        }
        Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Opens the system share sheet for a plain text.
     */
    public static void shareText(Context context, String text, String chooserTitle) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(sendIntent, chooserTitle);
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    //endregion

    //region Permissions

    /**
     * True when the permission is already granted. Otherwise the permission is requested from the
     * activity, whose onRequestPermissionsResult gets the request code of the permission, and
     * false is returned. With explainFirst, a user who refused before first sees messageRes; with
     * cancelable, that explanation has a Cancel button that calls onCancelPermissionCall.
     */
    public static boolean checkPermission(final BaseActivity activity, final String permission, int messageRes,
                                          boolean explainFirst, boolean cancelable) {
        if (isPermissionGranted(activity, permission)) return true;

        final int requestCode = getPermissionRequestCode(permission);
        if (explainFirst && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
            builder.setTitle("").setCancelable(false).setMessage(messageRes);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                }
            });
            if (cancelable) {
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.onCancelPermissionCall(requestCode);
                    }
                });
            }
            builder.create().show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        return false;
    }

    /**
     * Called after the user refused a permission: tells why the feature needs it.
     */
    public static void checkPermissionRationale(Activity activity, String permission, int messageRes) {
        if (isPermissionGranted(activity, permission)) return;
        showSimpleDialog(activity, activity.getString(messageRes));
    }

    /**
     * Like checkPermission, but asks straight away with no explanation dialog; the reason is shown
     * as a toast when the user refused before.
     */
    public static boolean requestPermissionAtOnce(BaseActivity activity, String permission, int messageRes) {
        if (isPermissionGranted(activity, permission)) return true;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(activity, messageRes, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, getPermissionRequestCode(permission));
        return false;
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        // Before Android 13 notifications need no permission.
        if (Manifest.permission.POST_NOTIFICATIONS.equals(permission) && Build.VERSION.SDK_INT < 33) return true;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static int getPermissionRequestCode(String permission) {
        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
                return REQUEST_READ_CONTACTS;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return REQUEST_LOCATION;
            case Manifest.permission.CALL_PHONE:
                return REQUEST_CALL_PHONE;
            case Manifest.permission.READ_MEDIA_IMAGES:
                return REQUEST_READ_MEDIA_IMAGES;
            case Manifest.permission.CAMERA:
                return REQUEST_CAMERA;
            case Manifest.permission.POST_NOTIFICATIONS:
                return REQUEST_POST_NOTIFICATIONS;
            default:
                return 0;
        }
    }

    //endregion

    //region Keyboard

    /**
     * Hides the soft keyboard of whatever view has the focus.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        hideKeyboard(activity, view);
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    /**
     * Focuses the field and opens the soft keyboard for it.
     */
    public static void showKeyboard(EditText editText, Context context) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Lets a shown dialog whose input field was added with setView open the soft keyboard.
     */
    public static void showAlertKeyboard(AlertDialog alert) {
        Window window = alert.getWindow();
        if (window == null) return;
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    //endregion

    //region Views, sizes and dates

    /**
     * Gives a ListView inside a ScrollView the full height of its rows, so it does not scroll on
     * its own.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;

        int listWidth = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
        int widthSpec = listWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static int systemDpToPixel(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Today at 00:00:00.000, local time.
     */
    public static Calendar getTodayMidnight() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Side of the vehicle photo on its card: the shorter side of the screen.
     */
    public static int getPhotoViewSize(Context context) {
        return Math.min(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Puts a tariff addon's icon on its slider as the thumb; without a readable icon the slider
     * keeps its own thumb.
     */
    public static void configureAddonSeekBar(Context context, SeekBar seekBar, String base64Icon) {
        Bitmap icon = getBitmapFromBase64(base64Icon);
        if (icon == null) return;
        int size = (int) convertDpToPixel(ADDON_ICON_DP, context);
        seekBar.setThumb(new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(icon, size, size, true)));
        seekBar.setThumbOffset(size / 2);
    }

    //endregion

    //region Google Play services

    public static boolean isGooglePlayServicesAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.getInstance()) == ConnectionResult.SUCCESS;
    }

    /**
     * Offers the fix Play services propose, or says the device is not supported.
     */
    public static void showGooglePlayServicesErrorDialog(Activity activity) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        Dialog dialog;
        if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
            dialog = GooglePlayServicesUtil.getErrorDialog(status, activity, 0);
        } else {
            dialog = Utils.createSimpleAlertBuilder(activity, activity.getString(R.string.device_not_supported)).create();
        }
        if (dialog != null) dialog.show();
    }

    //endregion

    //region Bitmaps

    /**
     * Decodes a base64 image, with or without a "data:image/...;base64," prefix. Null when the
     * text is empty or not an image.
     */
    public static Bitmap getBitmapFromBase64(String base64) {
        if (base64 == null || base64.isEmpty()) return null;
        int comma = base64.indexOf("base64,");
        String data = comma >= 0 ? base64.substring(comma + "base64,".length()) : base64;
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * JPEG in base64 without line breaks; null for a null bitmap.
     */
    public static String convertBitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, TRACKER_PHOTO_JPEG_QUALITY, stream)) return null;
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Scales so the longer side equals dimen, keeping the proportions.
     */
    public static Bitmap scaleBitmapToDimen(Bitmap bitmap, int dimen) {
        if (bitmap == null || dimen <= 0) return bitmap;
        float scale = (float) dimen / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Shrinks a photo for the tracker to at most TRACKER_PHOTO_MAX_SIDE a side; smaller photos are
     * returned as they are.
     */
    public static Bitmap compressTrackerPhotoBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        if (Math.max(bitmap.getWidth(), bitmap.getHeight()) <= TRACKER_PHOTO_MAX_SIDE) return bitmap;
        return scaleBitmapToDimen(bitmap, TRACKER_PHOTO_MAX_SIDE);
    }

    /**
     * Reads a picked photo, sampled down to about PICKED_PHOTO_MAX_SIDE a side, and turns it
     * upright as its EXIF orientation says. Null when the image cannot be read.
     */
    public static Bitmap handleSamplingAndRotationBitmap(ContentResolver contentResolver, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream boundsStream = contentResolver.openInputStream(uri);
        if (boundsStream == null) return null;
        try {
            BitmapFactory.decodeStream(boundsStream, null, options);
        } finally {
            boundsStream.close();
        }

        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= PICKED_PHOTO_MAX_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        Bitmap bitmap;
        InputStream imageStream = contentResolver.openInputStream(uri);
        if (imageStream == null) return null;
        try {
            bitmap = BitmapFactory.decodeStream(imageStream, null, options);
        } finally {
            imageStream.close();
        }
        if (bitmap == null) return null;

        int rotation = 0;
        if (Build.VERSION.SDK_INT >= 24) {
            InputStream exifStream = contentResolver.openInputStream(uri);
            if (exifStream != null) {
                try {
                    int orientation = new ExifInterface(exifStream).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
                } finally {
                    exifStream.close();
                }
            }
        }
        return rotation == 0 ? bitmap : rotateBitmap(bitmap, rotation);
    }

    /**
     * Null when the image cannot be read.
     */
    public static Bitmap loadBitmap(Uri uri, ContentResolver contentResolver) {
        try {
            InputStream stream = contentResolver.openInputStream(uri);
            if (stream == null) return null;
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private static Bitmap rotateBitmap(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    //endregion

    //region Vehicle icons

    /**
     * The picture cut to a circle with a white border.
     */
    public static Bitmap createCircleBitmap(Context context, Bitmap bitmap) {
        return createCircleBitmap(context, bitmap, true, ContextCompat.getColor(context, R.color.white));
    }

    /**
     * The picture cut to a circle ICON_CIRCLE_DP across, with a border of borderColor when
     * withBorder is set.
     */
    public static Bitmap createCircleBitmap(Context context, Bitmap bitmap, boolean withBorder, int borderColor) {
        int size = (int) convertDpToPixel(ICON_CIRCLE_DP, context);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float ring = withBorder ? convertDpToPixel(ICON_BORDER_DP, context) : 0;
        drawCirclePhoto(canvas, bitmap, size / 2f, size / 2f, size / 2f, borderColor, ring);
        return output;
    }

    /**
     * The picture in a circle ringed with the colour of its position's age.
     */
    public static Bitmap createTimeCircleBitmap(Context context, Bitmap bitmap, int timeColor) {
        int size = (int) convertDpToPixel(ICON_CIRCLE_DP, context);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        drawCirclePhoto(canvas, bitmap, size / 2f, size / 2f, size / 2f, timeColor,
                convertDpToPixel(ICON_RING_DP, context));
        return output;
    }

    /**
     * createTimeCircleBitmap with the label to its right.
     */
    public static Bitmap createTimeCircleBitmapWithLabel(Context context, Bitmap bitmap, int timeColor, String label) {
        return appendLabel(context, createTimeCircleBitmap(context, bitmap, timeColor), label);
    }

    /**
     * The pin turned to the course (degrees clockwise from north, the pin pointing north
     * unturned) with the picture upright in a circle at its centre. ringColor rings the picture;
     * 0 draws no ring.
     */
    public static Bitmap combinePinWithPhoto(Context context, Bitmap pin, Bitmap photo, int course, int ringColor) {
        int side = (int) Math.ceil(Math.hypot(pin.getWidth(), pin.getHeight()));
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float center = side / 2f;

        Matrix matrix = new Matrix();
        matrix.postTranslate(center - pin.getWidth() / 2f, center - pin.getHeight() / 2f);
        matrix.postRotate(course, center, center);
        canvas.drawBitmap(pin, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        float radius = Math.min(pin.getWidth(), pin.getHeight()) * 0.3f;
        float ring = ringColor != 0 ? convertDpToPixel(ICON_BORDER_DP, context) : 0;
        drawCirclePhoto(canvas, photo, center, center, radius, ringColor, ring);
        return output;
    }

    /**
     * combinePinWithPhoto with the label to its right.
     */
    public static Bitmap combineIconWithLabel(Context context, Bitmap pin, Bitmap photo, int course, int ringColor, String label) {
        return appendLabel(context, combinePinWithPhoto(context, pin, photo, course, ringColor), label);
    }

    /**
     * The picture in a circle ringed with the age colour of the vehicle's position, an arc over
     * the ring in the battery colour as long as the charge, and an arrow outside the ring pointing
     * along the course while the vehicle moves.
     */
    public static Bitmap createCircleBitmapWithTimeAndCourseAndBattery(Context context, Bitmap bitmap, Vehicle vehicle) {
        float diameter = convertDpToPixel(ICON_CIRCLE_DP, context);
        float ringWidth = convertDpToPixel(ICON_RING_DP, context);
        float arrow = convertDpToPixel(ICON_ARROW_DP, context);
        int side = (int) Math.ceil(diameter + 2 * arrow);
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float center = side / 2f;
        float radius = diameter / 2f;
        int timeColor = vehicle.getTimeColor(context);

        drawCirclePhoto(canvas, bitmap, center, center, radius, timeColor, ringWidth);

        int batteryLevel = vehicle.getBatteryLevel();
        if (batteryLevel != -1) {
            Paint batteryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            batteryPaint.setStyle(Paint.Style.STROKE);
            batteryPaint.setStrokeWidth(ringWidth);
            batteryPaint.setColor(vehicle.getBatteryColor(context));
            float inset = ringWidth / 2f;
            RectF arcBounds = new RectF(center - radius + inset, center - radius + inset,
                    center + radius - inset, center + radius - inset);
            canvas.drawArc(arcBounds, -90, 360f * Math.min(batteryLevel, 100) / 100f, false, batteryPaint);
        }

        Integer course = vehicle.getCourse();
        if (course != null) {
            Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            arrowPaint.setStyle(Paint.Style.FILL);
            arrowPaint.setColor(timeColor);
            Path path = new Path();
            path.moveTo(center, center - radius - arrow);
            path.lineTo(center - arrow, center - radius);
            path.lineTo(center + arrow, center - radius);
            path.close();
            canvas.save();
            canvas.rotate(course, center, center);
            canvas.drawPath(path, arrowPaint);
            canvas.restore();
        }
        return output;
    }

    /**
     * A map button: the icon on a white circle with a grey edge.
     */
    public static Bitmap createMarkerButtonBitmap(Context context, Bitmap bitmap) {
        int size = (int) convertDpToPixel(ICON_CIRCLE_DP, context);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float center = size / 2f;
        float edge = convertDpToPixel(1, context);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.white));
        canvas.drawCircle(center, center, center - edge, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(edge);
        paint.setColor(ContextCompat.getColor(context, R.color.app_standard_gray_color));
        canvas.drawCircle(center, center, center - edge, paint);

        int iconSide = Math.round(size * 0.6f);
        Bitmap icon = scaleBitmapToDimen(bitmap, iconSide);
        canvas.drawBitmap(icon, center - icon.getWidth() / 2f, center - icon.getHeight() / 2f,
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return output;
    }

    /**
     * Draws the picture, centre-cropped, in a circle of the given radius, inside a ring of
     * ringWidth in ringColor (no ring when ringWidth is 0).
     */
    private static void drawCirclePhoto(Canvas canvas, Bitmap photo, float cx, float cy, float radius,
                                        int ringColor, float ringWidth) {
        float photoRadius = radius - ringWidth;
        int photoSide = Math.max(1, Math.round(photoRadius * 2));

        Bitmap circle = Bitmap.createBitmap(photoSide, photoSide, Bitmap.Config.ARGB_8888);
        Canvas circleCanvas = new Canvas(circle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        circleCanvas.drawCircle(photoSide / 2f, photoSide / 2f, photoSide / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int cropSide = Math.min(photo.getWidth(), photo.getHeight());
        Rect source = new Rect((photo.getWidth() - cropSide) / 2, (photo.getHeight() - cropSide) / 2,
                (photo.getWidth() + cropSide) / 2, (photo.getHeight() + cropSide) / 2);
        circleCanvas.drawBitmap(photo, source, new Rect(0, 0, photoSide, photoSide), paint);

        if (ringWidth > 0) {
            Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setColor(ringColor);
            canvas.drawCircle(cx, cy, radius, ringPaint);
        }
        canvas.drawBitmap(circle, cx - photoSide / 2f, cy - photoSide / 2f, null);
    }

    /**
     * The icon with the label on a white plate to its right, both centred on one line; the icon
     * keeps the left edge, so its share of the width gives the marker's anchor.
     */
    private static Bitmap appendLabel(Context context, Bitmap icon, String label) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_TEXT_SP,
                context.getResources().getDisplayMetrics()));
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        String text = label == null ? "" : label;

        float padding = convertDpToPixel(LABEL_PADDING_DP, context);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float plateWidth = textPaint.measureText(text) + 2 * padding;
        float plateHeight = textHeight + padding;

        int width = (int) Math.ceil(icon.getWidth() + plateWidth);
        int height = (int) Math.ceil(Math.max(icon.getHeight(), plateHeight));
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(icon, 0, (height - icon.getHeight()) / 2f, null);

        float plateTop = (height - plateHeight) / 2f;
        RectF plate = new RectF(icon.getWidth(), plateTop, icon.getWidth() + plateWidth, plateTop + plateHeight);
        Paint platePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        platePaint.setColor(ContextCompat.getColor(context, R.color.white));
        canvas.drawRoundRect(plate, padding, padding, platePaint);
        canvas.drawText(text, plate.left + padding, plate.centerY() - (metrics.ascent + metrics.descent) / 2f, textPaint);
        return output;
    }

    //endregion

    //region History markers

    /**
     * The drawable scaled to a dimension-sized square and drawn turned by rotation degrees about
     * the square's centre, so every thumb has the same size.
     */
    public static Drawable getPerfectThumbBitmap(int dimension, int drawableId, int rotation, Context context) {
        Bitmap thumb = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumb);
        canvas.rotate(rotation, dimension / 2f, dimension / 2f);
        canvas.drawBitmap(drawableToBitmap(context, drawableId, dimension), 0, 0, null);
        return new BitmapDrawable(context.getResources(), thumb);
    }

    /**
     * Only a plain moving point turns with its course (the icon is drawn pointing south, hence
     * -180); events, drains, refuels and stopped points stay upright.
     */
    public static int getMarkerRotation(GeoLogMovingVehicleV2 geo) {
        if (geo.getEventId() == -1 && geo.getDrainId() == -1 && geo.getRefuelId() == -1 && geo.getSpeed() > 0) {
            return geo.getCourse() - 180;
        }
        return 0;
    }

    /**
     * Icon of a history point. The kind goes by priority: event, drain, refuel, moving, then
     * standing (parking when the point's trip is a "Stand", stoppage otherwise), the trip being
     * looked up in the activity's history. best picks the highlighted variant of the current
     * point and selectedTrip the variant for points of the chosen trip. isScreen gives the icons
     * with a canvas for the info rows, and thumb the small icons of the slider.
     */
    public static int getRouteMarkerDrawableId(GeoLogMovingVehicleV2 geo, boolean best, boolean isScreen,
                                               VehicleListActivity activity, boolean selectedTrip, boolean thumb) {
        if (geo == null) {
            return thumb ? R.drawable.ab_icon_history_object_no_icon : R.drawable.icon_history_object_no_icon;
        }

        HistoryTrip trip = null;
        if (activity != null && activity.historyMainArray != null && geo.getLogTime() != null) {
            trip = activity.historyMainArray.getTripByLogTime(geo.getLogTime());
        }
        boolean moving = geo.getSpeed() > 0;
        boolean parking = trip == null || "Stand".equals(trip.type);

        if (isScreen) {
            if (moving) return R.drawable.icon_history_object_moving_with_canvas;
            return parking ? R.drawable.icon_history_object_parking_with_canvas
                    : R.drawable.icon_history_object_stoppage_with_canvas;
        }

        if (thumb) {
            if (geo.getEventId() != -1)
                return selectedTrip ? R.drawable.ab_icon_history_object_alert_trip_selected : R.drawable.ab_icon_history_object_alert;
            if (geo.getDrainId() != -1)
                return selectedTrip ? R.drawable.ab_icon_history_object_drain_trip_selected : R.drawable.ab_icon_history_object_drain;
            if (geo.getRefuelId() != -1)
                return selectedTrip ? R.drawable.ab_icon_history_object_refuel_trip_selected : R.drawable.ab_icon_history_object_refuel;
            if (moving)
                return selectedTrip ? R.drawable.ab_icon_history_object_moving_trip_selected : R.drawable.ab_icon_history_object_moving;
            if (parking)
                return selectedTrip ? R.drawable.ab_icon_history_object_parking_trip_selected : R.drawable.ab_icon_history_object_parking;
            return selectedTrip ? R.drawable.ab_icon_history_object_stoppage_trip_selected : R.drawable.ab_icon_history_object_stoppage;
        }

        if (geo.getEventId() != -1) {
            return pick(best, selectedTrip, R.drawable.icon_history_object_alert, R.drawable.icon_history_object_alert_selected,
                    R.drawable.icon_history_object_alert_selected_trip, R.drawable.icon_history_object_alert_selected_trip_selected);
        }
        if (geo.getDrainId() != -1) {
            return pick(best, selectedTrip, R.drawable.icon_history_object_drain, R.drawable.icon_history_object_drain_selected,
                    R.drawable.icon_history_object_drain_selected_trip, R.drawable.icon_history_object_drain_selected_trip_selected);
        }
        if (geo.getRefuelId() != -1) {
            return pick(best, selectedTrip, R.drawable.icon_history_object_refuel, R.drawable.icon_history_object_refuel_selected,
                    R.drawable.icon_history_object_refuel_selected_trip, R.drawable.icon_history_object_refuel_selected_trip_selected);
        }
        if (moving) {
            return pick(best, selectedTrip, R.drawable.icon_history_object_moving, R.drawable.icon_history_object_moving_selected,
                    R.drawable.icon_history_object_moving_selected_trip, R.drawable.icon_history_object_moving_selected_trip_selected);
        }
        if (parking) {
            return pick(best, selectedTrip, R.drawable.icon_history_object_parking, R.drawable.icon_history_object_parking_selected,
                    R.drawable.icon_history_object_parking_selected_trip, R.drawable.icon_history_object_parking_selected_trip_selected);
        }
        return pick(best, selectedTrip, R.drawable.icon_history_object_stoppage, R.drawable.icon_history_object_stoppage_selected,
                R.drawable.icon_history_object_stoppage_selected_trip, R.drawable.icon_history_object_stoppage_selected_trip_selected);
    }

    /**
     * The drawable (picture or XML) drawn on a size-pixel square.
     */
    private static Bitmap drawableToBitmap(Context context, int drawableId, int size) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int pick(boolean best, boolean selectedTrip, int plain, int bestIcon, int tripIcon, int tripBestIcon) {
        if (selectedTrip) return best ? tripBestIcon : tripIcon;
        return best ? bestIcon : plain;
    }

    /**
     * Redraws a history marker at size pixels: the icon of its point (highlighted when selected),
     * its rotation and its z-index.
     */
    public static void updateMarker(GeoLogMovingVehicleV2 geo, Marker marker, int size, boolean selected, int zIndex,
                                    Context context) {
        VehicleListActivity activity = context instanceof VehicleListActivity ? (VehicleListActivity) context : null;
        int drawableId = getRouteMarkerDrawableId(geo, selected, false, activity, false, false);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(context, drawableId, size)));
        marker.setRotation(getMarkerRotation(geo));
        marker.setZIndex(zIndex);
    }

    //endregion

    //region Payment

    /**
     * Asks for the sum to add to the balance, then starts the payment loader (id 160, the sum as
     * float "payment") with the given callbacks. replenish: the user tops up on their own, any
     * positive sum. Otherwise the balance is short by sum (when above 0), which is offered and is
     * the least accepted; serviceUnpaid says the vehicle's service stopped for want of payment.
     */
    public static void createBalanceDialog(boolean replenish, boolean serviceUnpaid, final float sum,
                                           final FragmentActivity activity,
                                           final LoaderManager.LoaderCallbacks callbacks,
                                           LayoutInflater layoutInflater) {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint(R.string.tariffs_replenish_hint);
        final float minimum = replenish ? 0f : Math.max(sum, 0f);
        if (minimum > 0) input.setText(String.format(Locale.US, "%.02f", minimum));

        LinearLayout lay = new LinearLayout(activity);
        lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        int verticalValue = (int) convertDpToPixel(6, activity);
        int horizontalValue = (int) convertDpToPixel(20, activity);
        lay.setPadding(horizontalValue, verticalValue, horizontalValue, 0);
        lay.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        int titleRes = replenish ? R.string.replenish_balance : R.string.tariffs_no_balance_title;
        int messageRes = replenish ? R.string.tariffs_enter_sum
                : (serviceUnpaid ? R.string.plus_balance_message : R.string.tariffs_no_balance_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setMessage(messageRes)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.tariffs_replenish, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        float amount;
                        try {
                            amount = Float.parseFloat(input.getText().toString().trim().replace(',', '.'));
                        } catch (NumberFormatException e) {
                            amount = 0;
                        }
                        if (amount <= 0) {
                            Toast.makeText(activity, R.string.incorrect_sum, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (amount < minimum) {
                            Toast.makeText(activity, R.string.tariffs_minimum_replenish_sum, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Bundle args = new Bundle();
                        args.putFloat(PAYMENT_ARG, amount);
                        LoaderManager.getInstance(activity).restartLoader(PAYMENT_LOADER_ID, args, callbacks);
                    }
                });

        AlertDialog alertDialog = builder.create();
        TextView titleView = (TextView) layoutInflater.inflate(R.layout.d_custom_title, null, false);
        titleView.setText(titleRes);
        alertDialog.setCustomTitle(titleView);
        alertDialog.setView(lay);
        alertDialog.show();
        showAlertKeyboard(alertDialog);
    }

    /**
     * Shows the payment page the server returned for the payment loader; the user pays on it.
     */
    public static void handlePayment(Activity activity, Object data) {
        AsyncResult result = (AsyncResult) data;
        if (!checkAsyncResultErrors(activity, result)) return;
        String html = (String) result.getData();
        if (html == null || html.isEmpty()) {
            Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_LONG).show();
            return;
        }
        if (activity.isFinishing()) return;

        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setView(webView)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    //endregion

    //region Calls, messages and commands

    /**
     * A tracker is called directly once the phone-call permission is granted. Another user's
     * smartphone gets the choice of dialler and messengers; the user's own smartphone nothing.
     */
    public static void makeACallToObject(BaseActivity activity, Vehicle vehicle) {
        if (!vehicle.isSmartPhone()) {
            if (!checkPermission(activity, Manifest.permission.CALL_PHONE, R.string.need_phone_call_permission, true, true)) {
                return;
            }
            activity.startActivity(App.getInstance().getCallIntent(vehicle.phone));
        } else if (!vehicle.isOwnVehicle) {
            Intent chooser = App.getInstance().getMakeCallChooser(activity, PhoneHelper.getPhoneForIntent(vehicle.phone));
            if (chooser != null) {
                activity.startActivity(chooser);
            } else {
                Toast.makeText(activity, R.string.need_phone_call_permission_and_msgs, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A tracker gets an SMS. Another user's smartphone gets the choice of SMS and messengers; the
     * user's own smartphone nothing.
     */
    public static void sendMessageToObject(Activity activity, Vehicle vehicle) {
        if (!vehicle.isSmartPhone()) {
            activity.startActivity(App.getInstance().getSmsIntent(vehicle.phone));
        } else if (!vehicle.isOwnVehicle) {
            Intent chooser = App.getInstance().getMakeSMSChooser(activity, vehicle.phone);
            if (chooser != null) {
                activity.startActivity(chooser);
            } else {
                Toast.makeText(activity, R.string.need_sms_permission_and_msgs, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Vehicles whose tariff has the commands addon open the command list; the others get the
     * dialog offering a tariff with commands.
     */
    public static void openCommandSendActivity(Activity activity, Vehicle vehicle) {
        if (vehicle.isAddonCommands()) {
            Intent intent = new Intent(activity, CommandListActivity.class);
            intent.putExtra("vehicle_id", vehicle.id);
            activity.startActivity(intent);
        } else {
            App.getInstance().createAlertDialog(activity, vehicle, activity.getLayoutInflater());
        }
    }

    //endregion
}
