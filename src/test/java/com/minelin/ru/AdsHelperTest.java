/*
 * Each case sets the screen's qualifiers, then reads the banner width AdsHelper picks; the
 * portrait and landscape forms of the same screen must give the same width.
 */
package com.minelin.ru;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsHelperTest {

	private static int widthOn(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		return AdsHelper.getBannerWidth(RuntimeEnvironment.getApplication());
	}

	@Test
	public void bannerWidthIsTheLargestListedWidthNotAboveTheShortSide() {
		assertEquals(720, widthOn("w360dp-h640dp-xhdpi"));
		assertEquals(720, widthOn("w640dp-h360dp-xhdpi"));
		assertEquals(540, widthOn("w300dp-h500dp-xhdpi"));
		assertEquals(1080, widthOn("w600dp-h960dp-xhdpi"));
		assertEquals(240, widthOn("w200dp-h300dp-mdpi"));
	}
}
