package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnevel.PathAwayPro.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: builds the manifest's launcher activity (or -Dapp.activity=...) and prints its
 * view tree. Surefire's default includes don't match it, so it runs only on request:
 * mvn -q test -Dtest=LaunchApp [-Dapp.activity=com.galnevel.PathAwayPro.Settings] [-Dapp.qualifiers=land]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		String qualifiers = System.getProperty("app.qualifiers");
		if(qualifiers != null)
			RuntimeEnvironment.setQualifiers(qualifiers);
		Intent intent;
		String name = System.getProperty("app.activity");
		if(name == null) {
			intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			name = intent.getComponent().getClassName();
		} else {
			intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
		}
		Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
		// the tracker and address-search stand-in, with the app's settings pointing at it
		StandInServer server = TestSupport.startTracker();
		try {
			Activity activity;
			if(cls == PathAwayPro.class) {
				// the trial screen it opens at start, gone past with "Try it"
				activity = TestSupport.startApp();
				System.out.println("trial screen: " + TestSupport.text(TestSupport.startTrial, R.id.status));
			} else {
				activity = Robolectric.buildActivity(cls, intent).setup().get();
			}
			View root = activity.getWindow().getDecorView();
			dump(root, "");
			System.out.println("launched " + name + ", screen " + root.getWidth() + "x" + root.getHeight());
		} finally {
			server.stop();
		}
	}

	static void dump(View v, String indent) {
		String text = (v instanceof TextView) ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + text);
		if(v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for(int i = 0; i < g.getChildCount(); i++)
				dump(g.getChildAt(i), indent + "  ");
		}
	}
}
