/*
 * Shows the FAQ layout and turns one TextView into a tappable privacy-policy link built from an
 * HTML anchor. The link opens because the text is a Spanned holding a URLSpan and the view uses
 * LinkMovementMethod.
 */
package com.solveno.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solveno.addabaji.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FAQFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FAQFragment extends Fragment {


    public FAQFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_faq, container, false);
        Spanned sp= null;
        // API 24 added the flags overload and deprecated the one-argument form;
        // FROM_HTML_MODE_LEGACY keeps the older parsing, so both branches give the same text.
        if (Build.VERSION.SDK_INT >= 24) {
            sp = Html.fromHtml( "<a href=\"http://api.sample-host.example/app/privacypolicy\">Please click here to see privacy and policy</a>", Html.FROM_HTML_MODE_LEGACY);
        } else {
            sp = Html.fromHtml("<a href=\"http://api.sample-host.example/app/privacypolicy\">Please click here to see privacy and policy</a>");
        }
        TextView textview_privacy_link=(TextView) view.findViewById(R.id.textview_privacy_link);

        textview_privacy_link.setText(sp);
        // Without this movement method the link would display, but tapping it would not open it.
        textview_privacy_link.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Sets an empty activity title each time this screen resumes.
        getActivity().setTitle("");
    }

    public static FAQFragment newInstance() {
        FAQFragment fragment = new FAQFragment();
        return fragment;
    }

}
