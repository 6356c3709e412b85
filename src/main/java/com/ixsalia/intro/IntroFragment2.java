/*
 * One intro slide built from its arguments Bundle: newInstance stores title, description and image
 * resource under the ARG keys, and onCreateView reads them back into the slide layout. Keeping the
 * values in the arguments lets them survive when the system recreates the fragment. The keys and
 * bindText are package-visible so IntroFragment3 reuses both the keys and the hide-when-empty
 * rule.
 */
package com.ixsalia.intro;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixsalia.infrastructure.R;

/**
 * 引导页的一页：一张图片，图片上方可有标题和说明（为空时不显示）。
 */
public class IntroFragment2 extends Fragment {
    static final String ARG_TITLE = "title";
    static final String ARG_DESCRIPTION = "description";
    static final String ARG_IMAGE = "image";

    public static IntroFragment2 newInstance(String title, String description, @DrawableRes int imageRes) {
        IntroFragment2 fragment = new IntroFragment2();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESCRIPTION, description);
        args.putInt(ARG_IMAGE, imageRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_intro_slide, container, false);
        // requireArguments throws if the fragment was created without newInstance and so has no
        // arguments.
        Bundle args = requireArguments();
        bindText((TextView) view.findViewById(R.id.intro_title), args.getString(ARG_TITLE));
        bindText((TextView) view.findViewById(R.id.intro_description), args.getString(ARG_DESCRIPTION));
        ((ImageView) view.findViewById(R.id.intro_image)).setImageResource(args.getInt(ARG_IMAGE));
        return view;
    }

    static void bindText(TextView textView, String text) {
        textView.setText(text);
        // GONE for null or empty text, so the slide leaves no space for a missing title or
        // description.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
