/*
 * Robolectric tests of a vehicle's DVR video. Each test adds an account and a paid vehicle to the
 * shared server, sets which files and contents NetClient reports for the device, and signs in. It
 * then taps the vehicle's map marker and drives the online or archive video panels. Helpers poll
 * through waitUntil for the map, searches, downloads and the sound thread, and they read button
 * icons through Robolectric shadows of the background drawables.
 */
package ru.dalbeza.project1.jobs;

import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.renvonia.gviewer.NetClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.controls.VideoChannelPicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DVR video of a vehicle, through the video SDK's stand-in. */
public class VideoTest extends JobTest {

    /**
     * Sets up account vera with one paid vehicle whose last position, a minute old, is at latitude
     * 55.75, the value selectOnMap(home) looks for. A null devId leaves the vehicle without a DVR;
     * otherwise the DVR gets the two cameras front and cabin.
     */
    private int vehicleWithDvr(String devId) {
        server.addAccount("vera", "pw", "Vera", null);
        int id = server.addVehicle("vera", "Bus", "Bus");
        server.addPosition(id, System.currentTimeMillis() - 60000, 55.75, 37.61, 0, 0);
        server.setPaid(id, true);
        if (devId != null) server.addDvr(id, devId, "front,cabin");
        return id;
    }

    /** Taps the vehicle's marker on the home screen's map, as a user selects it. */
    private void selectOnMap(VehicleListActivity home) {
        selectOnMap(home, 55.75);
    }

    /** Taps the marker at that latitude. */
    private void selectOnMap(VehicleListActivity home, double latitude) {
        // One-element arrays hold the map and the marker because the polling lambda can only
        // assign into effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        Marker[] marker = new Marker[1];
        waitUntil("the map", () -> {
            SupportMapFragment f = find(home.getSupportFragmentManager());
            // getMapAsync is asked again on each poll until a map comes back, since early polls
            // may find no fragment yet.
            if (f != null) f.getMapAsync(m -> map[0] = m);
            // Latitudes are compared exactly, which matches because callers pass the same double
            // literal that was given to addPosition.
            if (map[0] != null) map[0].getMarkers().stream().filter(m -> m.getPosition().latitude == latitude).findFirst().ifPresent(m -> marker[0] = m);
            return marker[0] != null;
        });
        map[0].clickMarker(marker[0]);
        // Waiting for the bottom row of buttons makes sure the selection has been applied before
        // callers check the video buttons.
        waitUntil("the vehicle's buttons", () -> home.findViewById(R.id.lineVehicleButtonBottomRow).getVisibility() == View.VISIBLE);
    }

