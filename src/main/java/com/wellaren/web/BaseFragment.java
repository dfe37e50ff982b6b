package com.wellaren.web;

import android.support.v4.app.Fragment;

/**
 * The fragments that MainActivity shows for a module.
 */
public abstract class BaseFragment extends Fragment {
}
