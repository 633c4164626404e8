/*
 * Shows the static fragment_fairness layout. It keeps no state, listeners or data loading, so
 * inflating in onCreateView is all it does.
 */
package com.draravex.esports786.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.draravex.esports786.R;

public class FairnessFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fairness, container, false);
    }
}
