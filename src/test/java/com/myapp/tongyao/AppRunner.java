/*
 * Base class for the Robolectric tests. Once per test class it starts a song server as a separate
 * Java process over a temporary folder. Its static helpers fill that folder, place videos where
 * the app keeps them, start HomeActivity, open the song list with a DownloadService binder in
 * place, advance the main looper and find song items in the view tree. openSongList leaves the
 * binder in a static field that the tests use to drive downloads.
 */
package com.myapp.tongyao;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.myapp.tongyao.dm.DownloadService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the song server stand-in for its test classes and walks the app from its start, HomeActivity. */
public abstract class AppRunner {
    /**
     * Created once per JVM and reused by later test classes, because it is set only while it is
     * null.
     */
    static File folder;
    private static Process server;

    /** Starts stubs/SongServer.java on port 80, serving {@link #folder}. */
    @BeforeClass
    public static void startServer() throws Exception {
        if (folder == null) {
            folder = Files.createTempDirectory("songs").toFile();
        }
        // Runs the server's source file with this JVM's own java, passing the port and the folder;
        // stderr is merged into stdout.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/SongServer.java", "80", folder.getPath()).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no test fetches before then; the text
        // of that line is ignored.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.destroy();
        // Waiting for the process to exit frees port 80 before the next class starts its own
        // server.
        server.waitFor();
    }

    /** Puts song01, song02, ... on the server: each a video of the given size and an icon. */
    static void serveSongs(int count, int videoBytes) throws IOException {
        // Only top-level files are deleted, so songs from an earlier call disappear while
        // subfolders such as tuiguang stay.
        for (File f : folder.listFiles()) {
            if (f.isFile()) {
                f.delete();
            }
        }
        for (int i = 1; i <= count; i++) {
            String name = String.format("song%02d", i);
            Files.write(new File(folder, name + ".mp4").toPath(), new byte[videoBytes]);
            // Each icon is a copy of the favourite drawable, so it decodes as a real PNG.
            Files.copy(Paths.get("res/drawable/ic_favorite.png"), new File(folder, name + ".png").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Where the app keeps a song's video. */
    static File storedVideo(String name) {
        return new File(Environment.getExternalStorageDirectory(), "tongyao/vedio/" + Utils.getVedioName(name));
    }

    static void storeVideo(String name) throws IOException {
        storedVideo(name).getParentFile().mkdirs();
        // Writes 200 KiB, that is 204800 zero bytes, after creating the folder.
        Files.write(storedVideo(name).toPath(), new byte[200 * 1024]);
    }

    static HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    static DownloadService.DownloadServiceBinder binder;

    /** Starts the app, taps its songs button and waits until the song list has loaded. */
    static TongYaoPageActivity openSongList() throws InterruptedException {
        HomeActivity home = startHome();
        // Under Robolectric the click only records the start intent; the song list is built from
        // that intent by hand further down.
        home.findViewById(R.id.tongYaoButton).performClick();
        // Android binds the activities to DownloadService; under Robolectric the test hands the binder in.
        Application app = RuntimeEnvironment.getApplication();
        // setupService runs the service's onCreate first; the binder is kept so the tests can
        // queue, inspect and listen to downloads.
        binder = (DownloadService.DownloadServiceBinder) Robolectric.setupService(DownloadService.class).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), binder);
        TongYaoPageActivity list = Robolectric.buildActivity(TongYaoPageActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Lets the song list's loading task finish and its result reach the views.
        waitForTasks();
        return list;
    }

    static void idle() {
        // Runs the main looper's tasks that fall due within the next 100 ms of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits for the AsyncTasks queued so far, then runs what they handed to the main thread. */
    static void waitForTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in queue order, so this latch counts down
        // only after every task queued before it. A timeout is not reported: the method simply
        // goes on after 30 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds, each of 100 ms of looper time plus 50 ms of real sleep, which is about
        // 15 seconds of sleeping before the test fails.
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** The views of the pager's page at position, built by its fragment. */
    static ViewGroup page(FragmentActivity activity, int pagerId, int position) {
        // Uses the tag format that FragmentPagerAdapter gives its fragments,
        // android:switcher:<pager id>:<position>; the result is null while that page's fragment or
        // view is not built.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position);
        return f == null || f.getView() == null ? null : (ViewGroup) f.getView();
    }

    /** The level of the song's download-status indicator: DownloadService's status. */
    static int level(Activity list, String song) {
        return ((ImageView) item(list, song).findViewById(R.id.downloadIndicate)).getDrawable().getLevel();
    }

    /** The song item titled title, on any page that is built. */
    static TongYaoItemView item(Activity activity, String title) {
        return find(activity.getWindow().getDecorView(), title);
    }

    /**
     * Searches depth-first in child order and returns the first item whose icon_text label equals
     * title.
     */
    private static TongYaoItemView find(View v, String title) {
        if (v instanceof TongYaoItemView
                && ((TextView) v.findViewById(R.id.icon_text)).getText().toString().equals(title)) {
            return (TongYaoItemView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TongYaoItemView found = find(((ViewGroup) v).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
