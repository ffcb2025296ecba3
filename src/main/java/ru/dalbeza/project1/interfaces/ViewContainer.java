/*
 * Abstracts any object that can look up an Android View by integer id.
 */
package ru.dalbeza.project1.interfaces;

import android.view.View;

public interface ViewContainer {

    View findViewById(int id);

}
