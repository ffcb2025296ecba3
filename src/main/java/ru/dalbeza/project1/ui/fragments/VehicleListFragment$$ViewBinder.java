/*
 * Binds the fragment's recyclerView field: bind finds the required vehicle_recycle_view in the
 * source, casts it and assigns it, and unbind clears the field so the view is not held after
 * teardown.
 */
package ru.dalbeza.project1.ui.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import ru.dalbeza.project1.R;

public class VehicleListFragment$$ViewBinder<T extends ru.dalbeza.project1.ui.fragments.VehicleListFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.vehicle_recycle_view, "field 'recyclerView'");
        target.recyclerView = (RecyclerView) finder.castView(view, R.id.vehicle_recycle_view, "field 'recyclerView'");
    }

    @Override public void unbind(T target) {
        target.recyclerView = null;
    }
}
