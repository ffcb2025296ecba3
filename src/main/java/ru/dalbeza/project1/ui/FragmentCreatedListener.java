/*
 * Callback with a single method meant to be called once a fragment has been created.
 */
package ru.dalbeza.project1.ui;

public interface FragmentCreatedListener {
    void onFragmentCreated();
}
