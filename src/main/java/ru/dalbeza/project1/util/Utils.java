/*
 * Static helpers used across the app: dates, cursor reads, dialogs, bitmap and stream conversion,
 * null-safe comparisons, phone numbers, a frequency-to-channel lookup, ringer mode, chunked
 * logging, and distance and fuel formatting. The only shared state is the channel table. It is
 * filled once in the static initializer, and within this class only getChannelByFrequency reads
 * it. The distance formatters load unit strings through App.getInstance(), so the application
 * instance must exist before they are called.
 */
package ru.dalbeza.project1.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Scanner;
import java.util.TreeMap;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2;

public class Utils {
	/**
	 * Keys are frequencies and values are channel numbers; the map is queried by exact key only,
	 * with no range matching.
	 */
	private static TreeMap<Integer, Integer> CHANNEL_BY_FREQUENCY = new TreeMap<Integer, Integer>();
	static {
		CHANNEL_BY_FREQUENCY.put(2412, 1);
		CHANNEL_BY_FREQUENCY.put(2417, 2);
		CHANNEL_BY_FREQUENCY.put(2422, 3);
		CHANNEL_BY_FREQUENCY.put(2427, 4);
		CHANNEL_BY_FREQUENCY.put(2432, 5);
		CHANNEL_BY_FREQUENCY.put(2437, 6);
		CHANNEL_BY_FREQUENCY.put(2442, 7);
		CHANNEL_BY_FREQUENCY.put(2447, 8);
		CHANNEL_BY_FREQUENCY.put(2452, 9);
		CHANNEL_BY_FREQUENCY.put(2457, 10);
		CHANNEL_BY_FREQUENCY.put(2462, 11);
		CHANNEL_BY_FREQUENCY.put(2467, 12);
		CHANNEL_BY_FREQUENCY.put(2472, 13);
		CHANNEL_BY_FREQUENCY.put(2484, 14);
		// Several neighbouring keys map to the same channel here, e.g. 3657 and 3658 both give
		// 131, and a repeated put for a key simply keeps the last value.
		CHANNEL_BY_FREQUENCY.put(3657, 131);
		CHANNEL_BY_FREQUENCY.put(3658, 131);
		CHANNEL_BY_FREQUENCY.put(3662, 132);
		CHANNEL_BY_FREQUENCY.put(3663, 132);
		CHANNEL_BY_FREQUENCY.put(3660, 132);
		CHANNEL_BY_FREQUENCY.put(3667, 133);
		CHANNEL_BY_FREQUENCY.put(3668, 133);
		CHANNEL_BY_FREQUENCY.put(3665, 133);
		CHANNEL_BY_FREQUENCY.put(3672, 134);
		CHANNEL_BY_FREQUENCY.put(3673, 134);
		CHANNEL_BY_FREQUENCY.put(3670, 134);
		CHANNEL_BY_FREQUENCY.put(3677, 135);
		CHANNEL_BY_FREQUENCY.put(3678, 135);
		CHANNEL_BY_FREQUENCY.put(3682, 136);
		CHANNEL_BY_FREQUENCY.put(3683, 136);
		CHANNEL_BY_FREQUENCY.put(3680, 136);
		CHANNEL_BY_FREQUENCY.put(3687, 137);
		CHANNEL_BY_FREQUENCY.put(3688, 137);
		CHANNEL_BY_FREQUENCY.put(3685, 137);
		CHANNEL_BY_FREQUENCY.put(3689, 138);
		CHANNEL_BY_FREQUENCY.put(3690, 138);
		CHANNEL_BY_FREQUENCY.put(3690, 138);
		CHANNEL_BY_FREQUENCY.put(4915, 183);
		CHANNEL_BY_FREQUENCY.put(4920, 184);
		CHANNEL_BY_FREQUENCY.put(4925, 185);
		CHANNEL_BY_FREQUENCY.put(4935, 187);
		CHANNEL_BY_FREQUENCY.put(4940, 188);
		CHANNEL_BY_FREQUENCY.put(4945, 189);
		CHANNEL_BY_FREQUENCY.put(4960, 192);
		CHANNEL_BY_FREQUENCY.put(4980, 196);
		// Channel numbers already used above reappear for other keys (2442 and 5035 both give 7),
		// so a channel number alone cannot identify one frequency.
		CHANNEL_BY_FREQUENCY.put(5035, 7);
		CHANNEL_BY_FREQUENCY.put(5040, 8);
		CHANNEL_BY_FREQUENCY.put(5045, 9);
		CHANNEL_BY_FREQUENCY.put(5055, 11);
		CHANNEL_BY_FREQUENCY.put(5060, 12);
		CHANNEL_BY_FREQUENCY.put(5080, 16);
		CHANNEL_BY_FREQUENCY.put(5170, 34);
		CHANNEL_BY_FREQUENCY.put(5180, 36);
		CHANNEL_BY_FREQUENCY.put(5190, 38);
		CHANNEL_BY_FREQUENCY.put(5200, 40);
		CHANNEL_BY_FREQUENCY.put(5210, 42);
		CHANNEL_BY_FREQUENCY.put(5220, 44);
		CHANNEL_BY_FREQUENCY.put(5230, 46);
		CHANNEL_BY_FREQUENCY.put(5240, 48);
		CHANNEL_BY_FREQUENCY.put(5260, 52);
		CHANNEL_BY_FREQUENCY.put(5280, 56);
		CHANNEL_BY_FREQUENCY.put(5300, 60);
		CHANNEL_BY_FREQUENCY.put(5320, 64);
		CHANNEL_BY_FREQUENCY.put(5500, 100);
		CHANNEL_BY_FREQUENCY.put(5520, 104);
		CHANNEL_BY_FREQUENCY.put(5540, 108);
		CHANNEL_BY_FREQUENCY.put(5560, 112);
		CHANNEL_BY_FREQUENCY.put(5580, 116);
		CHANNEL_BY_FREQUENCY.put(5600, 120);
		CHANNEL_BY_FREQUENCY.put(5620, 124);
		CHANNEL_BY_FREQUENCY.put(5640, 128);
		CHANNEL_BY_FREQUENCY.put(5660, 132);
		CHANNEL_BY_FREQUENCY.put(5680, 136);
		CHANNEL_BY_FREQUENCY.put(5700, 140);
		CHANNEL_BY_FREQUENCY.put(5745, 149);
		CHANNEL_BY_FREQUENCY.put(5765, 153);
		CHANNEL_BY_FREQUENCY.put(5785, 157);
		CHANNEL_BY_FREQUENCY.put(5805, 161);
		CHANNEL_BY_FREQUENCY.put(5825, 165);
	}

