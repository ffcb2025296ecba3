package ru.dalbeza.project1.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.HistoryOneDayLoadedArray;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.models.VehicleDayRun;
import ru.dalbeza.project1.ui.HistoryDaySelectRecycleViewAdapter;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.util.DateHelper;

/**
 * Horizontal strip of the last 365 days; each entry holds that day's run and refuel, drain and
 * payment flags, and a tap is passed to the listener set by setListener.
 */
public class DayWithRunPicker extends RecyclerView implements HistoryDaySelectRecycleViewAdapter.MyClickListener {
    private ConstraintLayout layout;
    private Context mContext;
    private List<HistoryOneDayLoadedArray> mHODLA;  //массив из дат с пробегами дня, за последние 365 дней
    public boolean videoArchiveDayWithRunMode;  //для режима просмотра пробегов для видеоархива;
    private Vehicle mVehicle;
    private VehicleListActivity mParentActivity;
    private List<VehicleDayRun> vdrList;  // массив пробегов;

    /**
     * Only this constructor calls setContext; the other two leave mHODLA and the layout manager
     * unset until setContext is called.
     */
    public DayWithRunPicker(Context context) {
        super(context);
        setContext(context);
    }

    public DayWithRunPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DayWithRunPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The context must be a VehicleListActivity or the cast throws. Each call rebuilds the date
     * array, which drops any runs already filled in.
     */
    public void setContext (Context context){
        mContext = context;
        mParentActivity = (VehicleListActivity) mContext; //присваиваем ссылку на VehicleListActivity

        // The layout is reversed, so index 0 (today) is drawn at the right edge and older days
        // extend to the left.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, true);
        layoutManager.setStackFromEnd(true);
        setLayoutManager(layoutManager);

        create1YearDateArray();
    }

    /**
     * The adapter is set before scrolling because setDayRunsRecyclerViewToSelectedDate does
     * nothing while there is no adapter.
     */
    public void prepare(Vehicle vehicle) {
        mVehicle = vehicle;
        setHistoryDateRunsAdapterToDateSelectEl();
        setDayRunsRecyclerViewToRightEdge();
    }

