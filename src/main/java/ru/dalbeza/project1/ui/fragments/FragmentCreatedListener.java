/*
 * Declares a one-method callback, onFragmentCreated, which takes no arguments and returns nothing.
 */
package ru.dalbeza.project1.ui.fragments;

public interface FragmentCreatedListener
{
    void onFragmentCreated();
}
