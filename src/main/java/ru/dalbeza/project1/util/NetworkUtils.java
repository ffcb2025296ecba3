package ru.dalbeza.project1.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.dalbeza.project1.App;

/**
 * Process-wide view of the internet connection. Observers are told on the main thread each time
 * the system reports a connectivity change, and check isInternetAvailable themselves.
 */
public class NetworkUtils {
    private static volatile NetworkUtils instance;
    private static final Object lock = new Object();

    private final Context mContext;
    private final List<InternetObserver> mObservers = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Called after each connectivity change, on the main thread.
     */
    public interface InternetObserver {
        void internetStatusChanged();
    }

    private NetworkUtils(Context context) {
        mContext = context.getApplicationContext();
        // Registered once for the life of the process, so observers hear of changes whether or
        // not the location service is running.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyObservers();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static NetworkUtils getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) instance = new NetworkUtils(App.getInstance().getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * True when the active network is connected; no active network means offline.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Registering the same observer twice keeps one entry.
     */
    public void registerObserver(InternetObserver observer) {
        if (observer != null && !mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregisterObserver(InternetObserver observer) {
        mObservers.remove(observer);
    }

    private void notifyObservers() {
        // Observers include screens that touch their views, so they are always called on the
        // main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (InternetObserver observer : mObservers) {
                    observer.internetStatusChanged();
                }
            }
        });
    }

    /**
     * Reads the whole stream as text.
     */
    public static String convertStreamToString(InputStream is) {
        return Utils.convertStreamToString(is);
    }
}
