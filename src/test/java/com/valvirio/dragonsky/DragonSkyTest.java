/*
 * Robolectric test that the package's launch intent resolves to DragonSky and that the activity
 * comes up without closing itself.
 */
package com.valvirio.dragonsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DragonSkyTest {

	@Test
	public void launcherIntentStartsDragonSky() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(DragonSky.class.getName(), launch.getComponent().getClassName());
		// setup() drives the activity through create, start and resume, so a finishing activity
		// here would mean it ended itself during startup.
		Activity activity = Robolectric.buildActivity(DragonSky.class, launch).setup().get();
		assertFalse(activity.isFinishing());
	}
}
