/*
 * Models a weekly time window, a start and a finish clock time repeated on a set of weekdays, and
 * maps it to minute-of-week intervals counted from Monday 00:00. The typed fields (startHour to
 * finishMinute, weekDays) are used in memory, while the exposed strings from, to and days carry
 * the JSON form. getAsJsonString derives the strings from the typed fields, and init derives the
 * typed fields back after the strings are loaded. getIntervals turns the window into one Interval
 * per day, which isIn and the list class test minutes against.
 */
package ru.dalbeza.project1.models;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import ru.dalbeza.project1.util.CalendarHelper;

public class TrackerInterval implements Serializable {
	/**
	 * Maps day names to indexes 0 (Monday) through 6 (Sunday) for init; stringDays is the inverse,
	 * used by getAsJsonString.
	 */
	private static final Map<String, Integer> intDays = new HashMap<>();
	private static final Map<Integer, String> stringDays;
	public static final int MINUTES_IN_WEEK = 7 * 24 * 60;
	public static final int MUNUTES_IN_DAY = 24 * 60;

	static {
		intDays.put("Monday", 0);
		intDays.put("Tuesday", 1);
		intDays.put("Wednesday", 2);
		intDays.put("Thursday", 3);
		intDays.put("Friday", 4);
		intDays.put("Saturday", 5);
		intDays.put("Sunday", 6);

		stringDays = new HashMap<>();
		stringDays.put(0, "Monday");
		stringDays.put(1, "Tuesday");
		stringDays.put(2, "Wednesday");
		stringDays.put(3, "Thursday");
		stringDays.put(4, "Friday");
		stringDays.put(5, "Saturday");
		stringDays.put(6, "Sunday");
	}

	public Integer startHour, startMinute, finishHour, finishMinute;
	public TreeSet<Integer> weekDays;

	@Expose
	private int id = -1;
	private boolean editable;
	private Owner owner;
	@Expose
	private boolean enabled = true;
	@Expose
	private String[] days;
	@Expose
	private String from;
	@Expose
	private String to;


	/**
	 * Minutes are not zero-padded, so 9:05 becomes "9:5", which init still parses. Days come out
	 * in TreeSet order, so {4, 0} gives ["Monday", "Friday"].
	 */
	public String getAsJsonString() {
		from = startHour+":"+startMinute;
		to = finishHour+":"+finishMinute;

		if (weekDays!=null && weekDays.size()>0) {
			days = new String[weekDays.size()];
			int counter = 0;
			for (Integer sDays : weekDays) {
				days[counter] = stringDays.get(sDays);
				counter++;
			}
		}
		else days = new String[]{};


		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
	}

	/**
	 * Requires from and to as "H:M"; a missing colon throws ArrayIndexOutOfBoundsException and
	 * non-digits throw NumberFormatException. Names are added to any days already in weekDays, and
	 * an unknown name maps to null, which the TreeSet rejects with a NullPointerException.
	 */
	public void init() {
		weekDays = getWeekDays();
		String[] tFromSplit = from.split(":");
		String[] tToSplit = to.split(":");

		startHour = Integer.parseInt(tFromSplit[0]);
		startMinute = Integer.parseInt(tFromSplit[1]);

		finishHour = Integer.parseInt(tToSplit[0]);
		finishMinute = Integer.parseInt(tToSplit[1]);

		if (days != null && days.length > 0) {
			for (int i = 0; i < days.length; i++) {
				weekDays.add(intDays.get(days[i]));
			}
		}
	}

	/**
	 * Built on the first getIntervals call and then reused, so the hours and days must be set
	 * before that call.
	 */
	private transient TreeSet<Interval> mIntervals;

	public TrackerInterval() {
	}

	public TrackerInterval(Integer startHour, Integer startMinute, Integer finishHour, Integer finishMinute, TreeSet<Integer> weekDays) {
		if (startHour == null || startMinute == null || finishHour == null || finishMinute == null || weekDays == null) {
			throw new IllegalArgumentException("Value is null");
		}
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.finishHour = finishHour;
		this.finishMinute = finishMinute;
		this.weekDays = weekDays;
	}

	public TreeSet<Integer> getWeekDays() {
		if (weekDays == null) {
			weekDays = new TreeSet<Integer>();
		}
		return weekDays;
	}