	/**
	 * Calendar.getInstance uses the device's default time zone, so the result is that zone's
	 * midnight: 14:35:12.250 on a day becomes 00:00:00.000 of the same day.
	 */
	public static Date getMidnightForDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime();
	}

	/**
	 * A stored 0 is treated as "no date" and returns null, so callers must null-check; any other
	 * value is read as epoch milliseconds.
	 */
	public static Date getDate(Cursor cursor, int columnIndex) {
		long dateValue = cursor.getLong(columnIndex);
		if (dateValue == 0) {
			return null;
		}

		return new Date(dateValue);
	}

	// кадр 3 стека — метод, вызвавший метод, который обратился к getMethodName
	public static String getMethodName() {
		// Both stack-trace calls are made from this same line, so index 3 refers to the same frame
		// in each.
		return Thread.currentThread().getStackTrace()[3].getClassName() + "."
				+ Thread.currentThread().getStackTrace()[3].getMethodName();
	}

	/**
	 * The builder is returned instead of a dialog so callers can add a title or more buttons
	 * before create or show. The OK listener is empty because clicking a positive button already
	 * dismisses the dialog.
	 */
	public static AlertDialog.Builder createSimpleAlertBuilder(Context context, CharSequence message) {
		return new AlertDialog.Builder(context, R.style.AlertDialogTheme)
				.setMessage(message)
				.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
	}

	public static String encodeBitmapToBase64(Bitmap icon) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 does not change the output; Base64.DEFAULT
		// also inserts line breaks into the encoded text.
		icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] b = baos.toByteArray();
		String temp = Base64.encodeToString(b, Base64.DEFAULT);
		return temp;
	}

	public static String convertStreamToString(InputStream is) {
		// The "\\A" delimiter matches only at the start of input, so the whole stream becomes one
		// token; an empty stream has no token and yields "".
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/**
	 * Two nulls count as equal, exactly one null does not, and otherwise a.equals(b) decides.
	 */
	public static boolean isEqual(Object a, Object b) {
		if (a == null && b == null) {
			return true;
		}

		if (a == null || b == null) {
			return false;
		}

		return a.equals(b);
	}

	public static String encodeString(String str) {
		try {
			// On success, spaces become "+" and reserved characters become percent escapes, e.g.
			// "a b&c" becomes "a+b%26c"; on UnsupportedEncodingException the input is returned
			// unencoded.
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}

	public static boolean isEqualCollections(Collection colA, Collection colB) {
		if (colA == null && colB == null) {
			return true;
		} else if (colA == null || colB == null) {
			return false;
		} else {
			// Membership is checked both ways, so order and repeat counts are ignored: [a, a, b]
			// equals [b, a], but [a, b] does not equal [a].
			return colA.containsAll(colB) && colB.containsAll(colA);
		}
	}

	public static String getCleanedPhoneNumber(String str) {
		// Keeps digits only, e.g. "+7 (912) 345-67-89" becomes "79123456789"; str must be
		// non-null.
		return str.replaceAll("[^0-9]", "");
	}

	public static boolean isEqualsPhoneNumbers(String a, String b) {
		String a1 = Utils.getCleanedPhoneNumber(a);
		String b1 = Utils.getCleanedPhoneNumber(b);
		// Only the last 10 digits are kept, so any prefix before them is ignored: "+7 912
		// 345-67-89" and "8 912 345 67 89" both reduce to "9123456789" and match. Numbers of 10 or
		// fewer digits are compared whole.
		if (a1.length() > 10) a1 = a1.substring(a1.length() - 10);
		if (b1.length() > 10) b1 = b1.substring(b1.length() - 10);
		return b1.equals(a1);
	}

	public static Integer getChannelByFrequency(int frequency) {
		// Returns null for any frequency not in the table, so unboxing the result without a check
		// throws.
		return CHANNEL_BY_FREQUENCY.get(frequency);
	}

	public static boolean isSilentOrVibrateMode(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// True for both silent and vibrate ringer modes, false otherwise.
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
				audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) return true;
		return false;
	}

	public static void showLogMessage(String message) {
		// The loop runs length/1000 + 1 times and clamps each end index to the length. So 2500
		// characters are logged as [0,1000), [1000,2000) and [2000,2500). A length that is an
		// exact multiple of 1000 ends with one empty piece.
		for (int i = 0; i <= message.length() / 1000; i++) {
			Log.d("sample", message.substring(1000 * i, 1000 * (i + 1) > message.length() ? message.length() : 1000 * (i + 1)));
		}
	}

	public static boolean isEmailValid(CharSequence target) {
		// The whole sequence must match Android's built-in e-mail pattern, not just a part of it.
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Форматирует расстояние в сантиметрах в метры или километры с добавлением единицы измерения.
	 */
	public static String getStringDistanceFromCm(Long distanceInCm) {
		// Integer division truncates centimetres, e.g. 45678 cm gives 456 m and "456 m". At 100000
		// cm and above the kilometre branch is used: 250000 cm gives 2500 m, then 2.5, then "2,5
		// km". The point is forced to a comma after locale formatting.
		long distanceInM = distanceInCm / 100;
		double distanceInKm = distanceInM / 1000.0;

		long shortDistanceInM = distanceInM % 1000;

		if (distanceInCm < 1000 * 100) {
			return shortDistanceInM + " " + App.getInstance().getResources().getString(R.string.m);
		} else {
			return new DecimalFormat("0.#").format(distanceInKm).replace('.', ',') + " "
					+ App.getInstance().getResources().getString(R.string.km);
		}
	}

	/**
	 * Same rules as getStringDistanceFromCm, but the number and unit are joined with no space,
	 * e.g. 250000 cm gives "2,5" followed directly by the km string.
	 */
	public static String getShortStringDistanceFromCm(Long distanceInCm) {
		long distanceInM = distanceInCm / 100;
		double distanceInKm = distanceInM / 1000.0;

		long shortDistanceInM = distanceInM % 1000;

		if (distanceInCm < 1000 * 100) {
			return shortDistanceInM + App.getInstance().getResources().getString(R.string.m);
		} else {
			return new DecimalFormat("0.#").format(distanceInKm).replace('.', ',')
					+ App.getInstance().getResources().getString(R.string.km);
		}
	}

	public static String getFuelString(float fuelValue, String units) {
		// "0.#" keeps at most one decimal and drops a trailing zero: 12.0f gives "12", 12.34f
		// gives "12.3". The separator follows the default locale here, unlike the distance
		// methods.
		return new DecimalFormat("0.#").format(fuelValue) + " " + units;
	}

	public static String getFuelMoveNormaString(float value, HistoryMovingVehicleV2.SensorsLogMovingVehicleV2 sensor) {
		// Same one-decimal format as getFuelString, with the unit taken from the sensor.
		return new DecimalFormat("0.#").format(value) + " " + sensor.getUnit();
	}

	public static boolean datesHasEqulaDayPart(Calendar selectedDate, Calendar currentDate) {
		// Year, month and day are each read in that calendar's own time zone, and the time of day
		// is ignored.
		return selectedDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) &&
				selectedDate.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH) &&
				selectedDate.get(Calendar.DAY_OF_MONTH) == currentDate.get(Calendar.DAY_OF_MONTH);
	}

	public static String replaceEmptyAttributeWithZeroValue(String value) {
		// Both null and "" become "0"; whitespace-only strings are returned unchanged.
		if (TextUtils.isEmpty(value)) {
			return "0";
		} else {
			return value;
		}
	}
}
