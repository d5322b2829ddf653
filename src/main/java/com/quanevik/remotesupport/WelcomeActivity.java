/*
 * Shows a two-slide welcome pager on first launch, then hands over to LandingActivity. onCreate
 * checks PrefManager's first-launch flag and, once it is cleared, goes straight to the landing
 * screen. init fills layouts, the array that drives the adapter, the dot row and the last-page
 * check, so it must be set before any of those are used. The page callback redraws the dots and
 * relabels the next button. The button advances one page or, on the last page, clears the flag and
 * opens LandingActivity.
 */
package com.quanevik.remotesupport;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.quanevik.remotesupport.utils.PrefManager;

/**
 * This class manages the welcome screen (the slides shown to
 * first-time users)
 */
public class WelcomeActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    private ViewsSliderAdapter mAdapter;
    private TextView[] dots;
    private int[] layouts;
    private Button btnNext;

    private PrefManager prefManager;


    /**
     * Each slide's layout resource id doubles as its view type, so onCreateViewHolder can inflate
     * it directly. The slides carry no data, which is why onBindViewHolder is empty.
     */
    public class ViewsSliderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        public class SliderViewHolder extends RecyclerView.ViewHolder {
            public SliderViewHolder(View itemView) {
                super(itemView);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View slideView = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);
            return new SliderViewHolder(slideView);
        }

        @Override
        public int getItemViewType(int position) {
            // For example, position 1 returns R.layout.welcome_slide2, and that id reaches
            // onCreateViewHolder as viewType.
            return layouts[position];
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return layouts.length;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checking for first time launch - before calling setContentView()
        prefManager = new PrefManager(this);
        // launchHomeScreen also clears the first-launch flag and finishes this activity.
        if (!prefManager.isFirstTimeLaunch()) {
            launchHomeScreen();
            finish();
        }

        setContentView(R.layout.activity_welcome);

        init();
    }

    private void init() {

        // layouts of all welcome sliders
        layouts = new int[]{
                R.layout.welcome_slide1,
                R.layout.welcome_slide2
        };

        // adding bottom dots
        addBottomDots(0);


        mAdapter = new ViewsSliderAdapter();

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(mAdapter);
        viewPager.registerOnPageChangeCallback(pageChangeCallback);


        btnNext = findViewById(R.id.btn_next);

        btnNext.setOnClickListener(view -> {
            // checking for last page if last page home screen will be launched
            int current = getItem(+1);
            // current is the index of the next page: with two layouts, page 0 gives 1 and moves
            // on, while page 1 gives 2, which fails the check and launches the landing screen.
            if (current < layouts.length) {
                // move to next screen
                viewPager.setCurrentItem(current);
            } else {
                launchHomeScreen();
            }
        });
    }

    /**
     * Rebuilds every dot on each call, removing the old ones first, colours them all dark and then
     * highlights currentPage only if it is within range.
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[layouts.length];

        LinearLayout dotsLayout = findViewById(R.id.layoutDots);
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(40);
            dots[i].setTextColor(getResources().getColor(R.color.dot_dark));
            dotsLayout.addView(dots[i]);
        }
        dotsLayout.requestLayout();
        if (dots.length > currentPage) {
            dots[currentPage].setTextColor(getResources().getColor(R.color.dot_light));
        }
    }

    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    private void launchHomeScreen() {
        // Clearing the flag first makes later launches skip the pager; finish removes the welcome
        // screen from the back stack.
        prefManager.setFirstTimeLaunch(false);
        startActivity(new Intent(this, LandingActivity.class));
        finish();
    }


    //  viewpager change listener
    final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            addBottomDots(position);

            // changing the next button text
            if (position == layouts.length - 1) {
                // last page. show the start text
                btnNext.setText(getString(R.string.startButtom));
            } else {
                // still pages are left
                btnNext.setText(getString(R.string.next));
            }
        }
    };
}
