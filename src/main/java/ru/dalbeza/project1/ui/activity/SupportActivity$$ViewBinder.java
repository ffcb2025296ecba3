/*
 * Binds the five EditText fields of SupportActivity to their layout views by id, and releases them
 * again. bind looks up each view as required, so an id missing from the layout fails with a
 * message naming the field. unbind sets every field back to null. SupportActivity triggers this
 * through ButterKnife.unbind in onDestroy.
 */
package ru.dalbeza.project1.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import ru.dalbeza.project1.R;

public class SupportActivity$$ViewBinder<T extends SupportActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Each lookup's view is cast to the field's declared type before it is assigned.
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'mName'");
    target.mName = finder.castView(view, R.id.name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.phone, "field 'mPhone'");
    target.mPhone = finder.castView(view, R.id.phone, "field 'mPhone'");
    view = finder.findRequiredView(source, R.id.email, "field 'mEmail'");
    target.mEmail = finder.castView(view, R.id.email, "field 'mEmail'");
    view = finder.findRequiredView(source, R.id.tracker_number, "field 'mTrackerNumber'");
    target.mTrackerNumber = finder.castView(view, R.id.tracker_number, "field 'mTrackerNumber'");
    view = finder.findRequiredView(source, R.id.question, "field 'mQuestion'");
    target.mQuestion = finder.castView(view, R.id.question, "field 'mQuestion'");
  }

  /**
   * Clears each field reference bound above.
   */
  @Override public void unbind(T target) {
    target.mName = null;
    target.mPhone = null;
    target.mEmail = null;
    target.mTrackerNumber = null;
    target.mQuestion = null;
  }
}
