package ng.com.aajdnltd.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static MainActivity start() {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
  }

  static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        found.addAll(views(((ViewGroup) view).getChildAt(i), type));
    }
    return found;
  }

  static TextView text(MainActivity activity, String prefix) {
    for (TextView view : views(activity.getWindow().getDecorView(), TextView.class))
      if (view.getText().toString().startsWith(prefix)) return view;
    throw new AssertionError("No view reads " + prefix);
  }

  @Test public void launcherShowsWelcomeScreen() {
    MainActivity activity = start();
    View root = activity.getWindow().getDecorView();
    ImageView logo = views(root, ImageView.class).get(0);
    assertEquals(R.mipmap.ic_launcher, shadowOf(logo.getDrawable()).getCreatedFromResId());
    assertEquals("AAJDNLTD", text(activity, "AAJDNLTD").getText().toString());
    assertTrue(text(activity, "Customer  ") instanceof Button);
    assertTrue(text(activity, "Official  ") instanceof Button);
    assertTrue(views(root, WebView.class).isEmpty());
  }
}
