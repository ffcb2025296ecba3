/*
 * Shows three notification switches, each inside a reusable row layout, and keeps each one in sync
 * with a boolean in AppSettings. Tapping a row flips its switch, and the switch's change listener
 * writes the new value, so taps on the row and on the switch itself both save. The popup switch
 * also enables or disables the sound and vibration rows through updatePopupViews. That method
 * needs the row fields assigned first, so prepareViews must run before it.
 */
package ru.dalbeza.project1.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.BaseActivity;

public class SettingsNotificationsActivity extends BaseActivity implements View.OnClickListener {
	private Switch soundPopupNotificationSwitch;
	private View soundPopupNotifications;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_settings_notifications);
		actionBarWithBackButton(true);
		prepareViews();
	}

	@Override
	public void onClick(View view) {
		// Only flips the switch; saving happens in the change listener set up in prepareViews. A
		// row that updatePopupViews has disabled receives no clicks, so the sound and vibration
		// rows cannot be toggled while popups are off.
		switch (view.getId()) {
			case R.id.sound_notifications:
				soundPopupNotificationSwitch.setChecked(!soundPopupNotificationSwitch.isChecked());
				break;
			case R.id.vibration_notifications:
				vibrationPopupNotificationSwitch.setChecked(!vibrationPopupNotificationSwitch.isChecked());
				break;
			case R.id.notifications:
				popupNotificationSwitch.setChecked(!popupNotificationSwitch.isChecked());
				break;
		}
	}

	private Switch vibrationPopupNotificationSwitch;
	private View vibrationPopupNotifications;

	private Switch popupNotificationSwitch;

	private Switch soundAlertNotificationSwitch;
	private Switch vibrationAlertNotificationSwitch;

	private void prepareViews() {
		// Each row reuses one layout: first_text_view holds the label, second_text_view is hidden
		// here, and switch_btn is the switch.
		soundPopupNotifications = findViewById(R.id.sound_notifications);
		((TextView) soundPopupNotifications.findViewById(R.id.first_text_view)).
				setText(getString(R.string.sound));
		((TextView) soundPopupNotifications.findViewById(R.id.second_text_view)).
				setVisibility(View.GONE);
		soundPopupNotificationSwitch = (Switch) soundPopupNotifications.findViewById(R.id.switch_btn);
		soundPopupNotifications.setOnClickListener(this);
		// The stored value is applied before the listener is attached, so this initial setChecked
		// does not write back to AppSettings; a missing key reads as true.
		soundPopupNotificationSwitch.setChecked(AppSettings.getBooleanKey("sound_popup_notification", true));
		soundPopupNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				AppSettings.setBooleanKey("sound_popup_notification", b);
			}
		});

		vibrationPopupNotifications = findViewById(R.id.vibration_notifications);
		((TextView) vibrationPopupNotifications.findViewById(R.id.first_text_view)).
				setText(getString(R.string.vibration));
		((TextView) vibrationPopupNotifications.findViewById(R.id.second_text_view)).
				setVisibility(View.GONE);
		vibrationPopupNotificationSwitch = (Switch) vibrationPopupNotifications.findViewById(R.id.switch_btn);
		vibrationPopupNotifications.setOnClickListener(this);
		vibrationPopupNotificationSwitch.setChecked(AppSettings.getBooleanKey("vibration_popup_notification", true));
		vibrationPopupNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				AppSettings.setBooleanKey("vibration_popup_notification", b);
			}
		});

		View notifications = findViewById(R.id.notifications);
		TextView showTextView = (TextView) notifications.findViewById(R.id.first_text_view);
		TextView textView2 = ((TextView) notifications.findViewById(R.id.second_text_view));
		textView2.setVisibility(View.GONE);
		popupNotificationSwitch = (Switch) notifications.findViewById(R.id.switch_btn);

		showTextView.setText(getString(R.string.show));
		notifications.setOnClickListener(this);
		popupNotificationSwitch.setChecked(AppSettings.getBooleanKey("popup_notification", true));
		popupNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				AppSettings.setBooleanKey("popup_notification", b);
				// Applies the enabled state right after saving, so turning popups off greys out
				// the sound and vibration rows at once.
				updatePopupViews(b);
			}
		});
		// Applies the saved popup state on first display, because attaching the listener above
		// does not fire it.
		updatePopupViews(AppSettings.getBooleanKey("popup_notification", true));
	}


	/**
	 * Sets both rows and their switches to the given enabled state; the stored sound and vibration
	 * values are left unchanged.
	 */
	private void updatePopupViews(boolean popupNotification) {
		if (popupNotification) {
			soundPopupNotifications.setEnabled(true);
			soundPopupNotificationSwitch.setEnabled(true);
			vibrationPopupNotifications.setEnabled(true);
			vibrationPopupNotificationSwitch.setEnabled(true);
		} else {
			soundPopupNotifications.setEnabled(false);
			soundPopupNotificationSwitch.setEnabled(false);
			vibrationPopupNotifications.setEnabled(false);
			vibrationPopupNotificationSwitch.setEnabled(false);
		}
	}
}
