/*
 * Contract for models that export their fields as ContentValues.
 */
package ru.dalbeza.project1.models;

import android.content.ContentValues;

public interface Model {

    ContentValues getValues();

}
