package com.lorlavio.sfa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlavio.sfa.env.EnvParams;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

/**
 * The host's part, as Android plays it under Robolectric: starts the backend stand-in, points the
 * app at it, launches activities through their controllers, opens what an activity starts and hands
 * results back. It presses and types as a user does and adds no behaviour.
 */
public class Host {
    public static final String USER = "jan";
    public static final String PASSWORD = "haslo123";

    public final BackendServer server;

    /**
     * The app's URLs follow whatever port the server reports, so every test gets its own server
     * and addresses.
     */
    public Host() throws Exception {
        server = BackendServer.start(0);
        // These are static, so each new Host repoints the whole app at its own server.
        EnvParams.MAIN_URL = "http://127.0.0.1:" + server.getPort();
        EnvParams.CRASH_URL = EnvParams.MAIN_URL + "/server.php";
        // A phone answers "0" for this setting when no mock location app is chosen.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        // A phone's shared storage has its Download folder.
        new File(android.os.Environment.getExternalStorageDirectory(), android.os.Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    public void stop() {
        server.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background threads post to it meanwhile. */
    public static boolean waitFor(BooleanSupplier condition) {
        // Gives up after 60 s, or at once if interrupted, and returns false instead of throwing.
        // Callers that ignore the result fail at their next assertion. The 10 ms sleep lets
        // background threads post between idles.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Keyed by activity instance. Only activities launched through start are here, so only those
     * can be a parent in runForResult.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        // Registered before setup, so the activity is in the map while its create, start and
        // resume run.
        CONTROLLERS.put(controller.get(), controller);
        controller.setup();
        idle();
        return controller.get();
    }

    public static ActivityController<? extends Activity> controller(Activity activity) {
        return CONTROLLERS.get(activity);
    }

    /** Opens the activity that {@code from} started last, as Android would; null if none. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        // Takes the intent off the started list, so a second call opens the next started activity
        // or returns null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            // Only explicit intents can be opened: the class comes from the component name.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return start(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the activity that {@code from} started for a result, waits until it finishes and hands its result back. */
    public static Activity runForResult(Activity from, java.util.function.Consumer<Activity> user) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // From must have been launched through start, or there is no controller to pause here.
        ActivityController<? extends Activity> parent = CONTROLLERS.get(from);
        // The same order Android follows: the parent stops before the child starts, and it
        // restarts and gets the result before it resumes.
        parent.pause().stop();
        Activity child;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
            child = start(cls, started.intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (user != null) {
            user.accept(child);
        }
        waitFor(child::isFinishing);
        // The child is torn down before the parent comes back, so it cannot touch the screen
        // afterwards.
        CONTROLLERS.remove(child).pause().stop().destroy();
        parent.restart();
        // Passing the started intent lets the shadow match the request code the parent used.
        shadowOf(from).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        parent.resume();
        idle();
        return child;
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void press(Dialog dialog, int whichButton) {
        ((AlertDialog) dialog).getButton(whichButton).performClick();
        idle();
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Logs in through the logon dialog that {@code synchro} shows and waits for the synchronisation to end. */
    public static void logIn(Activity synchro, String login, String password) {
        View view = dialog().findViewById(R.id.logonDialogLayout);
        type(view, R.id.logonDialogETLogin, login);
        type(view, R.id.logonDialogETPassword, password);
        click(view, R.id.logonDialogBTLogon);
        // Stops when the synchronisation screen closes or when the latest dialog is no longer a
        // progress dialog, so a prompt that follows it is left for the caller.
        waitFor(() -> synchro.isFinishing() || !(dialog() instanceof ProgressDialog));
    }

    /**
     * The start as a user goes through it: opens the app, logs in through the logon dialog, types
     * the starting kilometres if asked, and closes the pop-ups that follow the synchronisation.
     */
    public static MainActivity startLoggedIn(String login, String password) {
        MainActivity main = start(MainActivity.class, null);
        runForResult(main, synchro -> {
            logIn(synchro, login, password);
            // A synchronisation screen still open after logging in is waiting on a dialog; its
            // positive button closes it.
            if (!synchro.isFinishing()) {
                press(dialog(), DialogInterface.BUTTON_POSITIVE);
            }
        });
        closePopups();
        // Later calls to next see only activities started after the log-in pop-ups.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Closes what pops up, as a user reads and dismisses it; a number field gets a kilometre reading. */
    public static void closePopups() {
        // Always re-reads the latest dialog, so pop-ups opened by pressing a button are closed in
        // turn. The loop ends when the latest dialog is gone or hidden.
        for (Dialog d = dialog(); d != null && d.isShowing(); d = dialog()) {
            Dialog shown = d;
            // Progress dialogs are not pressed; the wait below lets them close by themselves.
            if (!(d instanceof ProgressDialog)) {
                EditText number = find(d.getWindow().getDecorView(), EditText.class);
                if (number != null) {
                    number.setText("12345");
                }
                // Tries the positive button first, then the negative one, then dismisses a dialog
                // with neither.
                Button button = ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
                if (button == null || button.getVisibility() != View.VISIBLE) {
                    button = ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE);
                }
                if (button == null || button.getVisibility() != View.VISIBLE) {
                    d.dismiss();
                } else {
                    button.performClick();
                }
            }
            // Waits until a newer dialog replaces this one or it closes. Shown is a fixed copy
            // because d changes in the loop.
            waitFor(() -> dialog() != shown || !shown.isShowing());
        }
    }

    /** The first view of the given type in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first in child order, and the root itself counts.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first button labelled with the text (any case), or null. */
    public static Button button(View view, String text) {
        // Matches the whole label ignoring case, not part of it.
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(text)) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Every text the window shows, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // An invisible or gone view hides its whole subtree, which the screen assertions rely on.
        // Empty texts add no blank line.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** Draws the view as Android would show it and writes it as a PNG (needs native graphics mode). */
    public static void screenshot(View view, File file) throws Exception {
        // Fixed 480 x 800 layout, so screenshots compare at the same size on every run. The file
        // must have a parent folder.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