    /**
     * obj must be an AsyncResult of a VehicleDayRun list. Only entry fields change here; a caller
     * has to reset the adapter to show them.
     */
    public void fillDateArrayWithRuns(Object obj) {
        if (mHODLA == null)
            return;

        vdrList = getRuns(obj);                 //из полученного запроса заполняем vdrList
        if (vdrList == null)
            return;

        // A run is matched by Date.equals, so its parsed date must be exactly local midnight. A
        // run with a time of day, or older than 364 days, is skipped.
        for (int i = 0; i < vdrList.size(); i++) {                           //перебираем данные пришедшие в ответе
            Date date = new Date();
            try {
                date = DateHelper.parseNotificationDate(vdrList.get(i).date);           //парсим дату пришедшего пробега
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date finalDate = date;
            List<HistoryOneDayLoadedArray> arrayList = mHODLA
                    .stream().filter(x -> x.date.equals(finalDate))
                    .collect(Collectors.toList());              //получаем из созданного массива объекты соответствующие пришедшим датам и пихаем их в массив
            // Entries are one per day, so at most one matches. If two runs share a date, the later
            // one in sorted order wins.
            if (arrayList.size() == 1) {
                arrayList.get(0).run = vdrList.get(i).run;                          //вставляем в найденый одневной массив пробег
                arrayList.get(0).areRefuels = vdrList.get(i).isRefuels;             //вставляем в найденый одневной массив признак наличия заправок
                arrayList.get(0).areDrains = vdrList.get(i).isDrains;               //вставляем в найденый одневной массив признак наличия сливов
                arrayList.get(0).arePayments = vdrList.get(i).isPayments;           //вставляем в найденый одневной массив признак наличия платежей
            }
        }
    }

    /**
     * Returns null when the result holds no data. Otherwise it sorts the list from the result in
     * place, newest first.
     */
    private List<VehicleDayRun> getRuns(Object obj) {                                       //получаем пробеги из обьекта
        AsyncResult<List<VehicleDayRun>> runs = castObjectToDayRuns(obj);
        List<VehicleDayRun> vdrRuns = runs.getData();

        if (vdrRuns == null) {
            return null;
        }
        Collections.sort(vdrRuns, new Comparator<VehicleDayRun>() {                              //сортируем по убыванию
            public int compare(VehicleDayRun vdr1, VehicleDayRun vdr2) {
                if (vdr1 == null || vdr2 == null) {
                    return 0;
                } else {
                    // The order comes from the raw date strings, so it is chronological only if
                    // their format sorts that way character by character.
                    return vdr2.date.compareTo(vdr1.date);
                }
            }
        });
        return vdrRuns;
    }

    /**
     * The cast is unchecked. A wrong list element type fails only when an element is read.
     */
    private AsyncResult<List<VehicleDayRun>> castObjectToDayRuns(Object obj) {          //кастит полученные данные к AsyncResult
        return (AsyncResult<List<VehicleDayRun>>) obj;
    }

    /**
     * Builds 365 entries at local midnight: index 0 is today, index i is i days earlier, and index
     * 364 is the oldest. Calendar.add is used instead of subtracting 86400000 ms per day, so every
     * entry stays at midnight across daylight-saving changes.
     */
    private void create1YearDateArray() {
        mHODLA = new ArrayList<>();

        Calendar curCalendar = new GregorianCalendar();
        curCalendar.set(Calendar.HOUR_OF_DAY, 0);
        curCalendar.set(Calendar.MINUTE, 0);
        curCalendar.set(Calendar.SECOND, 0);
        curCalendar.set(Calendar.MILLISECOND, 0);       //номализовали время

        for (int i = 0; i <= 364; i++) {            //проходим 1 год с сегодняшнего дня в прошлое
            Calendar tempCalendar = Calendar.getInstance();
            tempCalendar.setTime(curCalendar.getTime());
            tempCalendar.add(Calendar.DATE, -i);        //перебираем даты "сегодня" назад

            HistoryOneDayLoadedArray hodla = new HistoryOneDayLoadedArray(tempCalendar.getTime());
            mHODLA.add(hodla);                          //пихаем даты в массив
        }
    }

    public void setHodlaDateRequested() {                   //устанавливаем признак запрошенных дат в массиве дат и вызываем обновление адаптера
        List<HistoryOneDayLoadedArray> arrayList = getHodlaListForRequestedPeriod();
        for (HistoryOneDayLoadedArray hodla : arrayList) {
            hodla.requested = true;
        }
        setHistoryDateRunsAdapterToDateSelectEl();
        setDayRunsRecyclerViewToRightEdge();                //листаем вправо
    }

    public void setHodlaDateReceived(boolean isReceived) {            //устанавливаем признак полученных дат в массиве дат и вызываем обновление адаптера
        List<HistoryOneDayLoadedArray> arrayList = getHodlaListForRequestedPeriod();
        for (HistoryOneDayLoadedArray hodla : arrayList) {
            hodla.requested = false;
            hodla.received = isReceived;
        }
        setHistoryDateRunsAdapterToDateSelectEl();
    }

    /**
     * A new adapter is built on mHODLA itself each time, so click positions are indexes into
     * mHODLA.
     */
    public void setHistoryDateRunsAdapterToDateSelectEl() {        //ставим адаптер в элемент выбора даты истории
        HistoryDaySelectRecycleViewAdapter adapter = new HistoryDaySelectRecycleViewAdapter(mHODLA, mContext);
        setAdapter(adapter);

        adapter.setOnItemClickListener(this);
    }

    /**
     * Without a requested period both bounds are "now", so only today is returned. Video archive
     * mode replaces the period with the single search day. If the start is set, the stop must be
     * set too.
     */
    private List<HistoryOneDayLoadedArray> getHodlaListForRequestedPeriod() {
        Date startDate = new Date();
        Date endDate = new Date();
        if (mParentActivity.requestedFromServerCalendarStart != null) {
            startDate = mParentActivity.requestedFromServerCalendarStart.getTime();
            endDate = mParentActivity.requestedFromServerCalendarStop.getTime();
        }
        if (videoArchiveDayWithRunMode) {            //если включен режим видеоархива
            startDate = mParentActivity.mVideoArchiveView.searchCalendar.getTime();
            endDate = startDate;
        }

        List<HistoryOneDayLoadedArray> returnList = new ArrayList<>();
        for (HistoryOneDayLoadedArray date : mHODLA) {
            if (DateHelper.compareDatesByDDMMYY(date.date, startDate)) {
                returnList.add(date);
            }
            // The start day is matched by calendar day. Later days count only if their midnight is
            // strictly before endDate. Example: start on the 3rd, end on the 5th at 12:00 gives
            // the 3rd, 4th and 5th, but an end of the 5th at 00:00 leaves out the 5th. The start
            // day's midnight is never after startDate, so no entry is added twice.
            if (date.date.after(startDate) && date.date.before(endDate)) {       //если дата добавляемая в массив находится между датами начальной и конечной
                returnList.add(date);
            }
        }
        return returnList;
    }

    public void setDayRunsRecyclerViewToRightEdge(){
        setDayRunsRecyclerViewToSelectedDate(
                edgeHistoryDateToSelect().getTime()
        );
    }

    /**
     * No null check: setListener must be called before the first tap.
     */
    @Override
    public void onItemClick(int position, View view) {               //если было нажатие на дату

        HistoryOneDayLoadedArray hodla = mHODLA.get(position);
        Date date = hodla.date;
        onDateSelectedListener.onDateSelected(date, hodla.received);
    }

    /**
     * Returns the activity's own Calendar object, not a copy.
     */
    public Calendar edgeHistoryDateToSelect() {
        if (videoArchiveDayWithRunMode) {        //если установлен режим видеоархива - прокрутка при загрузке экрана идет в самый край
            return mParentActivity.mVideoArchiveView.searchCalendar;
        } else {
            if (mParentActivity.requestedFromServerCalendarStop == null)        //если полностью все запросы к базе обнуленны, то тогда начало и конец период запроса получается = now
                return Calendar.getInstance();

            // diffDays is whole days by integer division. Example: start on the 1st at 00:00, stop
            // on the 3rd at 00:00 gives 2, so the stop is returned. A stop on the 2nd at 23:59
            // gives 1, so the start is returned.
            long diffDays = mParentActivity.requestedFromServerCalendarStop.getTime().getTime() - mParentActivity.requestedFromServerCalendarStart.getTime().getTime();
            diffDays /= 86400000;

            if (diffDays > 1)
                return mParentActivity.requestedFromServerCalendarStop;
            else
                return mParentActivity.requestedFromServerCalendarStart;
        }
    }

    /**
     * Returns the first entry on the same calendar day, or null when the date lies outside the
     * 365-day range.
     */
    public HistoryOneDayLoadedArray getHodlaByDate(Date date) {
        for (HistoryOneDayLoadedArray hodla : mHODLA) {
            if (DateHelper.compareDatesByDDMMYY(hodla.date, date)) {       //если даты равны
                return hodla;
            }
        }
        return null;
    }

    public void setDayRunsRecyclerViewToSelectedDate(Date dateToSelect) {  //листаем на выбраную дату в полосе выбора даты с пробегом дня
        HistoryOneDayLoadedArray hodla = getHodlaByDate(dateToSelect);
        if (hodla == null)
            return;

        HistoryDaySelectRecycleViewAdapter adapter = (HistoryDaySelectRecycleViewAdapter) this.getAdapter();
        if (adapter == null)
            return;

        // The old position is redrawn as well, so its highlight is cleared.
        int lastPosition = adapter.selectedPosition;
        int currentPosition = mHODLA.indexOf(hodla);    //определяем позицию объекта в массиве

        adapter.selectedPosition = currentPosition;
        adapter.notifyItemChanged(currentPosition);
        adapter.notifyItemChanged(lastPosition);

        // Scrolls to the next older day and clamps it to the oldest index, 364. With a reversed
        // layout the offset is measured from the right edge of the list.
        int toPosition = currentPosition + 1;
        if (toPosition > mHODLA.size() - 1) {
            toPosition = mHODLA.size() - 1;
        }
        ((LinearLayoutManager)getLayoutManager()).scrollToPositionWithOffset(toPosition, mParentActivity.screenWidth*2/3);
    }

    public interface DateWithRunPickerListener {
        void onDateSelected(Date date, boolean isDateReceived);
    }

    private DateWithRunPickerListener onDateSelectedListener = null;
    public void setListener(DateWithRunPickerListener adapterHorizontalCalendarPickerListener){
        this.onDateSelectedListener = adapterHorizontalCalendarPickerListener;
    }
}
