/*
 * Connects the activity's two view fields to their layout views and lets them go again. bind looks
 * up each view by id through the Finder, which fails if a required view is missing, and then casts
 * it to the field's type. The quoted field names are only used as descriptions in those failures.
 * unbind nulls both fields so the activity no longer holds the views.
 */
package ru.dalbeza.project1.ui.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import ru.dalbeza.project1.R;

public class NewVehicleActivity$$ViewBinder<T extends ru.dalbeza.project1.ui.activity.NewVehicleActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.new_vehicle_container, "field 'mContainer'");
    target.mContainer = (FrameLayout) finder.castView(view, R.id.new_vehicle_container, "field 'mContainer'");
    view = finder.findRequiredView(source, R.id.new_vehicle_exception_message, "field 'exceptionInfo'");
    target.exceptionInfo = (TextView) finder.castView(view, R.id.new_vehicle_exception_message, "field 'exceptionInfo'");
  }

  @Override public void unbind(T target) {
    target.mContainer = null;
    target.exceptionInfo = null;
  }
}
