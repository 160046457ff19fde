/*
 * Shows the app's version name on the about page. The inflated view is kept in rootView and reused
 * when the view is created again. The version text is set on every call, from UVersionUtil's
 * version name through the text_version format string.
 */
package com.ralnerix.wrist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramevia.uuttools.UVersionUtil;

/**
 * About page
 */

/**
 * 关于页面
 */
public class AboutFragment extends BaseFragment {
    private View rootView;
    private TextView versionText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_about, container, false);
        }

        versionText = (TextView) rootView.findViewById(R.id.textversion);
        UVersionUtil versionUtil = new UVersionUtil(getActivity());
        versionText.setText(getString(R.string.text_version, versionUtil.getVersionName()));
        return rootView;
    }
}
