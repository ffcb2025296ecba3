/*
 * Drives a video-archive panel inside a VehicleListActivity, reaching most of its views through
 * the activity rather than through its own children. startVideoArchiveRoutine reads the vehicle's
 * device id, session key and camera count, and sets up the day and channel pickers. It then
 * creates a Playback, initialises the static NetClient and starts a file search for the current
 * day. The search runs through a native handle that a Handler polls; each returned record is
 * parsed into a RecordFile, the list is sorted and handed to VideoFileListAdapter. A row action
 * copies the record's raw bytes and metadata into shared fields that StartPlayback and
 * downLoadPlayback then read, and exitVideoArchiveRoutine closes the search, uninitialises
 * NetClient and hides the panel.
 */
package ru.dalbeza.project1.ui.object.cmsv6.archive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.renvonia.gviewer.NetClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.renvonia.common.play.Monitor;
import net.renvonia.common.play.PBDownLoad;
import net.renvonia.common.play.Playback;
import net.renvonia.common.play.RealPlay;
import net.renvonia.common.play.Talkback;
import net.renvonia.common.play.VideoView;
import net.renvonia.common.util.ElementTypeJudgeUtil;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.models.cmsv6.RecordFile;
import ru.dalbeza.project1.ui.HistoryDaySelectRecycleViewAdapter;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.adapter.CamButtonsAdapter;
import ru.dalbeza.project1.ui.adapter.VideoFileListAdapter;
import ru.dalbeza.project1.ui.controls.DayWithRunPicker;
import ru.dalbeza.project1.ui.controls.VideoChannelPicker;
import ru.dalbeza.project1.util.UiUtil;

/**
 Смотрю видеоФайлы.
 */
