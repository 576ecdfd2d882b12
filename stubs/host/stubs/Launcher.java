/*
 * The start command's launcher. Robolectric, the app's host here, starts MainActivity with no saved
 * wheel, beside the wheel stand-in and the update service stand-in (serving stubs/firmware); the app
 * finds the wheel, connects and reads, and this prints what the settings screen shows.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltalor.ipsapp.MainActivity;
import com.caltalor.ipsapp.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HttpServer service = UpdateService.start(activity.getString(R.string.bmsservice_url), new File("stubs/firmware"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Connected to " + activity.getSharedPreferences("BLE_Device", 0).getString("DeviceName", "") + "; the settings screen shows:");
        print((ViewGroup) activity.findViewById(R.id.parent));
        service.stop(0);
    }

    private static void print(ViewGroup group) {
        String label = "";
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup)
                print((ViewGroup) child);
            else if (child instanceof TextView && child.getId() == View.NO_ID)
                label = ((TextView) child).getText().toString();
            else if (child instanceof TextView)
                System.out.printf("  %-20s %-22s %s%n", child.getResources().getResourceEntryName(child.getId()), label, ((TextView) child).getText());
        }
    }
}
