// Stands in for the phone's launcher, on Robolectric (the host here): a tap on the app's icon. It sets up the phone
// (Play services installed, Bluetooth and location on) and, from system properties, the user's state through the
// stand-ins' and the app's own APIs; starts the manifest's launcher activity with the real FiloApp, lets time pass,
// follows the activities the app starts, and reports the screen it ends on: class, visible texts, a PNG in target/.
// Not a test (surefire never runs it): run by its main, see README.
package com.galdera.filo.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.constantValue.FiloType;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(PhoneRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Robolectric's main thread is no daemon: exit, or exec:java waits for it for ever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phone(app);
        // -Dfilo.user=EMAIL:PASSWORD: an account made and signed in with the Firebase Auth stand-in.
        String user = System.getProperty("filo.user");
        if (user != null) {
            String[] account = user.split(":", 2);
            FirebaseAuth.getInstance().createUserWithEmailAndPassword(account[0], account[1]);
        }
        // -Dfilo.consent=true: terms and privacy accepted, stored as the app's consent dialogs store them.
        if (Boolean.getBoolean("filo.consent")) {
            SettingPreference.getInstance().saveAcceptedTermConditionTemp(app);
            SettingPreference.getInstance().saveAcceptedPrivacyTemp(app);
            if (FirebaseAuth.getInstance().getUid() != null)
                SettingPreference.getInstance().savePrivacyPolicyAccepted(app, FirebaseAuth.getInstance().getUid());
        }
        // -Dfilo.tags=NAME[:CATEGORY],...: tags stored through the app's Repository, as pairing stores them.
        String tags = System.getProperty("filo.tags", "");
        int n = 0;
        for (String tag : tags.isEmpty() ? new String[0] : tags.split(",")) {
            String[] nameCategory = tag.split(":");
            Filo filo = new Filo();
            filo.setAddress(String.format("F1:10:00:00:00:%02X", ++n));
            filo.setName(nameCategory[0]);
            filo.setCategory(nameCategory.length > 1 ? Integer.parseInt(nameCategory[1]) : 0);
            filo.setType(FiloType.FILO);
            // With no user signed in, the empty user id: the app's ownerless tag, given to whoever logs in.
            filo.setUserId(FirebaseAuth.getInstance().getUid() != null ? FirebaseAuth.getInstance().getUid() : "");
            filo.setActivateTime(System.currentTimeMillis());
            Repository.getInstance(app).saveValueAtSetup(filo);
        }

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        for (int started = 0; next != null && started < 10; started++) {
            System.out.println("AppStart: start " + next.getComponent().getClassName());
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            next = shadowOf(app).getNextStartedActivity();
        }

        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        visibleTexts(root, texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A dialog shown over the screen: its own window, drawn centred over the dimmed screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View window = dialog.getWindow().getDecorView();
            visibleTexts(window, texts);
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.setMatrix(null);
        }
        System.out.println("AppStart: screen " + screen.getClass().getName() + (screen.isFinishing() ? " (finishing)" : ""));
        System.out.println("AppStart: texts " + texts);
        String png = "target/start-" + screen.getClass().getSimpleName() + ".png";
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppStart: png " + png);
    }

    /** The phone's part: Play services installed, Bluetooth and location on, and what the user allowed. */
    private static void phone(Application app) {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // -Dfilo.granted=true: the location permissions the setup wizard asks for, granted.
        if (Boolean.getBoolean("filo.granted"))
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getWidth() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
