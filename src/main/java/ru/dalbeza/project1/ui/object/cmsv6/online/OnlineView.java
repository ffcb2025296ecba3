/*
 * Drives the online video panel for one vehicle inside VehicleListActivity. The context must be
 * that activity, and every view and button used here is found in its layout rather than inflated
 * by this class. setVehicle must come before startVideoOnlineRoutine, which reads the device id,
 * session key and camera count, creates one RealPlay per camera, sets up NetClient and starts each
 * channel. Button presses toggle playback, the portrait or landscape panel placement, talkback and
 * audio monitoring, and each handler refreshes its icon from the new state. exitVideoOnlineRoutine
 * undoes all of this and clears the activity's static videoOnlineMode flag.
 */
package ru.dalbeza.project1.ui.object.cmsv6.online;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.renvonia.gviewer.NetClient;

import java.util.ArrayList;
import java.util.List;

import net.renvonia.common.play.Monitor;
import net.renvonia.common.play.RealPlay;
import net.renvonia.common.play.Talkback;
import net.renvonia.common.play.VideoView;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;

public class OnlineView extends ConstraintLayout implements View.OnClickListener {
    private NetClient mNetClient;
    private String mServer;
    private int mCamQty;
    private String mDevIdno;
    private String mJSession;
    private String mSession;
    private boolean m_Login;

    private Monitor mMonitor;
    private Talkback mTalkback;
    /**
     * One player per camera. It starts as an empty array, and showVideoOnlineViews replaces it
     * with mCamQty players before startAV indexes them.
     */
    private RealPlay[] mRealPlay;
    public ProgressBar prbVideoView;
    /**
     * True while the channels are playing; it keeps startAV from starting them twice and StopAV
     * from stopping idle players.
     */
    private boolean mIsStartAV;
    private ConstraintLayout layout;
    private List<Integer> mButtonIds;

    private VideoView mVideoImage0;
    private VideoView mVideoImage1;
    private VideoView mVideoImage2;
    private VideoView mVideoImage3;
    private boolean mIsScreenPortrait = true;
    /**
     * Measured natural height of the video panel, used to push the panel down in portrait.
     */
    private int mVideoRowHeight;
    private SharedPreferences mPreferences;
    private Vehicle mVehicle;
    private Context mContext;
    private VehicleListActivity mParentActivity;

    public OnlineView(Context context, SharedPreferences preferences) {
        super(context);
        mContext = context;
        // The cast fails unless the view is created with a VehicleListActivity as its context.
        mParentActivity = (VehicleListActivity) context;
        mPreferences = preferences;
        mRealPlay = new RealPlay[0];

        // These views must already exist in the activity's layout; the call also hides the panel
        // until a stream starts.
        videoOnlineAssignViewsToVariables();
        mButtonIds = new ArrayList<Integer>();
        mButtonIds.add(R.id.btn_manage_video_online);
        mButtonIds.add(R.id.btn_manage_record_video_online);
        mButtonIds.add(R.id.btn_big_screen_video_online);
        mButtonIds.add(R.id.btn_sound_video_online);
        mButtonIds.add(R.id.btn_mic_video_online);
        // All five panel buttons share this view's onClick, which switches on their ids.
        for (Integer id : mButtonIds) {
            mParentActivity.findViewById(id).setOnClickListener(this);
        }
    }

    public void setReadyVideoOnlineViews(){
        // Hides the loading spinner that startAV shows.
        prbVideoView.setVisibility(View.GONE);
    }

    private void prepareVideoOnlineViews() {
        videoOnlineAssignViewsToVariables();
    }

    private void videoOnlineAssignViewsToVariables() {
        layout = mParentActivity.findViewById(R.id.ll_video_online_panel);
        layout.setVisibility(View.GONE);

        prbVideoView = mParentActivity.findViewById(R.id.video_prb);
        mVideoImage0 = mParentActivity.findViewById(R.id.imageView0);
        mVideoImage1 = mParentActivity.findViewById(R.id.imageView1);
        mVideoImage2 = mParentActivity.findViewById(R.id.imageView2);
        mVideoImage3 = mParentActivity.findViewById(R.id.imageView3);
    }

    public void exitVideoOnlineRoutine(){
        // Returns to portrait and resets the size icon, then stops streams, talkback and monitor
        // and releases NetClient's library state.
        mParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTopVideoOnlineConstraintForPortrait();
        mIsScreenPortrait = true;
        setCorrectScreenSizeButtonButton();

        StopAV();
        onMonitorStop();
        onTalkStop();
        setCorrectMicrophoneManageButton();
        NetClient.UnInitialize();

        // Drops the players so a later start builds fresh ones for the next vehicle's camera
        // count.
        mRealPlay = new RealPlay[0];
        showVideoOnlineViews(false);
        VehicleListActivity.videoOnlineMode = false;
    }

