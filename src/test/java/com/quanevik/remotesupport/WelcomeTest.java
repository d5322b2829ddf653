/*
 * Checks the first start and later starts. On first start the welcome screen has two slides, Next
 * moves to the second and takes the start label, and a second press opens the landing screen and
 * finishes the welcome screen. A later start finishes at once and goes to the landing screen.
 */
package com.quanevik.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;

public class WelcomeTest extends AppTest {

	@Test
	public void firstStartShowsTheSlidesAndLaterStartsTheLandingScreen() {
		Activity welcome = startTheApp();
		assertTrue(welcome instanceof WelcomeActivity);
		ViewPager2 slides = welcome.findViewById(R.id.view_pager);
		assertEquals(2, slides.getAdapter().getItemCount());
		assertEquals(0, slides.getCurrentItem());

		click(welcome, R.id.btn_next);
		assertEquals(1, slides.getCurrentItem());
		assertEquals(welcome.getString(R.string.startButtom), text(welcome, R.id.btn_next));

		click(welcome, R.id.btn_next);
		next(LandingActivity.class);
		assertTrue(welcome.isFinishing());

		Activity later = startTheApp();
		assertTrue(later.isFinishing());
		next(LandingActivity.class);
	}
}
