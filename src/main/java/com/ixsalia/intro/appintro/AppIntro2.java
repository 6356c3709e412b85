/*
 * Base activity for a swipeable intro: onCreate wires the ViewPager, an adapter over the slides
 * list, the page listener and the button, and only then calls the subclass's init, so addSlide can
 * already use the adapter and views. updateControls redraws the dot row and the button text after
 * each added slide and each page change.
 */
package com.ixsalia.intro.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixsalia.infrastructure.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页基类：左右滑动的若干页，底部是页码圆点和“下一页 / 开始使用”按钮。
 * 子类在 init() 中 addSlide() 加页；最后一页点按钮时调用 onDonePressed()。
 * init() 之后一页也没有时直接调用 onDonePressed()。
 */
public abstract class AppIntro2 extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private LinearLayout indicator;
    private TextView nextButton;
    private FragmentPagerAdapter adapter;

    public abstract void init(@Nullable Bundle savedInstanceState);

    public abstract void onDonePressed();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_app_intro);
        pager = findViewById(R.id.intro_pager);
        indicator = findViewById(R.id.intro_indicator);
        nextButton = findViewById(R.id.intro_next);

        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible slide reach the resumed
        // state; the adapter hands out the same Fragment objects held in slides.
        adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateControls();
            }
        });
        nextButton.setOnClickListener(v -> {
            int current = pager.getCurrentItem();
            // With three slides, pages 0 and 1 move forward and page 2 ends the intro.
            if (current < slides.size() - 1) {
                pager.setCurrentItem(current + 1, true);
            } else {
                onDonePressed();
            }
        });

        init(savedInstanceState);
        // If init already finished the activity, the empty-slide shortcut is skipped so
        // onDonePressed is not called on a closing activity.
        if (isFinishing()) {
            return;
        }
        if (slides.isEmpty()) {
            onDonePressed();
        }
    }

    public void addSlide(@NonNull Fragment fragment) {
        slides.add(fragment);
        // Must follow the list change so the pager sees the new count; addSlide therefore works
        // only after onCreate has created the adapter, such as from init.
        adapter.notifyDataSetChanged();
        updateControls();
    }

    private void updateControls() {
        int count = slides.size();
        int current = pager.getCurrentItem();
        // Dots are rebuilt from scratch on each call, one per slide, with the current page using
        // the selected drawable.
        indicator.removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.ui_intro_dot_size);
        for (int i = 0; i < count; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Half the dot size on each side gives a gap of one dot size between neighbours.
            params.leftMargin = size / 2;
            params.rightMargin = size / 2;
            dot.setLayoutParams(params);
            dot.setBackgroundResource(i == current ? R.drawable.ui_intro_dot_selected : R.drawable.ui_intro_dot);
            indicator.addView(dot);
        }
        // 只有一页时不显示圆点
        indicator.setVisibility(count > 1 ? View.VISIBLE : View.INVISIBLE);
        // The done text shows on the last page; with one slide that is page 0.
        nextButton.setText(current >= count - 1 ? R.string.ui_intro_done : R.string.ui_intro_next);
    }
}