    public void startVideoOnlineRoutine(){
        // Returns silently when the vehicle does not allow live video; mVehicle must already be
        // set.
        if(!mVehicle.userCanWatchOnlineVideo()){
            return;
        }

        // Order matters: the camera count is read first, showVideoOnlineViews then creates the
        // players that startAV indexes, and NetClient is set up before the channels start.
        fillVideoOnlineModalVariables();
        showVideoOnlineViews(true);
        startOnlineVideoStreams();
        startAV();
        setCorrectVideoManageButton();
    }

    private void fillVideoOnlineModalVariables(){
        mDevIdno = mVehicle.cmsData.devId;
        mJSession = mVehicle.cmsData.apiKey;
        mCamQty = mVehicle.cmsData.getCamQty();
    }

    private void startOnlineVideoStreams(){
        initCMSNetClient();
    }

    private void initCMSNetClient() {
        // NetClient gets the app's external files directory, with a trailing slash, as its working
        // path.
        String strFilePath = mContext.getExternalFilesDir("").getAbsolutePath() + "/";
        mNetClient = new NetClient();
        NetClient.Initialize(strFilePath);
        mNetClient.SetJniEnv();
        NetClient.SetSession(mJSession);

        mServer = "video-server.example";
        updateServer();
    }

    private void startAV() {
        prbVideoView.setVisibility(View.VISIBLE);
        if (!mIsStartAV) {
            // Camera i is bound to channel name "CH" + i, so three cameras start CH0, CH1 and CH2.
            for(int i = 0; i < mCamQty; i++) {
                String channel = "CH" + i;
                mRealPlay[i].setViewInfo(mDevIdno, mDevIdno, i, channel, 0);
                mRealPlay[i].StartAV(false, true);
            }
            mIsStartAV = true;
        }
    }

    private void setCorrectVideoManageButton() {
        ImageButton button = mParentActivity.findViewById(R.id.btn_manage_video_online);
        // Shows the stop icon while playing and the play icon otherwise.
        int img = mIsStartAV
                ? R.drawable.btn_video_stop
                : R.drawable.btn_video_play
                ;
        button.setBackground(getResources().getDrawable(img));
    }
    private void setCorrectMicrophoneManageButton() {
        ImageButton button = mParentActivity.findViewById(R.id.btn_mic_video_online);
        // With no talkback running the icon offers the microphone; while talking it shows the
        // no-microphone icon.
        int img = mTalkback == null
                ? R.drawable.mic
                : R.drawable.no_mic
                ;
        button.setBackground(getResources().getDrawable(img));
    }

    private void setCorrectScreenSizeButtonButton() {
        ImageButton button = mParentActivity.findViewById(R.id.btn_big_screen_video_online);
        int img = mIsScreenPortrait
                ? R.drawable.full_size
                : R.drawable.half_size
                ;
        button.setBackground(getResources().getDrawable(img));
    }

    private void setCorrectMonitorButton() {
        ImageButton button = mParentActivity.findViewById(R.id.btn_sound_video_online);
        // The same icon is used in both monitor states.
        int img = R.drawable.sound;
        button.setBackground(getResources().getDrawable(img));
    }

    protected void onMonitorStart() {

        // Only one Monitor exists at a time, and nothing starts if updateServer rejects the
        // settings. Channel mask 0 is passed unchanged to startMonitor.
        if (null == mMonitor) {
            if (!updateServer())
                return;

            mMonitor = new Monitor();
            int channelMask = 0;

            mMonitor.startMonitor(mDevIdno, channelMask);
        }
    }

    protected void onMonitorStop() {

        if (null != mMonitor) {
            mMonitor.stopMonitor();
            // Nulling the field is what onClick uses to decide that the next press starts
            // monitoring again.
            mMonitor = null;
        }
    }

    protected boolean updateServer() {

        // Both a server and a device id are required. Otherwise a toast is shown, and false tells
        // the audio start methods to give up.
        if (mServer.isEmpty() || mDevIdno.isEmpty()) {
            Toast.makeText(mContext, "server or devidno is empty", Toast.LENGTH_SHORT).show();
            return false;
        }

        /*保存服务器地址信息*/
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("Server",mServer);
        editor.putString("DevIDNO", mDevIdno);
        // commit writes the preferences synchronously before NetClient is pointed at the server.
        editor.commit();

        // Passes the same server twice, with port 6605, to NetClient's directory-server setting.
        NetClient.SetDirSvr(mServer, mServer, 6605, 0);
        m_Login = true;

        return true;
    }

    private void showVideoOnlineViews(boolean show){
        // Showing needs a vehicle; hiding works without one.
        if(show && mVehicle == null){
            return;
        }
        if (show) {
            layout.setVisibility(View.VISIBLE);

            mRealPlay = new RealPlay[mCamQty];
            // Only the first four players get a VideoView; players for camera index 4 and up are
            // created without one.
            for(int i = 0; i < mCamQty; i++) {
                mRealPlay[i] = new RealPlay(mContext);

                if(i == 0){
                    mRealPlay[i].setVideoView(mVideoImage0);
                }
                else if(i == 1){
                    mRealPlay[i].setVideoView(mVideoImage1);
                }
                else if(i == 2){
                    mRealPlay[i].setVideoView(mVideoImage2);
                }
                else if(i == 3){
                    mRealPlay[i].setVideoView(mVideoImage3);
                }

            }

            setTopVideoOnlineConstraintForPortrait();
        }
        else {
            layout.setVisibility(View.GONE);
        }
    }

