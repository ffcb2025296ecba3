package ru.dalbeza.project1;

/**
 * The app as Robolectric starts it for every test (robolectric.properties): App itself, with what the
 * Android system would do and Robolectric leaves out done first: its content providers created and
 * its own services bound.
 */
public class HostApp extends App {
    @Override
    public void onCreate() {
        Host.installProviders(this);
        Runnable createServices = Host.bindServices(this);
        super.onCreate();
        createServices.run();
    }
}
