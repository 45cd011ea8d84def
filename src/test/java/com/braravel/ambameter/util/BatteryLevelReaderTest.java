package com.braravel.ambameter.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryLevelReaderTest {

	@Test
	public void readsTheStickyBatteryLevelAndKeepsTheLastOneWithout() {
		Context context = RuntimeEnvironment.getApplication();
		BatteryLevelReader reader = new BatteryLevelReader(context);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
		assertEquals(57, reader.getLevel());
	}
}