    private void setTopVideoOnlineConstraintForLandScape() {
        ConstraintLayout conLayout = mParentActivity.findViewById(R.id.main);

        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(conLayout);
        TransitionManager.beginDelayedTransition(conLayout);
        // In landscape the top margin is dropped, so the panel's top sits on the map's top,
        // animated by the delayed transition.
        constraints.clear(R.id.ll_video_online_panel, ConstraintSet.TOP);
        constraints.setMargin(R.id.ll_video_online_panel, ConstraintSet.TOP, 0);

        constraints.connect(R.id.ll_video_online_panel, ConstraintSet.TOP, R.id.rr_map, ConstraintSet.TOP);

        constraints.applyTo(conLayout);
    }

    private void setTopVideoOnlineConstraintForPortrait() {
        // Cameras are laid out two per row. For example, 3 cameras give ceil(1.5) = 2 rows, so the
        // second row (layout_video23) is shown, while 2 cameras give 1 row and it is hidden.
        int halfCamQty = (int) Math.ceil(mCamQty / 2.0);
        if(halfCamQty > 1){
            mParentActivity.findViewById(R.id.layout_video23).setVisibility(VISIBLE);
        }
        else {
            mParentActivity.findViewById(R.id.layout_video23).setVisibility(GONE);
        }
        ConstraintLayout videoOnlineLayout = mParentActivity.findViewById(R.id.ll_video_online_panel);
        // Measuring with spec 0, which is UNSPECIFIED, yields the panel's natural height after the
        // row visibility set above.
        videoOnlineLayout.measure(0,0);

        mVideoRowHeight = videoOnlineLayout.getMeasuredHeight();

        ConstraintLayout conLayout = mParentActivity.findViewById(R.id.main);

        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(conLayout);
        TransitionManager.beginDelayedTransition(conLayout);
        constraints.clear(R.id.ll_video_online_panel, ConstraintSet.TOP);
        // The top margin is the screen height minus the panel height, e.g. 1920 − 600 = 1320 px,
        // so the panel sits that far below the map's top.
        constraints.setMargin(R.id.ll_video_online_panel, ConstraintSet.TOP, mParentActivity.screenHeight - mVideoRowHeight);

        constraints.connect(R.id.ll_video_online_panel, ConstraintSet.TOP, R.id.rr_map, ConstraintSet.TOP);

        constraints.applyTo(conLayout);
    }

    public void StopAV() {
        prbVideoView.setVisibility(View.GONE);
        // Players are stopped, along with any recording, only if they were started; the flag is
        // cleared in any case.
        if (mIsStartAV) {
            for(int i = 0; i < mCamQty; i++) {
                mRealPlay[i].StopAV();
                mRealPlay[i].stopRecord();
            }

        }
        mIsStartAV = false;
    }

    protected void onTalkStart() {

        // Same pattern as onMonitorStart: a single Talkback, created only after updateServer
        // succeeds.
        if (null == mTalkback) {
            if (!updateServer())
                return;

            mTalkback = new Talkback();

            int channelMask = 0;

            mTalkback.startTalkback(mDevIdno, channelMask);
        }
    }

    protected void onTalkStop() {
        if (null != mTalkback) {
            mTalkback.stopTalkback();
            mTalkback = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_big_screen_video_online:
                // Orientation and constraints switch first, then the flag flips, so
                // setCorrectScreenSizeButtonButton sees the new state.
                if(mIsScreenPortrait){
                    mParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    setTopVideoOnlineConstraintForLandScape();
                }
                else {
                    mParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    setTopVideoOnlineConstraintForPortrait();
                }
                mIsScreenPortrait = !mIsScreenPortrait;
                setCorrectScreenSizeButtonButton();
                break;

            case R.id.btn_manage_video_online:
                // Restarting calls startOnlineVideoStreams again, which creates a new NetClient,
                // and startAV then reuses the existing players.
                if (mIsStartAV) StopAV();
                else {
                    startOnlineVideoStreams();
                    startAV();
                }
                setCorrectVideoManageButton();
                break;
            case R.id.btn_mic_video_online:
                if (mTalkback == null) onTalkStart();
                else onTalkStop();

                setCorrectMicrophoneManageButton();
                break;

            case R.id.btn_sound_video_online:
                if(mMonitor == null) onMonitorStart();
                else onMonitorStop();

                setCorrectMonitorButton();
                break;
        }
    }

    /**
     * Must be called before startVideoOnlineRoutine, which reads the camera data from this
     * vehicle.
     */
    public void setVehicle(Vehicle vehicle) {
        mVehicle = vehicle;
    }
}