	/**
	 * Returns seconds. A finish at or before the start counts as the next day: 22:00 to 02:00
	 * gives 120 - 1320 = -1200, plus 1440 is 240 minutes, so 14400. Equal times give a full day.
	 */
	public int getDuration() {
		int ret = finishHour * 60 + finishMinute - (startHour * 60 + startMinute);
		if (ret <= 0) {
			ret += MUNUTES_IN_DAY;
		}
		return ret * 60;
	}

	public String getStartTime() {
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Clock minutes become epoch milliseconds and are formatted in UTC, so the short time
		// shows the wall time with no zone shift.
		return df.format(new Date((startHour * 60 + startMinute) * 60 * 1000));
	}

	public String getFinishTime() {
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date((finishHour * 60 + finishMinute) * 60 * 1000));
	}

	public String getLocalizedWeekDays() {
		StringBuilder builder = new StringBuilder();
		for (int day : getWeekDays()) {
			Calendar calendar = CalendarHelper.prepare(Calendar.getInstance());
			// Adding 2 turns index 0 (Monday) into Calendar.MONDAY, because Calendar numbers days
			// from SUNDAY = 1.
			calendar.set(Calendar.DAY_OF_WEEK, day + 2);
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
		}
		return builder.toString();
	}

	public Set<Interval> getIntervals() {
		if (mIntervals != null) {
			return mIntervals;
		}
		mIntervals = new TreeSet<Interval>();
		for (int day : getWeekDays()) {
			// Example: Sunday (6) at 22:00 gives (144 + 22) * 60 = 9960.
			int dayMinuteFrom = (day * 24 + startHour) * 60 + startMinute;
			int dayMinuteTo = (day * 24 + finishHour) * 60 + finishMinute;
			// An overnight window such as Sunday 22:00 to 02:00 becomes 9960 to 10200. A copy
			// shifted back a week, -120 to 120, also covers Monday's first two hours.
			if (dayMinuteTo <= dayMinuteFrom) {
				dayMinuteTo += 24 * 60;
				if (day == 6) {
					mIntervals.add(new Interval(dayMinuteFrom - MINUTES_IN_WEEK, dayMinuteTo - MINUTES_IN_WEEK));
				}
			}
			mIntervals.add(new Interval(dayMinuteFrom, dayMinuteTo));
		}
		return mIntervals;
	}

	public boolean isIn(Integer dayMinute) {
		for (Interval interval : getIntervals()) {
			if (interval.isIn(dayMinute)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "TrackerInterval{" +
				"id=" + id +
				", startHour=" + startHour +
				", startMinute=" + startMinute +
				", finishHour=" + finishHour +
				", finishMinute=" + finishMinute +
				", weekDays=" + weekDays +
				", owner=" + owner +
				", enabled=" + enabled +
				", days=" + Arrays.toString(days) +
				", from='" + from + '\'' +
				", to='" + to + '\'' +
				", mIntervals=" + mIntervals +
				'}';
	}

	/**
	 * Half-open minute range [start, finish). As an inner class it needs an owning
	 * TrackerInterval, which is why the list class writes item.new Interval.
	 */
	public class Interval implements Comparable<Interval>, Serializable {
		public int start;
		public int finish;

		Interval(int start, int finish) {
			this.start = start;
			this.finish = finish;
		}

		@Override
		public int compareTo(Interval interval) {
			// Orders by start only, so a TreeSet treats two intervals with the same start as
			// duplicates and keeps the first.
			return this.start - interval.start;
		}

		public boolean isIn(int minute) {
			return start <= minute && minute < finish;
		}
	}

	public String[] getDays() {
		return days;
	}

	public String getFrom() {
		return from;
	}

	public int getId() {
		return id;
	}

	public Owner getOwner() {
		return owner;
	}

	public String getTo() {
		return to;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setDays(String[] days) {
		this.days = days;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setOwner(Owner owner) {
		this.owner = owner;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public static class Owner implements Serializable {
		private Contact contact;
		private int operatorId;

		/**
		 * Returns null when there is no contact or the contact has no value.
		 */
		public String getContactValue() {
			if (contact != null && contact.value != null) {
				return contact.value;
			}
			return null;
		}

		@Override
		public String toString() {
			return "Owner{" +
					"operatorId=" + operatorId +
					", contact=" + contact +
					'}';
		}

		public class Contact implements Serializable {
			private String type;
			private String value;

			@Override
			public String toString() {
				return "Contact{" +
						"type='" + type + '\'' +
						", value='" + value + '\'' +
						'}';
			}
		}

		public int getOperatorId() {
			return operatorId;
		}
	}
}