public class ArchiveView extends ConstraintLayout implements
        View.OnClickListener,
        Playback.PlaybackListener,
        CamButtonsAdapter.CamButtonClickListener,
        HistoryDaySelectRecycleViewAdapter.MyClickListener {
    /**
     * Passed as the channel argument of SFStartSearchFile so one search covers every channel;
     * narrowing to one channel is done afterwards by the adapter's filter.
     */
    public static final int GPS_CHANNEL_ALL = 99;
    public static final int GPS_CTRL_TYPE_FLIP_NORMAL = 16;
    public static final int GPS_CTRL_TYPE_FLIP_REVERSE = 17;
    public static final int GPS_FILE_ATTRIBUTE_JPEG = 1;
    public static final int GPS_FILE_ATTRIBUTE_LOG = 4;
    public static final int GPS_FILE_ATTRIBUTE_RECORD = 2;
    public static final int GPS_FILE_LOCATION_DEVICE = 1;
    public static final int GPS_FILE_LOCATION_DOWNSVR = 4;
    public static final int GPS_FILE_LOCATION_STOSVR = 2;
    public static final int GPS_FILE_TYPE_ALARM = 1;
    public static final int GPS_FILE_TYPE_ALL = -1;
    public static final int GPS_FILE_TYPE_NORMAL = 0;
    public static final int GPS_MEDIA_TYPE_AUDIO = 1;
    public static final int GPS_MEDIA_TYPE_AUDIO_OR_VIDEO = 3;
    public static final int GPS_MEDIA_TYPE_AUDIO_VIDEO = 0;
    public static final int GPS_MEDIA_TYPE_VIDEO = 2;
    public static final int GPS_MEMORY_TYPE_MAIN = 1;
    public static final int GPS_MEMORY_TYPE_MAIN_SUB = 0;
    public static final int GPS_MEMORY_TYPE_SUB = 2;
    public static final int GPS_NET_TYPE_3G = 0;
    public static final int GPS_NET_TYPE_NET = 2;
    public static final int GPS_NET_TYPE_WIFI = 1;
    public static final int GPS_PTZ_CRUISE = 18;
    public static final int GPS_PTZ_FOCUS_ADD = 9;
    public static final int GPS_PTZ_FOCUS_DEL = 8;
    public static final int GPS_PTZ_LIGHT_ADD = 11;
    public static final int GPS_PTZ_LIGHT_CLOSE = 15;
    public static final int GPS_PTZ_LIGHT_DEL = 10;
    public static final int GPS_PTZ_LIGHT_OPEN = 14;
    public static final int GPS_PTZ_MOVE_BOTTOM = 3;
    public static final int GPS_PTZ_MOVE_LEFT = 0;
    public static final int GPS_PTZ_MOVE_LEFT_BOTTOM = 6;
    public static final int GPS_PTZ_MOVE_LEFT_TOP = 4;
    public static final int GPS_PTZ_MOVE_RIGHT = 1;
    public static final int GPS_PTZ_MOVE_RIGHT_BOTTOM = 7;
    public static final int GPS_PTZ_MOVE_RIGHT_TOP = 5;
    public static final int GPS_PTZ_MOVE_STOP = 19;
    public static final int GPS_PTZ_MOVE_TOP = 2;
    public static final int GPS_PTZ_SPEED_DEFAULT = 128;
    public static final int GPS_PTZ_WIPER_CLOSE = 17;
    public static final int GPS_PTZ_WIPER_OPEN = 16;
    public static final int GPS_PTZ_ZOOM_ADD = 12;
    public static final int GPS_PTZ_ZOOM_DEL = 13;
    public static final int GPS_RGB_FORMAT_565 = 1;
    public static final int GPS_RGB_FORMAT_888 = 2;
    public static final int GPS_RGB_FORMAT_8888 = 3;
    public static final int GPS_STREAM_MODE_FILE = 1;
    public static final int GPS_STREAM_MODE_REAL = 2;
    public static final int GPS_STREAM_MODE_STREAM = 3;
    public static final int GPS_STREAM_TYPE_MAIN = 0;
    public static final int GPS_STREAM_TYPE_MAIN_SUB = -1;
    public static final int GPS_STREAM_TYPE_SUB = 1;
    public static final int GPS_YUV420P_FORMAT = 4;
    /**
     * NET_SUCCESS, SEARCH_FINISHED and SEARCH_FAILED are the return codes SearchRunnable tests
     * after SFGetSearchFile; any other code is treated as "no record ready yet" and triggers
     * another poll.
     */
    public static final int NET_ERR_RUNNING = 8;
    public static final int NET_SUCCESS = 0;
    public static final int SEARCH_DEFAULT_PORT = 6688;
    public static final int SEARCH_FAILED = 100;
    public static final int SEARCH_FINISHED = 99;
    private VehicleListActivity mParentActivity;
    private VideoView mVideoView;
    private SharedPreferences mPreferences;
    private boolean mIsScreenPortrait = true;
    private RealPlay[] mRealPlay;
    private String mDevIdno;
    private boolean mIsStartAV;
    /**
     * When true, search and playback are also given mServer and mPort directly, through
     * SFSetRealServer and setLanInfo.
     */
    private boolean mIsDirect;
    private String mServer;
    private String mJSession;
    private int mPort;
    private int mCamQty;
    private Monitor mMonitor;
    private Talkback mTalkback;
    private VideoView mVideoImage0;
    private Playback mPlayback;
    private int mChannelSelected;
    private VideoFileListAdapter mSearchAdapter;
    private VideoChannelPicker mCamPicker;
    private ListView mLstRecord;
    private TextView tvSelectFile;
    public ProgressBar prbVideoView;
    private DayWithRunPicker mVideoArchiveDayRunsPicker;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this view; SearchRunnable runs there and touches Toasts and the adapter, so that thread must
     * be the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Filled one record at a time by SearchRunnable, sorted once the search reports finished, then
     * passed to the adapter with setData.
     */
    private List<RecordFile> mFileList = new ArrayList<>();
    /**
     * Zero means no search is open. startSearch only opens a search while this is zero and
     * stopSearch resets it after closing, so a second startSearch during a running search does
     * nothing.
     */
    private long mSearchHandle = 0;
    /**
     * A single shared instance, so removeCallbacks in stopSearch cancels whichever poll is
     * pending.
     */
    private SearchRunnable mSearchRunnable = new SearchRunnable();
    /**
     * Day to search. It is created in startVideoArchiveRoutine and replaced by the picker's
     * selected date before each new search.
     */
    public Calendar searchCalendar;
    private int mStorageType;
    /**
     * Makes StartPlayback a toggle: calling it while this is true stops playback instead of
     * starting it.
     */
    private boolean mIsPlaying = false;
    /**
     * Non-null while a download runs. downLoadPlayback starts a new download only when this is
     * null, and MyPBDownLoadListener.onEndPlay clears it, so at most one download runs at a time.
     */
    private PBDownLoad pbDownLoad = null;
    /**
     * mFile through mFileType describe the record last chosen in the list; RecordFileItemClick
     * writes them before either watch or download reads them.
     */
    private byte[] mFile = null;
    private int mnLength = 0;
    private int mnChannel = 0;
    private String mDatePb;
    private String mTimeExPb;
    private MyPBDownLoadListener myPBDownLoadListener = null;
    /**
     * Record whose isPlaying flag is currently set, so watchFile can clear that flag before it
     * starts another file.
     */
    private RecordFile activeRecordFile;
    private int mFileType = 0;

    private ConstraintLayout layout;
    private List<Integer> mButtonIds;
    private int mVideoRowHeight;

    private boolean isProgrammaticScrolling;

    /**
     * Date of the first visible list row that was last synced to the day picker. It starts at
     * yesterday's midnight, so the first touch over a row dated otherwise moves the picker.
     */
    private Date currentFileDate;
    private Context mContext;
    private Vehicle mVehicle;

    /**
     * The context must be a VehicleListActivity, or the cast throws. Views are looked up in that
     * activity, so its content view must already be set.
     */
    public ArchiveView(Context context, SharedPreferences preferences) {
        super(context);
        this.mContext = context;
        this.mParentActivity = (VehicleListActivity) context;
        this.mPreferences = preferences;
        mRealPlay = new RealPlay[1];
        // Today's midnight minus one day gives the initial currentFileDate.
        Calendar cal = UiUtil.getTodayMidnight();
        cal.add(Calendar.DATE, -1);
        currentFileDate = cal.getTime();
        videoArchiveAssignViewsToVariables();
    }

    /**
     * Запускает работу с видеоархивом выбранного транспорта
     */
    public void startVideoArchiveRoutine(Vehicle veh) {
        mVehicle = veh;
        // A missing vehicle, or one whose user may not fetch archive video, returns before any
        // view is shown or NetClient is touched.
        if (mVehicle==null) {
            return;
        }
        if (!mVehicle.userCanGetVideoArch()) {
            return;
        }
        // Must run before mCamPicker.setContext and startOnlineVideoStreams, because they read
        // mCamQty, mJSession and mDevIdno set here.
        fillVideoOnlineModalVariables(); // заполняю вводные данные, необходимые для активации медиасервера
        mVideoArchiveDayRunsPicker.setHistoryDateRunsAdapterToDateSelectEl();
        mVideoArchiveDayRunsPicker.setDayRunsRecyclerViewToRightEdge();
        mVideoArchiveDayRunsPicker.videoArchiveDayWithRunMode = true;
        mVideoArchiveDayRunsPicker.setListener(new DayWithRunPicker.DateWithRunPickerListener() {
            @Override
            public void onDateSelected(Date date, boolean isScrollOnly) {
                // A scroll-only selection keeps the loaded list. The picker is recentred and the
                // list jumps to the first record of that date; a position of -1 means no record
                // that day, and the list stays where it is.
                if (isScrollOnly) {
                    // Здесь заполняем видео дату
                    mVideoArchiveDayRunsPicker.setDayRunsRecyclerViewToSelectedDate(date);
                    //надо найти первый попавшийся видоса за эту дату и прокрутить
                    int position = mSearchAdapter.getPosition(date);
                    if (position!=-1) mLstRecord.setSelection(position);
                } else {
                    // A real selection starts a new search for that day. It is ignored while an
                    // earlier search handle is still open.
                    searchCalendar.setTime(date);
                    mVideoArchiveDayRunsPicker.setHodlaDateRequested();
                    startSearch();
                }
            }
        });
        mCamPicker.setContext(mContext, mCamQty);
        mCamPicker.setListener(new VideoChannelPicker.VideoChannelPickerListener() {
            @Override
            public void onChannelSelected(int channel, int idx) {
                // Здесь заполняем номер канала channel0
                mChannelSelected = channel;
                // The stored preference is reset to -1 on every pick, while mChannelSelected keeps
                // the chosen channel, which is then applied as the adapter filter text.
                AppSettings.setIntegerKey("selected_channel", -1);  // всегда все каналы
                // необходимо пофильтровать список видеозаписей в соответсвии с выбранным каналом
                mSearchAdapter.getFilter().filter(String.valueOf(channel));
            }
        });

        // Order matters: the Playback must exist before any row can be played, and NetClient must
        // be initialised before startSearch opens a handle with it.
        showVideoArchiveViews(true);
        startOnlineVideoStreams(); // инициализирует NetClient и сервер

        // A fresh Calendar holds the current time, so the first search is for today.
        searchCalendar = Calendar.getInstance();
        mVideoArchiveDayRunsPicker.setHodlaDateRequested();
        startSearch();
    }

    private void videoArchiveAssignViewsToVariables() {
        // The panel stays hidden until startVideoArchiveRoutine shows it.
        layout = mParentActivity.findViewById(R.id.ll_video_archive_panel);
        layout.setVisibility(View.GONE);
        mVideoImage0 = mParentActivity.findViewById(R.id.imageViewPlayBack);
        prbVideoView = mParentActivity.findViewById(R.id.video_archive_prb);
        tvSelectFile = mParentActivity.findViewById(R.id.tvSelectFile);
        mVideoArchiveDayRunsPicker = layout.findViewById(R.id.video_archive_date_picker_with_runs_new);
        mVideoArchiveDayRunsPicker.setContext(mContext);
        mCamPicker = layout.findViewById(R.id.video_archive_channel_picker);

        // Must follow the lookup of layout, because the list is found inside that panel.
        createListViewForVideoFiles();

        mButtonIds = new ArrayList<>();

    }

    private void createListViewForVideoFiles() {
        mLstRecord = layout.findViewById(R.id.lv_record);
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Each scroll-state change installs a new touch listener. On finger-up it reads
                // the first visible record's date and moves the day picker only when that date
                // differs from currentFileDate.
                view.setOnTouchListener(new View.OnTouchListener() {
                    private float mInitialX;
                    private float mInitialY;

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Сохранение начальной позиции при нажатии на экран
                                mInitialX = event.getX();
                                mInitialY = event.getY();
                                // Returning true claims the DOWN event so this listener also
                                // receives the later MOVE and UP events.
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // Обработка движения по экрану
                                float deltaX = event.getX() - mInitialX;
                                float deltaY = event.getY() - mInitialY;
                                break;
                            case MotionEvent.ACTION_UP:
                                // Обработка поднятия пальца с экрана
                                int visiblePosition = mLstRecord.getFirstVisiblePosition();
                                visiblePosition = mLstRecord.getFirstVisiblePosition();
                                // An empty adapter has count 0 while the first visible position is
                                // 0, so this returns early instead of reading a row that does not
                                // exist.
                                if (visiblePosition >= mLstRecord.getAdapter().getCount()) return false;
                                RecordFile mRecordFile = (RecordFile) mLstRecord.getAdapter().getItem(visiblePosition);
                                Date currentFirstVisibleItemDate = mRecordFile.getFileDateAsDate();

                                // Comparing with the last synced date avoids recentring the picker
                                // on every touch within the same day.
                                if (currentFileDate.compareTo(currentFirstVisibleItemDate) != 0) {
                                    currentFileDate = currentFirstVisibleItemDate;
                                    // выбирать из списка дату внутри listView под наблюдением -это окно со списком в пикере тоже
                                    mVideoArchiveDayRunsPicker.setDayRunsRecyclerViewToSelectedDate(currentFirstVisibleItemDate);
                                }
                                // Returning false leaves the UP event for the list's own handling.
                                return false;
                        }
                        return false;
                    }
                });
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d("tag", "SCROLL DOWN");
            }
        };
        mLstRecord.setOnScrollListener(onScrollListener);
        mLstRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent it = new Intent ();
                it.putExtra("DevIDNO", mDevIdno);
                it.putExtra("File", mFileList.get(position).getOrginalFile());
                it.putExtra("Length", mFileList.get(position).getOrginalLen());
                it.putExtra("Channel", mFileList.get(position).getChn());
                it.putExtra("serverIp", mServer);
                it.putExtra("port", mPort);
                it.putExtra("direct", mIsDirect);
                it.putExtra("devIdno", mDevIdno);
                it.putExtra("fileType", mFileList.get(position).getFileType());
                it.putExtra("date", mFileList.get(position).getFileDate());
                it.putExtra("time", mFileList.get(position).getFileTimeEx());

                // Single-choice mode (set below) keeps only this row checked.
                mLstRecord.setItemChecked(position, true);



            }
        });
        mLstRecord.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // RecordFileItemClick is what the adapter calls for the play and download actions on each
        // row.
        mSearchAdapter = new VideoFileListAdapter(mParentActivity, new RecordFileItemClick());
        mLstRecord.setAdapter(mSearchAdapter);
    }

    // Показывает или скрывает панель видеоархива
    private void showVideoArchiveViews(boolean show) {
        if (show) {
            layout.setVisibility(View.VISIBLE);

            // A new Playback is created each time the panel opens, bound to the playback
            // VideoView, with this class receiving its callbacks such as onBeginPlay.
            mPlayback = new Playback(getContext());
            mPlayback.setVideoView(mVideoImage0);
            mPlayback.setPlayerListener(this);
            setTopVideoOnlineConstraintForPortrait();
            tvSelectFile.setVisibility(View.VISIBLE);
        } else {
            // Swapping in a new adapter empties the visible list. Playback and any running
            // download are then stopped before the panel is hidden.
            mSearchAdapter = new VideoFileListAdapter(mParentActivity, new RecordFileItemClick());
            mLstRecord.setAdapter(mSearchAdapter);
            StopPlayback();
            if(pbDownLoad != null)
            {
                pbDownLoad.StopPBDownLoad();
            }

            layout.setVisibility(View.GONE);

        }
    }

    private void fillVideoOnlineModalVariables() {
        // All three values come from the vehicle's cmsData, and the channel is reset to -1,
        // meaning all channels, as the preference is.
        mDevIdno = mVehicle.cmsData.devId;
        mJSession = mVehicle.cmsData.apiKey;
        mCamQty = mVehicle.cmsData.getCamQty();
        AppSettings.setIntegerKey("selected_channel", - 1);
        mChannelSelected = -1; // все каналы
    }

    private void setTopVideoOnlineConstraintForLandScape() {
        ConstraintLayout constraintLayout = mParentActivity.findViewById(R.id.main);
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);

        // Starting the delayed transition before applyTo animates the move of the online panel to
        // the map's top edge with zero margin.
        TransitionManager.beginDelayedTransition(constraintLayout);

        set.clear(R.id.ll_video_online_panel, ConstraintSet.TOP);
        set.setMargin(R.id.ll_video_online_panel, ConstraintSet.TOP, 0);
        set.connect(R.id.ll_video_online_panel, ConstraintSet.TOP, R.id.rr_map, ConstraintSet.TOP);
        set.applyTo(constraintLayout);
    }

    private void setTopVideoOnlineConstraintForPortrait() {
        // The second row of video views shows only when half the camera count, rounded up, exceeds
        // 1. For 3 cameras ceil(1.5) = 2, so it shows; for 2 cameras ceil(1.0) = 1, so it hides.
        if ((int) Math.ceil(mCamQty / 2.0) > 1)
            mParentActivity.findViewById(R.id.layout_video23).setVisibility(View.VISIBLE);
        else
            mParentActivity.findViewById(R.id.layout_video23).setVisibility(View.GONE);
        // перемещаю наверх вытянутые со старта видео
        ConstraintLayout topPanel = mParentActivity.findViewById(R.id.ll_video_online_panel);
        // Measuring with UNSPECIFIED gives the panel's natural height regardless of its current
        // constraints.
        topPanel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        mVideoRowHeight = topPanel.getMeasuredHeight();
        ConstraintLayout mainLayout = mParentActivity.findViewById(R.id.main);
        ConstraintSet set = new ConstraintSet();
        set.clone(mainLayout);

        TransitionManager.beginDelayedTransition(mainLayout);

        set.clear(R.id.ll_video_online_panel, ConstraintSet.TOP);
        // The top margin is the screen height minus the panel's height, so the panel's bottom
        // meets the bottom of the screen. For a screen of 2000 px and a panel of 600 px the margin
        // is 1400.
        set.setMargin(R.id.ll_video_online_panel, ConstraintSet.TOP, mParentActivity.screenHeight - mVideoRowHeight);
        set.connect(R.id.ll_video_online_panel, ConstraintSet.TOP, R.id.rr_map, ConstraintSet.TOP);
        set.applyTo(mainLayout);
    }

    public void fillDateRunSelectEl(Object o) {
        // Loads day-and-run data into the picker, rebinds its adapter and scrolls to the edge date
        // the picker chooses.
        mVideoArchiveDayRunsPicker.fillDateArrayWithRuns(o);
        mVideoArchiveDayRunsPicker.setHistoryDateRunsAdapterToDateSelectEl();
        Calendar calendar = mVideoArchiveDayRunsPicker.edgeHistoryDateToSelect();
        mVideoArchiveDayRunsPicker.setDayRunsRecyclerViewToSelectedDate(calendar.getTime());
    }

    public void exitVideoArchiveRoutine() {
        mParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTopVideoOnlineConstraintForPortrait();
        // The search handle is closed before NetClient.UnInitialize, while the client is still
        // initialised; passing false marks the picker's request as not completed.
        stopSearch(false);
        NetClient.UnInitialize();
        mRealPlay = new RealPlay[0];
        showVideoArchiveViews(false);
        VehicleListActivity.videoArchiveMode = false;
    }

    private void startOnlineVideoStreams() {
        initCMSNetClient();
    }

    private NetClient mNetClient;

    private void initCMSNetClient() {
        // Builds the storage path for NetClient from the app's external files directory, with a
        // trailing slash.
        String strPath = mContext.getExternalFilesDir("").getAbsolutePath() + "/";
        mNetClient = new NetClient();
        // The NetClient calls run in this order: Initialize with the storage path, SetJniEnv on
        // the instance, then SetSession with the vehicle's key. updateServer comes only after the
        // session is set.
        NetClient.Initialize(strPath);
        mNetClient.SetJniEnv();
        NetClient.SetSession(mJSession);
        mServer = "cmsv6.video.example";
        mPort = 6605;
        updateServer();
    }

    protected boolean updateServer() {
        // check the value of server ip
        if (!mServer.isEmpty() && !mDevIdno.isEmpty()) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("Server", mServer);
            editor.putString("DevIDNO", mDevIdno);
            editor.commit();

            NetClient.SetDirSvr(mServer, mServer, 6605, 0);

            return true;
        } else {
            Toast.makeText(mContext, "server or devidno is empty", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    protected void StartPlayback() {
        // Needs mPlayback from showVideoArchiveViews and the file fields from RecordFileItemClick.
        // The progress bar shows until onBeginPlay hides it.
        if (!mIsPlaying) {
            tvSelectFile.setVisibility(View.GONE);
            prbVideoView.setVisibility(View.VISIBLE);
            mPlayback.setPlayerDevIdno(mDevIdno);
            if (mIsDirect) {
                mPlayback.setLanInfo(mServer, mPort);
            }
            mPlayback.StartVod(mFile, mnLength, mnChannel);
            mIsPlaying = true;
        } else {
            StopPlayback();
        }
    }

    protected void StopPlayback() {
        // Does nothing when no file is playing, so it is called freely before starting another
        // file or when closing the panel.
        if (mIsPlaying) {
            mPlayback.StopVod();
            mIsPlaying = false;
            prbVideoView.setVisibility(View.GONE);
            tvSelectFile.setVisibility(View.VISIBLE);
        }
    }


    protected void downLoadPlayback() {
        // The Toast appears on every call, but a new download starts only when none is in
        // progress.
        Toast.makeText(mContext, mContext.getString(R.string.downloading_video), Toast.LENGTH_SHORT).show();
        if (pbDownLoad == null) {
            pbDownLoad = new PBDownLoad(mContext);
            if (myPBDownLoadListener == null) {
                myPBDownLoadListener = new MyPBDownLoadListener();
            }
            pbDownLoad.setDownLoadListener(myPBDownLoadListener);
            pbDownLoad.setPBDownLoadDevIdno(mDevIdno);
            // The file name is the record's date and extended time joined by "-".
            String strFileName = mDatePb + "-" + mTimeExPb;
            pbDownLoad.setLanInfo(mServer, mPort);
            pbDownLoad.setPBDownLoadPath(mDevIdno, mDatePb, strFileName, ElementTypeJudgeUtil.JudgeIntegerNull(mFileType));

            String strCacheDir = Environment.getExternalStorageDirectory().getPath() + "/gStorage/Cache/";
            String strMediaDir = Environment.getExternalStorageDirectory().getPath() + "/gStorage/pbdownload/";
            // The media folder nests the device id twice and the date. For device id X and date D
            // the path ends in "pbdownload/X(X)/D".
            strMediaDir = strMediaDir + mDevIdno + "(" + mDevIdno + ")/" + mDatePb;
            pbDownLoad.setPBDownLoadPathEx(strCacheDir, strMediaDir, mDevIdno, strFileName, mFileType);

            pbDownLoad.StartPBDownLoad(mFile, mnLength, mnChannel);
        }
    }

    /**
     * Receives download progress and completion. Each user-visible message is posted to the main
     * Looper so the Toast is shown on the UI thread whatever thread calls in.
     */
    protected final class MyPBDownLoadListener implements PBDownLoad.PBDownLoadListener {

        @Override
        public void onBeginPlay() {
        }

        @Override
        public void onUpdatePlay(final int nDownSecond) {
            int nSec = nDownSecond / 1000;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "onUpdatePlay " + nDownSecond, Toast.LENGTH_SHORT).show();
                }
            });
        }
        @Override
        public void onEndPlay(final int nDownStatus) {
            // Clearing pbDownLoad lets the next downLoadPlayback start a new download. A status of
            // -1 is reported as failure and any other value as success.
            pbDownLoad.StopPBDownLoad();
            pbDownLoad = null;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (nDownStatus == -1) {
                        Toast.makeText(mContext, mContext.getString(R.string.download_video_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.download_video_successed), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    protected void startSearch() {
        // Only one search at a time: a non-zero handle means a search is already running, and the
        // call is ignored.
        if (0 == mSearchHandle) {
            showSearching();
            mStorageType = GPS_FILE_LOCATION_DEVICE;
            // The handle opened here stays valid until stopSearch closes it and resets
            // mSearchHandle to 0.
            mSearchHandle = NetClient.SFOpenSrchFile(mDevIdno, 0x01, 2);
            if (mIsDirect) {
                NetClient.SFSetRealServer(mSearchHandle, mServer, mPort, "");
                // Calendar months are 0-based, so one is added. The time window runs from 0 to 24
                // * 3600 = 86400 seconds, covering the whole day.
                NetClient.SFStartSearchFile(mSearchHandle,
                        searchCalendar.get(Calendar.YEAR),
                        searchCalendar.get(Calendar.MONTH) + 1,
                        searchCalendar.get(Calendar.DAY_OF_MONTH),
                        -1, GPS_CHANNEL_ALL,
                        0,
                        24 * 3600);
            } else {
                NetClient.SFStartSearchFile(mSearchHandle,
                        searchCalendar.get(Calendar.YEAR),
                        searchCalendar.get(Calendar.MONTH) + 1,
                        searchCalendar.get(Calendar.DAY_OF_MONTH),
                        -1, GPS_CHANNEL_ALL,
                        0,
                        24 * 3600);
            }
            // The first poll comes 2000 ms after the search starts; later polls are rescheduled by
            // SearchRunnable itself.
            mHandler.postDelayed(mSearchRunnable, 2000);
        }
    }

    /**
     * Shows only a short Toast; the picker's waiting state is set separately through
     * setHodlaDateRequested.
     */
    protected void showSearching() {
        Toast.makeText(mContext, mContext.getString(R.string.searching_video), Toast.LENGTH_SHORT).show();
    }

    final class SearchRunnable implements Runnable {
        @Override
        public void run() {
            // With no handle open, the runnable keeps rescheduling itself every 50 ms.
            if (0 != mSearchHandle) {
                // Polls until the search reports finished or failed. Any other result code ends this
                // pass and schedules another poll after 50 ms.
                while (true) {
                    // Each record arrives as at most 1024 bytes. The text ends at the first zero
                    // byte, or at 1024 when there is none.
                    byte[] aryFile = new byte[1024];
                    Arrays.fill(aryFile, (byte) 0);
                    int rslt = NetClient.SFGetSearchFile(mSearchHandle, aryFile, 1024);
                    if (rslt == NET_SUCCESS) {
                        // берем байты до нулевого терминатора
                        int len = 0;
                        for (len = 0; len < 1024; len++) {
                            if (0 == aryFile[len]) {
                                break;
                            }
                        }
                        byte[] aryUTF8 = new byte[len];
                        System.arraycopy(aryFile, 0, aryUTF8, 0, len);
                        // Decoded with the platform default charset.
                        String strFile = new String(aryUTF8);
                        char[] splited = ";".toCharArray();
                        String splited2 = new String(splited);
                        // Fields are separated by ";". Indexes 0 to 16 are read, except 6, so a
                        // record needs at least 17 fields. A shorter record makes the array index
                        // throw, and a non-numeric field makes parseInt throw; neither is caught
                        // here.
                        String[] arrayString = strFile.split(splited2);

                        RecordFile cRecordFile = new RecordFile();
                        // The raw bytes and length are kept as they arrived, because StartVod and
                        // StartPBDownLoad receive these bytes rather than the parsed fields.
                        cRecordFile.setOrginalFileInfo(aryFile, len);
                        cRecordFile.setFileInfo(strFile);
                        cRecordFile.setDevIdno(mDevIdno);
                        cRecordFile.setName(arrayString[0]);
                        cRecordFile.setYear(Integer.parseInt(arrayString[1]));
                        cRecordFile.setMonth(Integer.parseInt(arrayString[2]));
                        cRecordFile.setDay(Integer.parseInt(arrayString[3]));
                        cRecordFile.setBeginTime(Integer.parseInt(arrayString[4]));
                        cRecordFile.setEndTime(Integer.parseInt(arrayString[5]));
                        cRecordFile.setChn(Integer.parseInt(arrayString[7]));
                        cRecordFile.setFileLength(Integer.parseInt(arrayString[8]));
                        cRecordFile.setFileType(Integer.parseInt(arrayString[9]));
                        cRecordFile.setLocation(Integer.parseInt(arrayString[10]));
                        cRecordFile.setSvrId(Integer.parseInt(arrayString[11]));
                        cRecordFile.setChnMask(Integer.parseInt(arrayString[12]));
                        cRecordFile.setAlarmInfo(Integer.parseInt(arrayString[13]));
                        cRecordFile.setFileOffset(Integer.parseInt(arrayString[14]));
                        // Fields 15 and 16 are counted as true when greater than zero.
                        cRecordFile.setRecording(Integer.parseInt(arrayString[15]) > 0);
                        cRecordFile.setStream(Integer.parseInt(arrayString[16]) > 0);
                        cRecordFile.setIsPlaying(false);

                        mFileList.add(cRecordFile);
                    } else if (rslt == SEARCH_FINISHED) {
                        // Sorting is ascending by year, month, day, begin time, then channel. Two
                        // records on the same day starting at 3600 and 7200 sort with the 3600 one
                        // first; with equal begin times, channel 0 comes before channel 1.
                        if (mFileList.size() > 0)
                            Collections.sort(mFileList, new Comparator<RecordFile>() {
                                @Override
                                public int compare(RecordFile lhs, RecordFile rhs) {
                                    int rslt = 0;
                                    int nY = lhs.getYear() - rhs.getYear();
                                    int nM = lhs.getMonth() - rhs.getMonth();
                                    int nD = lhs.getDay() - rhs.getDay();
                                    int nB = lhs.getBeginTime() - rhs.getBeginTime();
                                    if (0 != nY) {
                                        rslt = nY;
                                    } else if (0 != nM) {
                                        rslt = nM;
                                    } else if (0 != nD) {
                                        rslt = nD;
                                    } else if (0 != nB) {
                                        rslt = nB;
                                    } else {
                                        rslt = lhs.getChn() - rhs.getChn();
                                    }

                                    return rslt;
                                }
                            });
                        // The adapter is updated even when the list is empty, so an empty result
                        // replaces the shown rows.
                        mSearchAdapter.setData(mFileList);
                        mSearchAdapter.notifyDataSetChanged();
                        if (mFileList.size() == 0) {
                            // Both outcomes of a finished search pass true, which marks the
                            // picker's date as received; only the message differs.
                            stopSearch(true);
                            Toast.makeText(mContext, mContext.getString(R.string.searching_video_no_files), Toast.LENGTH_SHORT).show();
                        } else {
                            stopSearch(true);
                            Toast.makeText(mContext, mContext.getString(R.string.searching_video_finished_success), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    } else if (rslt == SEARCH_FAILED) {
                        // A failed search passes false to stopSearch and ends this pass without
                        // changing the adapter.
                        stopSearch(false);
                        Toast.makeText(mContext, mContext.getString(R.string.searching_video_failed), Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        // Any other code ends the loop and polls again after 50 ms, so the thread
                        // is not blocked while the device prepares more records.
                        mHandler.postDelayed(mSearchRunnable, 50);
                        break;
                    }
                }
            } else {
                mHandler.postDelayed(mSearchRunnable, 50);
            }
        }
    }

    protected void stopSearch(boolean isSearviceFinished) {
        // The picker is updated and scrolled on every call, even when no search is open; only the
        // native close depends on the handle.
        mVideoArchiveDayRunsPicker.setHodlaDateReceived(isSearviceFinished);
        Calendar calendar = mVideoArchiveDayRunsPicker.edgeHistoryDateToSelect();
        mVideoArchiveDayRunsPicker.setDayRunsRecyclerViewToSelectedDate(calendar.getTime());
        if (0 != mSearchHandle) {
            // The search is stopped before its handle is closed. The pending poll is then removed,
            // and the handle reset to 0 so startSearch may open a new one.
            NetClient.SFStopSearchFile(mSearchHandle);
            NetClient.SFCloseSearchFile(mSearchHandle);
            mHandler.removeCallbacks(mSearchRunnable);
            mSearchHandle = 0;
        }
    }




    @Override
    public void onBeginPlay() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                prbVideoView.setVisibility(View.GONE);
                tvSelectFile.setVisibility(View.GONE);
            }
        });

    }

    private void setCorrectMicrophoneManageButton() {
        ImageButton microphoneBtn = mParentActivity.findViewById(R.id.btn_mic_video_online);
        // The mic icon shows while no Talkback exists, and the no-mic icon while one does.
        int drawableAdress = mTalkback == null ? R.drawable.mic : R.drawable.no_mic;
        microphoneBtn.setBackground(getResources().getDrawable(drawableAdress));
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onUpdatePlay(int nFileTime, int nPlayTime) {

    }

    @Override
    public void onEndPlay() {

    }

    @Override
    public void onClick(VideoView videoView, int channel) {

    }

    @Override
    public void onDbClick(VideoView videoView, int channel) {

    }

    @Override
    public void onItemClick(int pos, View view) {
        Toast.makeText(mContext, String.valueOf(pos), Toast.LENGTH_SHORT).show();
    }

    private void downloadFile(int position) {
        // Acts on the file fields RecordFileItemClick set just before, not on the position passed
        // in.
        downLoadPlayback();
    }

    private void watchFile(int position) {
        // Tapping a row that is not playing stops any active file, clears its flag and starts this
        // one. Tapping the playing row stops it. For example, with A playing and B tapped,
        // StopPlayback sets mIsPlaying to false, so the following StartPlayback starts B instead
        // of toggling off.
        RecordFile cf = mSearchAdapter.getItem(position);
        if (!cf.getIsPlaying()) {
            if (activeRecordFile!=null) {
                StopPlayback();
                activeRecordFile.setIsPlaying(false);
            }
            cf.setIsPlaying(true);
            activeRecordFile = cf;
            StartPlayback();
        } else {
            activeRecordFile = cf;
            StopPlayback();
            cf.setIsPlaying(false);
        }
        // Redraws the rows so each reflects its updated isPlaying flag.
        mSearchAdapter.notifyDataSetChanged();
    }


    final class RecordFileItemClick implements VideoFileListAdapter.PlaybackItemClick {
        /**
         * Copies the tapped record's raw bytes, length, channel, date, time and type into the
         * shared fields first, because both watchFile and downloadFile read those fields rather
         * than the record itself.
         */
        @Override
        public void onPlaybackItemClick(final int position, VideoFileListAdapter.ActionType actionType) {
            RecordFile selected = mSearchAdapter.getItem(position);
            mFile = selected.getOrginalFile();
            mnLength = selected.getOrginalLen();
            mnChannel = selected.getChn();
            mDatePb = selected.getFileDate();
            mTimeExPb = selected.getFileTimeEx();
            mFileType = selected.getFileType();
            mLstRecord.setItemChecked(position, true);
            switch (actionType){
                case watch:
                    watchFile(position);
                    break;
                case download:
                    downloadFile(position);
                    break;
                default:
                    break;
            }
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        }
    }
}
