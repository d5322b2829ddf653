package com.quanevik.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.quanevik.remotesupport.services.ScreenChunker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenChunkerTest {

	/** A white 200x130 frame with a red 6x6 square at each given top-left corner. */
	private static Bitmap frame(int... corners) {
		Bitmap bitmap = Bitmap.createBitmap(200, 130, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		for (int i = 0; i < corners.length; i += 2)
			for (int x = corners[i]; x < Math.min(200, corners[i] + 6); x++)
				for (int y = corners[i + 1]; y < Math.min(130, corners[i + 1] + 6); y++)
					bitmap.setPixel(x, y, Color.RED);
		return bitmap;
	}

	@Test
	public void wholeFrameFirstThenTheChangedTilesThenNothingForTheSameFrame() {
		ScreenChunker chunker = new ScreenChunker();
		assertEquals(new Rect(0, 0, 200, 130), chunker.updateWith(frame()));
		assertNull(chunker.updateWith(frame()));

		// one 64-pixel tile changes
		assertEquals(new Rect(64, 64, 128, 128), chunker.updateWith(frame(70, 100)));
		assertNull(chunker.updateWith(frame(70, 100)));

		// two changed tiles, one of them the narrow last one: their bounding box
		assertEquals(new Rect(0, 0, 200, 130), chunker.updateWith(frame(10, 10, 195, 128)));
		assertEquals(new Rect(64, 64, 200, 130), chunker.updateWith(frame(10, 10, 70, 100)));

		chunker.forceEntireUpload();
		assertEquals(new Rect(0, 0, 200, 130), chunker.updateWith(frame(10, 10, 70, 100)));
		assertNull(chunker.updateWith(frame(10, 10, 70, 100)));

		// the screen turns: the whole frame, then nothing for the same frame
		assertEquals(new Rect(0, 0, 130, 200), chunker.updateWith(Bitmap.createBitmap(130, 200, Bitmap.Config.ARGB_8888)));
		assertNull(chunker.updateWith(Bitmap.createBitmap(130, 200, Bitmap.Config.ARGB_8888)));
	}
}
