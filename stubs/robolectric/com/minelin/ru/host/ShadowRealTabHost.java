package com.minelin.ru.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list and puts no indicator in the
 * TabWidget, while MainActivity reads its tabs back from the widget. Named in
 * robolectric.properties in its place, this one implements nothing, so TabHost runs its real code
 * as on a device.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	/** The same for the tab specs, whose indicators Robolectric's shadow keeps to itself. */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
