package com.garsavex.gpcpkit.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does what Android does by itself and Robolectric only records: runs the main looper and the
 * AsyncTasks' results, runs each job put on JobScheduler, and opens each activity that
 * startActivity asked for. Used by the example's run and by the tests.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    /** AsyncTasks handed to the executor and not yet finished. */
    private static final AtomicInteger running = new AtomicInteger();

    /**
     * Gives the device an accelerometer, and counts the AsyncTasks (still run one at a time, as by
     * default) so that settle can wait for them. Called before the app starts.
     */
    public static void boot() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        running.set(0);
        AsyncTask.setDefaultExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                running.incrementAndGet();
                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            running.decrementAndGet();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs the main looper, waits for AsyncTasks and runs pending jobs until all is quiet. Delayed
     * main-looper tasks (the download retry pass) run while less than delayBudgetMs of Android
     * time has been skipped.
     */
    public static void settle(long delayBudgetMs) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            // read before idling, so that what a finished task posted is run by this idle; a task
            // that this idle started keeps the host busy too
            boolean busy = running.get() > 0;
            main.idle();
            if (busy || running.get() > 0) {
                Thread.sleep(5);
            } else if (!scheduler.getAllPendingJobs().isEmpty()) {
                runJob(scheduler, scheduler.getAllPendingJobs().get(0));
            } else if (delayBudgetMs <= 0) {
                return;
            } else {
                long wait = main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
                if (wait < 0 || wait > delayBudgetMs) {
                    return;
                }
                delayBudgetMs -= wait;
                main.idleFor(Duration.ofMillis(wait));
            }
        }
        throw new AssertionError("the host did not settle in 30 s");
    }

    /** Starts the job's service as the system would, and waits until it calls jobFinished. */
    @SuppressWarnings("unchecked")
    private static void runJob(JobScheduler scheduler, JobInfo info) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.getService().getClassName());
        JobService service = (JobService) Robolectric.buildService(type).create().get();
        System.out.println("[host] run job " + info.getId() + " (" + type.getSimpleName() + ")");
        service.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        long deadline = System.currentTimeMillis() + 10000;
        while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        scheduler.cancel(info.getId());
    }

    /**
     * Takes the next intent that startActivity asked for: an activity of the app is opened and its
     * controller returned; any other intent (the store) is printed and null is returned.
     */
    public static ActivityController<? extends Activity> openNextStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        if (intent.getComponent() == null) {
            System.out.println("[host] intent started: " + intent.getAction() + " " + intent.getData());
            return null;
        }
        System.out.println("[host] open " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Shakes the device: four readings 110 ms apart (ShakeDetector reads the wall clock). */
    public static void shake() throws InterruptedException {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 4; i++) {
            Thread.sleep(110);
            float value = i % 2 == 0 ? 0f : 10f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
                    .newBuilder(accelerometer, new float[] {value, value, value}).build());
        }
    }

    /** A shown support AlertDialog as "title: message", the message's lines joined by " | ". */
    public static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + ": "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().replace("\n", " | ");
    }

    /** Lets Android time pass in steps of one second, printing the view with this id after each. */
    public static void passSeconds(Activity screen, int seconds, int viewId) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View view = screen.findViewById(viewId);
            System.out.println("[host] +" + (i + 1) + " s " + describe(view));
        }
    }

    /** Prints each view of the screen that has an id of the kit: visibility and what it shows. */
    public static void printScreen(Activity screen) {
        System.out.println("[host] screen " + screen.getClass().getName()
                + (screen.isFinishing() ? " (finishing)" : ""));
        print(screen.getWindow().getDecorView(), "[host]   ");
    }

    private static void print(View view, String indent) {
        if (view.getId() != View.NO_ID && isAppId(view.getContext(), view.getId())) {
            System.out.println(indent + describe(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static boolean isAppId(Context context, int id) {
        try {
            return context.getResources().getResourceEntryName(id).startsWith("gpcpkit_");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** One line for a view: id name, visibility and its text, image or video. */
    public static String describe(View view) {
        StringBuilder line = new StringBuilder(view.getResources().getResourceEntryName(view.getId()))
                .append(view.getVisibility() == View.VISIBLE ? " visible" : " hidden");
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof ImageView) {
            line.append(' ').append(drawableName(view, ((ImageView) view).getDrawable()));
        } else if (view instanceof VideoView) {
            line.append(" video ").append(shadowOf((VideoView) view).getVideoPath());
        }
        return line.toString();
    }

    private static String drawableName(View view, Drawable drawable) {
        if (drawable == null) {
            return "no image";
        }
        int resource = shadowOf(drawable).getCreatedFromResId();
        if (resource > 0) {
            return "@drawable/" + view.getResources().getResourceEntryName(resource);
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return "image " + ((BitmapDrawable) drawable).getBitmap().getWidth() + "x"
                    + ((BitmapDrawable) drawable).getBitmap().getHeight();
        }
        return drawable.getClass().getSimpleName();
    }
}
