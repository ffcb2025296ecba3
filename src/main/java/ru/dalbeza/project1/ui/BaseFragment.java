package ru.dalbeza.project1.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

/**
 * Base for fragments: inflates the layout the subclass names in getFragmentLayout and binds its
 * ButterKnife fields to it, the same way BaseActivity binds after setContentView. Subclasses that
 * build their views themselves override onCreateView.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Layout inflated by onCreateView.
     */
    protected abstract int getFragmentLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getFragmentLayout(), container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }
}
