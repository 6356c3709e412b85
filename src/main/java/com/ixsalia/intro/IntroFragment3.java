/*
 * Intro slide with an extra QR image and caption below the main image. It reuses IntroFragment2's
 * argument keys, slide layout and bindText, so both slide kinds have to keep those keys and view
 * ids in step, and it adds two keys of its own for the QR values.
 */
package com.ixsalia.intro;

import android.os.Bundle;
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
 * 带二维码的引导页：主图片，下方一张二维码和它的说明。二维码图片为 0 时不显示二维码，说明为空时不显示说明。
 */
public class IntroFragment3 extends Fragment {
    private static final String ARG_QR_IMAGE = "qr_image";
    private static final String ARG_QR_LABEL = "qr_label";

    public static IntroFragment3 newInstance(String title, String description, @DrawableRes int imageRes,
                                             @DrawableRes int qrImageRes, String qrLabel) {
        IntroFragment3 fragment = new IntroFragment3();
        Bundle args = new Bundle();
        // Same keys as IntroFragment2, so the shared title, description and image binding reads
        // them unchanged.
        args.putString(IntroFragment2.ARG_TITLE, title);
        args.putString(IntroFragment2.ARG_DESCRIPTION, description);
        args.putInt(IntroFragment2.ARG_IMAGE, imageRes);
        args.putInt(ARG_QR_IMAGE, qrImageRes);
        args.putString(ARG_QR_LABEL, qrLabel);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_intro_slide, container, false);
        Bundle args = requireArguments();
        IntroFragment2.bindText((TextView) view.findViewById(R.id.intro_title), args.getString(IntroFragment2.ARG_TITLE));
        IntroFragment2.bindText((TextView) view.findViewById(R.id.intro_description), args.getString(IntroFragment2.ARG_DESCRIPTION));
        ((ImageView) view.findViewById(R.id.intro_image)).setImageResource(args.getInt(IntroFragment2.ARG_IMAGE));

        ImageView qrImage = view.findViewById(R.id.intro_qr_image);
        // getInt gives 0 when the key is missing, which falls into the hidden branch.
        int qrImageRes = args.getInt(ARG_QR_IMAGE);
        if (qrImageRes != 0) {
            qrImage.setImageResource(qrImageRes);
            qrImage.setVisibility(View.VISIBLE);
        } else {
            // Set to GONE explicitly so a slide without a QR image leaves no space for it.
            qrImage.setVisibility(View.GONE);
        }
        IntroFragment2.bindText((TextView) view.findViewById(R.id.intro_qr_label), args.getString(ARG_QR_LABEL));
        return view;
    }
}
