package com.draravex.esports786.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.draravex.esports786.R;

/**
 * Shown in the deposit tab when no deposit method is enabled, or for the demo account.
 */
public class NoDepositMethodAvailabeFragment extends Fragment {

    public NoDepositMethodAvailabeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_deposit_method_available, container, false);
    }
}
