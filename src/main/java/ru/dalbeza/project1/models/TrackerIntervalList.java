/*
 * Holds a set of TrackerInterval items and answers schedule questions for them: whether a moment
 * is tracked, when the current period started, when it ends and when the next one starts.
 * getIntervals copies every item's minute-of-week intervals, sorts them and merges overlaps into a
 * cached list that the minute methods search. The Date methods turn a date into a minute offset
 * from its week start and back. The cache is built once, so the items must be complete before the
 * first query.
 */
package ru.dalbeza.project1.models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.dalbeza.project1.util.CalendarHelper;

public class TrackerIntervalList {
	private ArrayList<TrackerInterval> items;
	private transient ArrayList<TrackerInterval.Interval> mIntervals;

	public ArrayList<TrackerInterval> getItems() {
		if (items == null) {
			items = new ArrayList<TrackerInterval>();
		}
		return items;
	}

	private List<TrackerInterval.Interval> getIntervals() {
		if (mIntervals != null) {
			return mIntervals;
		}
		mIntervals = new ArrayList<>();
		for (TrackerInterval item : getItems()) {
			// copies: the merge below must not widen the item's own intervals, which its isIn reads
			for (TrackerInterval.Interval interval : item.getIntervals()) {
				mIntervals.add(item.new Interval(interval.start, interval.finish));
			}
		}
		Collections.sort(mIntervals);

		for (int i = 1; i < mIntervals.size(); i++) {
			TrackerInterval.Interval prevInterval = mIntervals.get(i);
			TrackerInterval.Interval intervalInterval = mIntervals.get(i-1);
			// Example: [0,120), [60,200) and [200,300) collapse into [0,300). The second merges
			// because 60 lies inside [0,120); the third merges because it starts exactly where the
			// merged interval ends.
			if (intervalInterval.isIn(prevInterval.start) || intervalInterval.finish == prevInterval.start) {
				intervalInterval.finish = max(prevInterval.finish, intervalInterval.finish);
				mIntervals.remove(i);
				// re-check the same position against the merged interval
				i--;
			}
		}
		// An empty result makes isIn false and makes the start and finish methods return null.
		if (mIntervals.size() == 1) {
			if (mIntervals.get(0).finish - mIntervals.get(0).start >= TrackerInterval.MINUTES_IN_WEEK) {
				// a single interval covering the whole week is dropped
				mIntervals.remove(0);
			}
		}
		return mIntervals;
	}


	/**
	 * Linear scan returning the first item with this id, or null when none matches or the list is
	 * empty.
	 */
	public TrackerInterval getTrackerIntervalById(int Id) {
		if (items == null || items.size() == 0)
			return null;
		for (int i = 0; i < items.size(); i++) {
			if (Id == items.get(i).getId())
				return items.get(i);
		}
		return null;
	}


	/**
	 * The merged list only decides emptiness. The answer comes from each item's own intervals, and
	 * only enabled items count, although the merged list includes disabled ones.
	 */
	public boolean isIn(int minute) {
		if (getIntervals().size() == 0) {
			return false;
		}
		for (TrackerInterval item : getItems()) {
			if (item.isIn(minute) && item.isEnabled()) {
				return true;
			}
		}
		return false;
	}

	public Integer getPrevStartMinute(int minute) {
		List<TrackerInterval.Interval> testIntervals = getIntervals();
		if (testIntervals.size() == 0) {
			return null;
		}
		// Merged intervals don't overlap, so at most one contains the minute; a minute in a gap
		// gives null.
		for (int i = testIntervals.size() - 1; i >= 0; i--) {
			TrackerInterval.Interval interval = getIntervals().get(i);
			if (interval.start <= minute && interval.finish > minute) {
				return interval.start;
			}
		}
		return null;
	}

	public Integer getNextStartMinute(int minute) {
		if (getIntervals().size() == 0) {
			return null;
		}
		// Finds the last interval starting at or before the minute and returns the next interval's
		// start. After the last interval it wraps to the first start plus a week: with starts 540
		// and 2000, minute 1000 gives 2000 and minute 3000 gives 540 + 10080 = 10620.
		for (int i = getIntervals().size() - 1; i >= 0; i--) {
			if (getIntervals().get(i).start <= minute) {
				if (i == getIntervals().size()-1) {
					for (int j = 0; j < getIntervals().size(); j++) {
						// Negative starts, the shifted Sunday overnight copies, are skipped when
						// wrapping.
						if (getIntervals().get(j).start >= 0) {
							return getIntervals().get(j).start + TrackerInterval.MINUTES_IN_WEEK;
						}
					}
					throw new IllegalStateException("Never happen");
				} else {
					return getIntervals().get(i + 1).start;
				}
			}
		}
		if (getIntervals().get(0).start > minute) {
			return getIntervals().get(0).start;
		} else {
			return getNextStartMinute(minute - TrackerInterval.MINUTES_IN_WEEK) + TrackerInterval.MINUTES_IN_WEEK;
		}
	}

