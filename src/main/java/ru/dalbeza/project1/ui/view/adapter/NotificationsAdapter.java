package ru.dalbeza.project1.ui.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.makeramen.RoundedImageView;

import java.util.Date;
import java.util.Set;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.ContactsManager;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.models.DeviceContact;
import ru.dalbeza.project1.models.Notification;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.map.MapUtils;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.StringUtil;

/**
 * Binds notification rows from a cursor to one of three layouts: a friendship request, a
 * registered friend, or a common notification. It also records the ids of unread rows it displays.
 */
public class NotificationsAdapter extends CursorAdapter {

    private static final int FRIENDSHIP_VIEW_TYPE = 0x00;
    private static final int FRIEND_REGISTERED_VIEW_TYPE = 0x01;
    private static final int COMMON_VIEW_TYPE = 0x02;

    private LayoutInflater mLayoutInflater;

    private DatabaseHelper mHelper;

    private View.OnClickListener mListener;

    private Context mContext;
    private Set<Integer> unreadMessageIds;

    /**
     * unreadMessageIds is kept by reference, not copied. Binding adds to it, so the caller can see
     * which unread rows were shown.
     */
    public NotificationsAdapter(Context context, Cursor cursor, boolean autoRequery,
            View.OnClickListener onClickListener, Set<Integer> unreadMessageIds) {
        super(context, cursor, autoRequery);

        mContext = context;

        mLayoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        mHelper = DatabaseHelper.getInstance(App.getInstance().getApplicationContext());

        mListener = onClickListener;

        this.unreadMessageIds = unreadMessageIds;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        // The layout is chosen by the same type that bindView uses, so each fill method finds the
        // view ids it expects.
        int itemViewType = getItemViewType(cursor.getPosition());

        switch (itemViewType) {
            case FRIENDSHIP_VIEW_TYPE:
                return mLayoutInflater.inflate(R.layout.item_friendship, viewGroup, false);

            case FRIEND_REGISTERED_VIEW_TYPE:
                return mLayoutInflater.inflate(R.layout.item_friend_registered, viewGroup, false);

            case COMMON_VIEW_TYPE:
                return mLayoutInflater.inflate(R.layout.item_notification, viewGroup, false);

                default:
                    return null;
        }
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {

        // A new Notification is built from the cursor row on every bind. Unread ids go into the
        // caller's set before the fill methods run, because they read that set to choose bold or
        // normal text.
        Notification notification = new Notification(cursor);

        // Ids are only ever added to the set here, never removed, so a row stays bold for as long
        // as the caller keeps the set.
        if (!notification.isRead()) {
            unreadMessageIds.add(notification.messageId);
        }

        DeviceContact contact = getContact(notification);

        int viewType = getItemViewType(cursor.getPosition());

        switch (viewType) {
            case FRIENDSHIP_VIEW_TYPE:
                fillFriendshipView(notification, view, contact);
                break;

            case FRIEND_REGISTERED_VIEW_TYPE:
                fillRegisteredFriendView(notification, view, contact);
                break;

            case COMMON_VIEW_TYPE:
                fillCommonView(notification, view, contact);
                break;

                default:
        }
    }

    /**
     * The lookup order is the friend's phone first, then the phone stored on the notification's
     * vehicle. Returns null when neither gives a contact.
     */
    private DeviceContact getContact(Notification notification) {
        DeviceContact contact = null;
        if (ContactsManager.getInstance().hasContact(notification.friendPhone)) {
            contact = ContactsManager.getInstance().getContactByPhone(notification.friendPhone);
        } else if (notification.vehicleId != null) {
            Vehicle friendVehicle =
                    Vehicle.get(mContext.getContentResolver(), notification.vehicleId);

            // A vehicle without a phone gives no contact.
            if (friendVehicle != null && !StringUtil.isNullOrEmpty(friendVehicle.phone)) {
                contact = ContactsManager.getInstance().getContactByPhone(
                        friendVehicle.phone);
            }
        }
        return contact;
    }

    private void fillFriendshipView(Notification notification, View view, DeviceContact contact) {

        final TextView infoTextView = (TextView) view.findViewById(R.id.friendship_info);

        if (contact != null) {
            //user inside our contacts
            String name = "<b>" + contact.name + "</b>";
            String text =  name + " " + mContext.getString(R.string.message_want_to_know_where_you_located);

            infoTextView.setText(Html.fromHtml(text));

            trySetNotificationIcon(view, contact);

        } else {
            //non contact
            String name = "<b>" + notification.friendPhone + "</b>";
            String text = name + " " + mContext.getString(R.string.message_want_to_know_where_you_located);

            infoTextView.setMovementMethod(LinkMovementMethod.getInstance());

            infoTextView.setText(Html.fromHtml(text));
        }

        if (notification.date == null) {
            notification.date = new Date(System.currentTimeMillis());
        }

        Button acceptButton = (Button) view.findViewById(R.id.friendship_accept);
        Button declineButton = (Button) view.findViewById(R.id.friendship_decline);

        acceptButton.setOnClickListener(mListener);
        declineButton.setOnClickListener(mListener);

        // Both buttons are tagged with the friend's phone so the single shared listener knows
        // which request was clicked.
        acceptButton.setTag(notification.friendPhone);
        declineButton.setTag(notification.friendPhone);

        // friendShipResult is compared as a boxed value. 0 means pending and shows the accept and
        // decline buttons. 2 and 1 replace the text with the accepted and declined messages.
        if (notification.friendShipResult.equals(0)) {

            view.findViewById(R.id.friendship_buttons).setVisibility(View.VISIBLE);

        } else {
            view.findViewById(R.id.friendship_buttons).setVisibility(View.GONE);
            // This holds the display name in bold, or the raw phone when there is no contact.
            String phone = contact != null ? "<b>" + contact.name + "</b>" : "<b>" + notification.friendPhone + "</b>";

            if (notification.friendShipResult.equals(2)) {

                infoTextView.setText(Html.fromHtml(mContext.getString(R.string.message_accept_request_location) + " " + phone));

            } else if (notification.friendShipResult.equals(1)) {

                infoTextView.setText(Html.fromHtml(mContext.getString(R.string.message_decline_request_location) + " " + phone));
            }

            // Bold marks a row whose id was collected as unread during binding.
            if (unreadMessageIds.contains(notification.messageId)) {
                infoTextView.setTypeface(null, Typeface.BOLD);
                acceptButton.setTypeface(null, Typeface.BOLD);
                declineButton.setTypeface(null, Typeface.BOLD);
            } else {
                infoTextView.setTypeface(null, Typeface.NORMAL);
                acceptButton.setTypeface(null, Typeface.NORMAL);
                declineButton.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    /**
     * Returns true only when a contact thumbnail was actually set. fillCommonView uses this to
     * decide whether to fall back to a vehicle icon.
     */
    private boolean trySetNotificationIcon(View view, DeviceContact contact) {
        RoundedImageView iconImageView = (RoundedImageView) view.findViewById(R.id.contact_quickCB);

        if (iconImageView == null) {
            return false;
        }

        if (contact == null) {
            return false;
        }

        if (contact.photoThumbnailUri == null) {
            return false;
        }

        iconImageView.setImageURI(Uri.parse(contact.photoThumbnailUri));
        return true;
    }

    private void fillRegisteredFriendView(Notification notification, View view,
            DeviceContact deviceContact) {
        trySetNotificationIcon(view, deviceContact);

        TextView infoTextView = (TextView) view.findViewById(R.id.registered_user_info);

        String userName;

        if (deviceContact != null) {
            //user inside our contacts
            userName = "<b>" + deviceContact.name + "</b>";
        } else {
            //non contact
            userName = "<b>" + notification.friendPhone + "</b>";
        }

        TextView textView = view.findViewById(R.id.text_view);
        View buttonsLayout = view.findViewById(R.id.buttons_layout);

        Button leftButton = (Button) view.findViewById(R.id.ask_access_btn);
        Button rightButton = (Button) view.findViewById(R.id.add_access_btn);

        // 0 shows the two action buttons, 2 shows the "allowed to track" text, and 3 shows the
        // invitation-sent text. Any other value leaves the visibility unchanged.
        switch (notification.friendShipResult) {
            case 0:
                // As in the friendship layout, the tags carry the friend's phone for the shared
                // listener.
                leftButton.setOnClickListener(mListener);
                rightButton.setOnClickListener(mListener);
                leftButton.setTag(notification.friendPhone);
                rightButton.setTag(notification.friendPhone);

                buttonsLayout.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                break;

            case 2:
                buttonsLayout.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(Html
                        .fromHtml(mContext.getString(R.string.message_you_have_allowed_track_your_location)
                                + " " + userName));
                break;

            case 3:
                buttonsLayout.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(mContext.getString(R.string.invitation_sent));
                break;
        }

        // The name or phone is wrapped in bold markup and rendered through Html.fromHtml.
        infoTextView
                .setText(Html.fromHtml(userName + " " + mContext.getString(R.string.message_username_joined_to_xxx2)));

        if (unreadMessageIds.contains(notification.messageId)) {
            textView.setTypeface(null, Typeface.BOLD);
            infoTextView.setTypeface(null, Typeface.BOLD);
            leftButton.setTypeface(null, Typeface.BOLD);
            rightButton.setTypeface(null, Typeface.BOLD);
        } else {
            textView.setTypeface(null, Typeface.NORMAL);
            infoTextView.setTypeface(null, Typeface.NORMAL);
            leftButton.setTypeface(null, Typeface.NORMAL);
            rightButton.setTypeface(null, Typeface.NORMAL);
        }
    }

    private void fillCommonView(Notification notification, View view, DeviceContact deviceContact) {
        boolean iconSet = trySetNotificationIcon(view, deviceContact);

        TextView textTextView = (TextView) view.findViewById(R.id.text);
        TextView descTextView = (TextView) view.findViewById(R.id.description);

        TextView dateTextView = (TextView) view.findViewById(R.id.date);

        // Rows without a date show a fixed placeholder instead of a formatted date.
        if (notification.getDate() != null) {
            dateTextView.setText(DateHelper.formatShortDate(notification.getDate()));
        } else {
            dateTextView.setText("Date: unknown");
        }

        if ("Alarm".equals(notification.type)) {
            textTextView.setVisibility(View.VISIBLE);
            descTextView.setVisibility(View.VISIBLE);

            textTextView.setText(notification.getText());
            descTextView.setText(notification.getDescription());
            setImage(view, R.drawable.icon_alert);

        } else if ("Notification".equals(notification.type)) {
            textTextView.setVisibility(View.VISIBLE);
            descTextView.setVisibility(View.VISIBLE);

            textTextView.setText(notification.getText());
            descTextView.setText(notification.getDescription());

            // The vehicle icon is used only when no contact photo was set.
            if (!iconSet) {
                Vehicle vehicle =
                        Vehicle.get(mContext.getContentResolver(), notification.vehicleId);
                if (vehicle != null) {
                    int iconId = MapUtils.getVehicleIconResourceId(mContext, vehicle.id,
                            vehicle.vehicleKind);

                    setImage(view, iconId);
                }
            }

        } else if ("PositionRequest".equals(notification.type)) {
            textTextView.setVisibility(View.VISIBLE);
            descTextView.setVisibility(View.VISIBLE);

            textTextView.setText(Notification.getUserName(notification));
            descTextView.setText(mContext.getString(R.string.message_user_request_location));
        } else if ("TrackerLog".equals(notification.type)) {
            // Tracker log rows show only the description, translated from the key.
            textTextView.setVisibility(View.GONE);
            descTextView.setVisibility(View.VISIBLE);

            descTextView.setText(notification.getKeyTranslation(mContext));
            dateTextView.setText(DateHelper.formatShortDate(notification.getDate()));

            // If loading or applying the default drawable throws, the plain fallback icon for the
            // same key is used instead.
            try {
                setImage(view, getDrawableByKey(notification.key));
            } catch (Exception e) {
                e.printStackTrace();
                // Only the three tracking-mode fallback icons are tinted, with app_color.
                if(notification.key.equals("TrackingMode_ByRequest") ||
                        notification.key.equals("TrackingMode_Invisible") ||
                        notification.key.equals("TrackingMode_Tracking")) {
                    setImage(view, getDrawableByKeyWorkaround(notification.key), R.color.app_color);
                }else {
                    setImage(view, getDrawableByKeyWorkaround(notification.key));
                }
            }

        } else if ("FriendWasRegistered".equals(notification.type)) {
            textTextView.setVisibility(View.VISIBLE);
            descTextView.setVisibility(View.VISIBLE);

            textTextView.setText(notification.getText());
            descTextView.setText(notification.getDescription());
        }

        if (unreadMessageIds.contains(notification.messageId)) {
            textTextView.setTypeface(null, Typeface.BOLD);
            descTextView.setTypeface(null, Typeface.BOLD);
            dateTextView.setTypeface(null, Typeface.BOLD);
        } else {
            textTextView.setTypeface(null, Typeface.NORMAL);
            descTextView.setTypeface(null, Typeface.NORMAL);
            dateTextView.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public int getViewTypeCount() {
        // This must equal the number of distinct values getItemViewType can return, or recycled
        // views may get the wrong layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {

        // For a CursorAdapter, getItem moves the shared cursor to position and returns it.
        // bindView passes cursor.getPosition(), so the cursor stays on the row being bound.
        Cursor cursor = (Cursor) getItem(position);

        // getColumnIndex returns -1 when the cursor has no "type" column.
        String type = cursor.getString(cursor.getColumnIndex("type"));

        // Any type other than these two gets the common layout. The value returned must stay in
        // 0..2 to match getViewTypeCount.
        if ("ProposeFriendship".equals(type)) {
            return FRIENDSHIP_VIEW_TYPE;

        } else if ("FriendWasRegistered".equals(type)) {
            return FRIEND_REGISTERED_VIEW_TYPE;

        } else {
            return COMMON_VIEW_TYPE;
        }
    }

    private void setImage(View view, int drawableId) {
        // -1 means no tint. Real colour resource ids are never -1.
        setImage(view, drawableId, -1);
    }

    private void setImage(View view, int drawableId, int iconColor) {
        RoundedImageView contactQuickCheckBox = (RoundedImageView) view
                .findViewById(R.id.contact_quickCB);

        if (contactQuickCheckBox == null) {
            return;
        }

        Drawable drawable = ContextCompat.getDrawable(mContext, drawableId);
        if (drawable == null) {
            // If the id does not resolve to a drawable, the plain circle background is shown
            // instead.
            drawable = mContext.getResources().getDrawable(R.drawable.bg_circle_shadow);
        }

        if (iconColor != -1) {
            setIconColorForDrawable(mContext, drawable, iconColor);
        }

        contactQuickCheckBox.setImageDrawable(drawable);
    }

    private int getDrawableByKey(String key) {
        // Selector-style "_bg" drawables are used for tracking modes here.
        // getDrawableByKeyWorkaround maps the same keys to plain icons. Unknown keys get the
        // circle background.
        switch (key) {
            case "TrackingMode_ByRequest":
                return R.drawable.btn_mode_by_request_bg;
            case "TrackingMode_Invisible":
                return R.drawable.btn_mode_invisible_bg;
            case "TrackingMode_Tracking":
                return R.drawable.btn_mode_tracking_bg;
            case "KEY_DEVICE_IS_OFFLINE":
                return R.drawable.icon_internet_conntection_off;
            case "KEY_DEVICE_IS_ONLINE":
            case "KEY_GEO_IS_ON":
                return R.drawable.icon_ok;
            case "KEY_GEO_IS_OFF":
                return R.drawable.icon_location_off;
            default:
                return R.drawable.bg_circle_shadow;
        }
    }

    // Fallback icons used when the default drawable cannot be loaded;
    // tracking mode icons are tinted at runtime by the caller
    private int getDrawableByKeyWorkaround(String key) {
        switch (key) {
            case "TrackingMode_ByRequest":
                return R.drawable.btn_mode_by_request;
            case "TrackingMode_Invisible":
                return R.drawable.btn_mode_invisible;
            case "TrackingMode_Tracking":
                return R.drawable.btn_tracking;
            case "KEY_DEVICE_IS_OFFLINE":
                return R.drawable.icon_internet_conntection_off;
            case "KEY_DEVICE_IS_ONLINE":
            case "KEY_GEO_IS_ON":
                return R.drawable.icon_ok;
            case "KEY_GEO_IS_OFF":
                return R.drawable.icon_location_off;
            default:
                return R.drawable.bg_circle_shadow;
        }
    }

    private void setIconColorForDrawable(Context context, Drawable drawable, int colorId) {
        // colorId is a colour resource id, not a colour value.
        int color = context.getResources().getColor(colorId);
        // mutate() makes sure the colour filter applies only to this drawable, not to every
        // drawable sharing its constant state.
        drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