    /**
     * Searches depth-first through each fragment and its child fragments, so a map nested inside
     * another fragment is found; returning null makes the caller's wait poll again.
     */
    private static SupportMapFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SupportMapFragment) return (SupportMapFragment) f;
            SupportMapFragment inner = find(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    @Test
    public void onlineVideoShowsTheCamerasAndItsButtonsStopTalkListenAndGoFullScreen() throws Exception {
        vehicleWithDvr("DVR5");
        VehicleListActivity home = signIn("vera", "pw");
        selectOnMap(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_video_online).getVisibility());
        click(home, R.id.btn_video_online);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_video_online_panel).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.imageView0).getVisibility());
        // Once opened the stream is playing, so the manage button shows stop; each press swaps
        // stop and play, and stopping hides the progress bar.
        assertEquals(R.drawable.btn_video_stop, icon(home, R.id.btn_manage_video_online));
        click(home, R.id.btn_manage_video_online);
        assertEquals(R.drawable.btn_video_play, icon(home, R.id.btn_manage_video_online));
        assertEquals(View.GONE, home.findViewById(R.id.video_prb).getVisibility());
        click(home, R.id.btn_manage_video_online);
        assertEquals(R.drawable.btn_video_stop, icon(home, R.id.btn_manage_video_online));
        // Talk: the icon offers to end it, and again to start it.
        click(home, R.id.btn_mic_video_online);
        assertEquals(R.drawable.no_mic, icon(home, R.id.btn_mic_video_online));
        click(home, R.id.btn_mic_video_online);
        assertEquals(R.drawable.mic, icon(home, R.id.btn_mic_video_online));
        // Listen: the monitor's sound thread runs until it is pressed again.
        click(home, R.id.btn_sound_video_online);
        assertTrue(soundThreadRuns());
        click(home, R.id.btn_sound_video_online);
        // The thread's end is polled for rather than asserted at once, as it need not have
        // finished when the click returns.
        waitUntil("the sound thread's end", () -> !soundThreadRuns());
        // Full screen turns the screen to landscape, and back.
        click(home, R.id.btn_big_screen_video_online);
        // Full screen requests landscape, and pressing again requests portrait explicitly rather
        // than leaving the orientation unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.getRequestedOrientation());
        assertEquals(R.drawable.half_size, icon(home, R.id.btn_big_screen_video_online));
        click(home, R.id.btn_big_screen_video_online);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
    }

    /**
     * Gives the drawable resource the button's background was inflated from, via Robolectric's
     * drawable shadow, so icons are compared by resource id.
     */
    private static int icon(VehicleListActivity home, int button) {
        return shadowOf(home.findViewById(button).getBackground()).getCreatedFromResId();
    }

    /**
     * Scans every live thread for a class name ending in Monitor$AudioPlayThread, matching by name
     * because the class is not referenced directly.
     */
    private static boolean soundThreadRuns() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && t.getClass().getName().endsWith("Monitor$AudioPlayThread"));
    }

    @Test
    public void playOnARecordingStartsItsPlaybackAndAgainStopsIt() throws Exception {
        vehicleWithDvr("DVR4");
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; today's date is used so that the day's
        // search finds the file.
        String day = today.get(Calendar.YEAR) + ";" + (today.get(Calendar.MONTH) + 1) + ";" + today.get(Calendar.DAY_OF_MONTH);
        NetClient.setDeviceFiles("DVR4", "front1;" + day + ";3600;3900;0;0;1024;2;1;0;1;0;0;0;0");
        VehicleListActivity home = signIn("vera", "pw");
        selectOnMap(home);
        click(home, R.id.btn_video_arch);
        ListView list = home.findViewById(R.id.lv_record);
        waitUntil("the recording", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvSelectFile).getVisibility());
        playButton(list).performClick();
        // Idling the main looper runs the UI work the click posted before the assertions read the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        // The player shows its progress instead of "select a file", and the row offers to stop.
        assertEquals(View.VISIBLE, home.findViewById(R.id.video_archive_prb).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tvSelectFile).getVisibility());
        assertEquals(R.drawable.stop_video, shadowOf(playButton(list).getBackground()).getCreatedFromResId());
        playButton(list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvSelectFile).getVisibility());
        assertEquals(R.drawable.play_video, shadowOf(playButton(list).getBackground()).getCreatedFromResId());
    }

    /** The first row's play button, as the list binds it. */
    private static View playButton(ListView list) {
        // A null convertView makes the adapter build a fresh row from its current data, so the
        // button reflects the row's present state.
        return list.getAdapter().getView(0, null, list).findViewById(R.id.btn_video_file_play);
    }

    @Test
    public void downloadSavesTheRecordingInTheAppsFolder() throws Exception {
        vehicleWithDvr("DVR6");
        Calendar today = Calendar.getInstance();
        String day = today.get(Calendar.YEAR) + ";" + (today.get(Calendar.MONTH) + 1) + ";" + today.get(Calendar.DAY_OF_MONTH);
        NetClient.setDeviceFiles("DVR6", "front1;" + day + ";3600;3900;0;0;1024;2;1;0;1;0;0;0;0");
        byte[] content = "recorded frames".getBytes("UTF-8");
        NetClient.setFileContent("DVR6", "front1", content);
        VehicleListActivity home = signIn("vera", "pw");
        selectOnMap(home);
        click(home, R.id.btn_video_arch);
        ListView list = home.findViewById(R.id.lv_record);
        waitUntil("the recording", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_download_video_file).performClick();
        waitUntil("the download's end", () -> ShadowToast.showedToast(home.getString(R.string.download_video_successed)));
        // %tF formats the Calendar as yyyy-MM-dd, which names both the day folder and the start of
        // the file name.
        String date = String.format("%tF", today);
        // The folder name repeats the device id; 010000-010500 matches the recording's 3600 and
        // 3900 seconds, that is 01:00:00 to 01:05:00.
        File saved = new File(Environment.getExternalStorageDirectory(), "gStorage/pbdownload/DVR6(DVR6)/" + date + "/" + date + "-010000-010500");
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void archiveListsTheDaysRecordingsAndAChannelFiltersThem() throws Exception {
        vehicleWithDvr("DVR7");
        // A second vehicle at another latitude, with its own DVR8, checks that one vehicle's
        // archive does not list the other's recordings.
        int van = server.addVehicle("vera", "Van", "Van");
        server.addPosition(van, System.currentTimeMillis() - 60000, 59.93, 30.31, 0, 0);
        server.setPaid(van, true);
        server.addDvr(van, "DVR8", "front");
        Calendar today = Calendar.getInstance();
        String day = today.get(Calendar.YEAR) + ";" + (today.get(Calendar.MONTH) + 1) + ";" + today.get(Calendar.DAY_OF_MONTH);
        // Two recordings on DVR7; the cabin's runs from 7200 to 7500 seconds, 02:00 to 02:05.
        NetClient.setDeviceFiles("DVR7", "front1;" + day + ";3600;3900;0;0;1024;2;1;0;1;0;0;0;0",
                "cabin1;" + day + ";7200;7500;0;1;2048;2;1;0;2;0;0;0;0");
        NetClient.setDeviceFiles("DVR8", "vanfront;" + day + ";5400;5700;0;0;1024;2;1;0;1;0;0;0;0");
        VehicleListActivity home = signIn("vera", "pw");
        selectOnMap(home);
        click(home, R.id.btn_video_arch);
        ListView list = home.findViewById(R.id.lv_record);
        // Two rows, not three: the van's recording on DVR8 stays out of the bus's list.
        waitUntil("the recordings", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(home.getString(R.string.searching_video_finished_success), ShadowToast.getTextOfLatestToast());
        // Camera 2 (the cabin, channel 1) keeps only its recording; "all" brings both back.
        camButton(home, "2").performClick();
        waitUntil("the cabin's recording alone", () -> list.getAdapter().getCount() == 1);
        camButton(home, home.getString(R.string.all_cams)).performClick();
        waitUntil("both recordings", () -> list.getAdapter().getCount() == 2);
        // Opened again, the archive lists the two recordings once; the van's lists only its own.
        click(home, R.id.btn_video_arch);
        assertEquals(2, searchedRows(home));
        click(home, R.id.btn_video_arch);
        // Selecting the van at 59.93 makes the next archive search cover DVR8, which has one
        // recording.
        selectOnMap(home, 59.93);
        assertEquals(1, searchedRows(home));
    }

    /** Opens the archive of the selected vehicle and counts its rows once the search ends. */
    private int searchedRows(VehicleListActivity home) {
        click(home, R.id.btn_video_arch);
        // The success toast signals that the search has finished and the adapter is filled.
        waitUntil("the search's end", () -> home.getString(R.string.searching_video_finished_success).equals(ShadowToast.getTextOfLatestToast()));
        return ((ListView) home.findViewById(R.id.lv_record)).getAdapter().getCount();
    }

    /** The channel picker's button with this label. */
    private View camButton(VehicleListActivity home, String label) {
        VideoChannelPicker picker = home.findViewById(R.id.video_archive_channel_picker);
        View[] found = new View[1];
        // Polls until the picker has built its buttons; if two labels are equal, the last match
        // wins.
        waitUntil("the camera button " + label, () -> {
            for (int i = 0; i < picker.getChildCount(); i++) {
                View b = picker.getChildAt(i);
                if (label.equals(((TextView) b.findViewById(R.id.camName)).getText().toString())) found[0] = b;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aRowOfAChannelFilteredListDownloadsItsOwnRecording() throws Exception {
        vehicleWithDvr("DVR9");
        Calendar today = Calendar.getInstance();
        String day = today.get(Calendar.YEAR) + ";" + (today.get(Calendar.MONTH) + 1) + ";" + today.get(Calendar.DAY_OF_MONTH);
        NetClient.setDeviceFiles("DVR9", "front1;" + day + ";3600;3900;0;0;1024;2;1;0;1;0;0;0;0",
                "cabin1;" + day + ";7200;7500;0;1;2048;2;1;0;2;0;0;0;0");
        NetClient.setFileContent("DVR9", "front1", "front frames".getBytes("UTF-8"));
        byte[] cabin = "cabin frames".getBytes("UTF-8");
        NetClient.setFileContent("DVR9", "cabin1", cabin);
        VehicleListActivity home = signIn("vera", "pw");
        selectOnMap(home);
        click(home, R.id.btn_video_arch);
        ListView list = home.findViewById(R.id.lv_record);
        waitUntil("the recordings", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // With camera 2 picked, the only row is the cabin's recording (channel 1, 02:00-02:05).
        camButton(home, "2").performClick();
        waitUntil("the cabin's recording alone", () -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_download_video_file).performClick();
        waitUntil("the download's end", () -> ShadowToast.showedToast(home.getString(R.string.download_video_successed)));
        String date = String.format("%tF", today);
        File folder = new File(Environment.getExternalStorageDirectory(), "gStorage/pbdownload/DVR9(DVR9)/" + date);
        // The folder holds only the cabin's 02:00-02:05 file, so the filtered row downloaded its
        // own recording and not front1, the first row of the full list.
        assertArrayEquals(new String[] {date + "-020000-020500"}, folder.list());
        assertArrayEquals(cabin, Files.readAllBytes(new File(folder, date + "-020000-020500").toPath()));
    }

    @Test
    public void archiveSearchThatFindsNothingSaysSo() throws Exception {
        vehicleWithDvr("DVR3");
        // No file lines are given, so the device reports no recordings.
        NetClient.setDeviceFiles("DVR3");
        VehicleListActivity home = signIn("vera", "pw");
        selectOnMap(home);
        click(home, R.id.btn_video_arch);
        waitUntil("the search's end", () -> ShadowToast.showedToast(home.getString(R.string.searching_video_no_files)));
    }

    @Test
    public void aVehicleWithoutDvrOffersNoVideo() throws Exception {
        vehicleWithDvr(null);
        VehicleListActivity home = signIn("vera", "pw");
        selectOnMap(home);
        // Without a DVR, both the online and the archive buttons are gone.
        assertEquals(View.GONE, home.findViewById(R.id.btn_video_online).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.btn_video_arch).getVisibility());
        assertNotNull(home);
    }
}