	/**
	 * Throws IllegalStateException when the minute lies in no merged interval, so callers should
	 * check isIn first.
	 */
	public Integer getNextFinishMinute(int minute) {
		if (getIntervals().size() == 0) {
			return null;
		}
		for (TrackerInterval.Interval interval : getIntervals()) {
			if (interval.isIn(minute)) {
				return interval.finish;
			}
		}
		throw new IllegalStateException("This time is not in tracking interval");
	}

	public Date getNextStartDate(Date date) {
		Calendar calendar = CalendarHelper.prepare(Calendar.getInstance());
		calendar.setTime(date);
		Calendar start = getStartWeekTime(calendar);
		int minute = (int) getDifferenceInMinutes(calendar, start);
		Integer nextStartMinute = getNextStartMinute(minute);
		if (nextStartMinute == null) {
			return null;
		}
		if (nextStartMinute <= minute) {
			throw new IllegalStateException("Next start time less then current time");
		}
		// The found minute is added to the same week start, so a wrapped value beyond 10080 lands
		// in the next week.
		start.add(Calendar.MINUTE, nextStartMinute);
		return start.getTime();
	}

	public Date getPrevStartDate(Date date) {
		Calendar calendar = CalendarHelper.prepare(Calendar.getInstance());
		calendar.setTime(date);
		Calendar start = getStartWeekTime(calendar);
		int minute = (int) getDifferenceInMinutes(calendar, start);
		Integer prevStartMinute = getPrevStartMinute(minute);
		if (prevStartMinute == null) {
			return null;
		}
		if (prevStartMinute > minute) {
			throw new IllegalStateException("Prev start time less then current time");
		}
		start.add(Calendar.MINUTE, prevStartMinute);
		return start.getTime();
	}

	public Date getNextFinishDate(Date date) {
		Calendar calendar = CalendarHelper.prepare(Calendar.getInstance());
		calendar.setTime(date);
		Calendar start = getStartWeekTime(calendar);
		int minute = (int) getDifferenceInMinutes(calendar, start);
		Integer nextFinishMinute = getNextFinishMinute(minute);
		if (nextFinishMinute == null) {
			return null;
		}
		if (nextFinishMinute <= minute) {
			throw new IllegalStateException("Next finish time less then current time");
		}
		start.add(Calendar.MINUTE, nextFinishMinute);
		return start.getTime();
	}

	public boolean isIn(Date date) {
		Calendar calendar = CalendarHelper.prepare(Calendar.getInstance());
		calendar.setTime(date);
		Calendar start = getStartWeekTime(calendar);
		int minute = (int) getDifferenceInMinutes(calendar, start);
		return isIn(minute);
	}

	/**
	 * Truncates toward zero, so 90 seconds gives 1.
	 */
	static public long getDifferenceInMinutes(Calendar to, Calendar from) {
		long time = to.getTimeInMillis() - from.getTimeInMillis();
		return time / (60 * 1000);
	}

	/**
	 * Clears the time of day and sets the day to getFirstDayOfWeek. Interval minutes count from
	 * Monday 00:00, so the offsets agree only when that first day is Monday.
	 */
	static public Calendar getStartWeekTime(Calendar calendar) {
		Calendar ret = CalendarHelper.prepare(calendar);
		ret.set(Calendar.MILLISECOND, 0);
		ret.set(Calendar.SECOND, 0);
		ret.set(Calendar.MINUTE, 0);
		ret.set(Calendar.HOUR_OF_DAY, 0);
		ret.set(Calendar.DAY_OF_WEEK, ret.getFirstDayOfWeek());
		return ret;
	}

	@Override
	public String toString() {
		return "TrackerIntervalList{" +
				"items=" + items +
				", mIntervals=" + mIntervals +
				'}';
	}

	private int max(int a, int b) {
		return a > b ? a : b;
	}
}
