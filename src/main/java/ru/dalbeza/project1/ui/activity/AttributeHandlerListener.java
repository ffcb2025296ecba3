/*
 * Contract a host offers to attribute screens: setting the title, hiding the keyboard, opening an
 * edit view for a name and value, reading attributes and tracker types, updating an attribute, and
 * giving the vehicle id.
 */
package ru.dalbeza.project1.ui.activity;

import java.util.ArrayList;
import java.util.Map;

import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.models.TrackerType;

public interface AttributeHandlerListener {
    void setActionBarTitle(String title);

    void hideKeyboard();

    void showEditFragment(String attributeName, String attributeValue);

    Map<String, Attribute> getAttributes();

    Attribute getAttribute(String name);

    ArrayList<TrackerType> getTrackerTypes();

    /**
     * Takes the attribute name and its new value as strings.
     */
    void updateAttribute(final String name, final String value);

    int getVehicleId();
}
