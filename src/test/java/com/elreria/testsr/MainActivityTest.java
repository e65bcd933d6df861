/*
 * Drives MainActivity under Robolectric on an Italian-locale device and checks three things: what
 * its labels show, the speech recognizers it creates, and the log it writes to external storage.
 * Before each test, setUp registers a recognition service and launches the activity from its
 * manifest launcher entry. The helpers find buttons by text, advance the main looper's clock and
 * read the status, result and error labels. Timed behaviour, such as the delayed start and the
 * restarts after results or errors, is checked by idling the looper for set milliseconds. Restarts
 * show up as a change in which ShadowSpeechRecognizer is the latest one. The offline tests load a
 * model through DeepSpeechModel and feed it WAV files built here.
 */
package com.elreria.testsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class MainActivityTest {
    /**
     * Saved before launch and put back in tearDown, so a default handler installed during a test
     * does not carry into later tests.
     */
    private Thread.UncaughtExceptionHandler savedHandler;
    /**
     * Kept so a test can push the lifecycle further, as logsTheDestroy does with pause, stop and
     * destroy.
     */
    private ActivityController<? extends MainActivity> controller;
    private MainActivity activity;

    /** Launches MainActivity as Android does: from the package's launcher entry in the manifest. */
    static ActivityController<? extends MainActivity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Null if the manifest has no launcher entry for the package, which then fails on
        // getComponent() below.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException unless the launcher class is a MainActivity.
        // setup() takes it through create, start, resume and visible.
        return Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch)
                .setup();
    }

    /** The host's part: a device with a speech recognition service. */
    static void addRecognitionService() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // What matters is the intent filter added below, because
        // SpeechRecognizer.isRecognitionAvailable looks for a service answering
        // RecognitionService.SERVICE_INTERFACE. reportsMissingRecognitionService removes this same
        // component name.
        ComponentName service = new ComponentName("com.google.android.tts", "RecognitionService");
        shadowOf(pm).addServiceIfNotPresent(service);
        shadowOf(pm).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    @Before
    public void setUp() throws Exception {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        addRecognitionService();
        controller = launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due. idle(0) runs only
     * tasks already posted, such as work queued by a dialog button.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(String word) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the word, ignoring case. So
        // "Start" alone would match both start buttons and fail the size check. Labels with the
        // same text are dropped first.
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !(view instanceof Button));
        // The word is the failure message, so a missing or ambiguous button is named.
        assertEquals(word, 1, found.size());
        found.get(0).performClick();
    }

    private static File storage(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    private static String logFile() throws Exception {
        // The activity's entries end in \r\n, which the regexes in the tests below expect.
        return new String(Files.readAllBytes(storage("log.txt").toPath()), StandardCharsets.UTF_8);
    }

    private static boolean logged(String message) {
        // Uses equals, so the whole message must match, not a prefix.
        return ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(l -> l.msg.equals(message));
    }

    private static Bundle results(String... words) {
        Bundle bundle = new Bundle();
        // This is the key a recognition listener reads its list of matches from.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        return bundle;
    }

    private static ShadowSpeechRecognizer latest() {
        // Each restart creates a new recognizer, so tests compare these shadows by identity to
        // tell whether a restart has happened.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void opensTheScreenWithTheDeviceLanguage() {
        // The it-rIT qualifier gives the Italian device language this label shows.
        assertEquals("LANGUAGE: ITALIANO", text(R.id.info_text));
        assertEquals("IDLE", text(R.id.status_label));
        assertEquals("", text(R.id.error_text));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void mapsLocalesByLanguageThenByCountry() {
        // Each row holds language, country, the expected locale tag and the expected languageName.
        // For example, it_CH still maps to it-IT but gets SCONOSCIUTO, because ITALIANO needs the
        // country IT. ja_JP has no mapping at all and falls back to it-IT.
        String[][] cases = {
                {"en", "GB", "en-US", "INGLESE"}, {"de", "DE", "de-DE", "TEDESCO"}, {"fr", "FR", "fr-FR", "FRANCESE"},
                {"es", "ES", "es-ES", "SPAGNOLO"}, {"nl", "NL", "nl-NL", "SCONOSCIUTO"},
                {"it", "CH", "it-IT", "SCONOSCIUTO"}, {"ja", "JP", "it-IT", "SCONOSCIUTO"}};
        for (String[] c : cases) {
            // Copied so the activity's own configuration is left unchanged. Only the context built
            // from the copy carries the test locale.
            Configuration config = new Configuration(activity.getResources().getConfiguration());
            config.setLocale(new Locale(c[0], c[1]));
            // GetDeviceLocaleLanguage also sets languageName, which the next line reads. The row's
            // language and country label the failure message.
            assertEquals(c[2], activity.GetDeviceLocaleLanguage(activity.createConfigurationContext(config)));
            assertEquals(c[0] + "_" + c[1], c[3], activity.languageName);
        }
    }

    @Test
    public void menuSetsTheSchema() {
        ShadowActivity shadow = shadowOf(activity);
        // clickMenuItem returns true when the activity handled the item.
        assertTrue(shadow.clickMenuItem(R.id.online_recognition));
        assertEquals(MainActivity.RECOGNITION_ONLINE, activity.recognitionSchema);
        assertFalse(activity.useOfflineRecognition);
        assertTrue(shadow.clickMenuItem(R.id.offline_recognition));
        assertEquals(MainActivity.RECOGNITION_OFFLINE, activity.recognitionSchema);
        assertTrue(activity.useOfflineRecognition);
        assertTrue(shadow.clickMenuItem(R.id.dual_recognition));
        assertEquals(MainActivity.RECOGNITION_DUAL_MODE, activity.recognitionSchema);
    }

    @Test
    public void recognizesContinuouslyAndLogs() throws Exception {
        click("Start continuous recognition");
        // At 1000 ms after the click nothing has started yet. By 1500 ms the recognizer has been
        // created and its intent sent.
        idle(1000);
        assertEquals("IDLE", text(R.id.status_label));
        idle(500);
        ShadowSpeechRecognizer first = latest();
        Intent intent = first.getLastRecognizerIntent();
        assertEquals("it-IT", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertEquals("START RECOGNITION...", text(R.id.status_label));

        // The status label follows each recognizer callback in order, from ready through to
        // results.
        first.triggerOnReadyForSpeech(new Bundle());
        assertEquals("READY FOR SPEECH...", text(R.id.status_label));
        activity.Listener.onBeginningOfSpeech();
        assertEquals("SPEECH START...", text(R.id.status_label));
        first.triggerOnEndOfSpeech();
        assertEquals("SPEECH END...", text(R.id.status_label));
        first.triggerOnResults(results("ciao mondo"));
        assertEquals("RECOGNITION DONE...", text(R.id.status_label));
        // The result text shows a "Final result" heading, then each match, every line ending in
        // \r\n.
        assertEquals("Final result\r\nciao mondo\r\n", text(R.id.result_text));

        // Within 5500 ms of a result, the old recognizer is destroyed and a new one created, so
        // listening goes on without another click.
        idle(5500);
        assertTrue(first.isDestroyed());
        assertNotSame(first, latest());
        // (?s) lets .* cross lines. The log opens with a date line, then the start parameters,
        // readiness, the result, an empty line and the next listening cycle.
        assertTrue(logFile().matches("(?s)\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d\r\n"
                + "StartVoiceRecognition Offline Mode=false Language=it-IT\r\n.*READY FOR SPEECH\r\n"
                + ".*RESULT=ciao mondo\r\n\r\n.*Listening started\r\n"));
    }

    /** PREFER_OFFLINE of the first two listening cycles under the schema that the menu item sets. */
    private String preferOffline(int menuItem) {
        // The schema is set before the start, and Stop at the end lets the next call on the same
        // activity begin a fresh run.
        shadowOf(activity).clickMenuItem(menuItem);
        click("Start continuous recognition");
        idle(1500);
        String seen = "";
        for (int cycle = 0; cycle < 2; cycle++) {
            // Records only whether the extra is present, not its value. Each cycle then gets a
            // result and 5500 ms for the restart to create the next recognizer.
            seen += latest().getLastRecognizerIntent().hasExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE) ? "offline " : "online ";
            latest().triggerOnResults(results("x"));
            idle(5500);
        }
        click("Stop");
        return seen;
    }

    @Test
    public void dualModeAlternatesOfflinePreference() {
        // Dual mode starts online and prefers offline on the next cycle, while the other two
        // schemas keep one choice for every cycle.
        assertEquals("online offline ", preferOffline(R.id.dual_recognition));
        assertEquals("offline offline ", preferOffline(R.id.offline_recognition));
        assertEquals("online online ", preferOffline(R.id.online_recognition));
    }

    @Test
    public void clientErrorRestartsSoonerThanOtherErrors() {
        click("Start continuous recognition");
        idle(1500);
        ShadowSpeechRecognizer first = latest();
        // A client error destroys the recognizer at once, and a new one exists within 500 ms.
        first.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals("CLIENT ERRORS=1", text(R.id.error_text));
        assertTrue(first.isDestroyed());
        idle(500);
        ShadowSpeechRecognizer second = latest();
        assertNotSame(first, second);

        // Other errors wait longer: after NO_MATCH the same recognizer is still latest at 5000 ms
        // and is replaced by 5500 ms. The error label counts only client errors, so it stays at 1.
        second.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle(5000);
        assertSame(second, latest());
        idle(500);
        assertNotSame(second, latest());
        assertEquals("CLIENT ERRORS=1", text(R.id.error_text));
    }

    @Test
    public void reportsMissingRecognitionService() {
        // Removing the component registered in setUp leaves the device with no recognition
        // service, so no recognizer is ever created.
        shadowOf(activity.getPackageManager()).removeService(new ComponentName("com.google.android.tts", "RecognitionService"));
        click("Start continuous recognition");
        idle(1500);
        assertEquals("SPEECH RECOGNITION not available", text(R.id.result_text));
        assertNull(activity.recognizer);
    }

    @Test
    public void stopDestroysTheRecognizer() {
        click("Start continuous recognition");
        idle(1500);
        ShadowSpeechRecognizer recognizer = latest();
        // Stop destroys the recognizer at once and clears the activity's field.
        click("Stop");
        assertTrue(recognizer.isDestroyed());
        assertNull(activity.recognizer);

        // A stop after a result or a client error cancels the queued restart.
        click("Start continuous recognition");
        idle(1500);
        latest().triggerOnResults(results("x"));
        click("Stop");
        // 6000 ms passes the 5500 ms restart that follows a result, so the null field shows that
        // Stop cancelled it. The 1000 ms wait below does the same for the 500 ms client-error
        // restart.
        idle(6000);
        assertNull(activity.recognizer);
        click("Start continuous recognition");
        idle(1500);
        latest().triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        click("Stop");
        idle(1000);
        assertNull(activity.recognizer);
    }

    @Test
    public void systemRecognitionAppendsTheFirstMatch() {
        click("Start system recognition");
        // Robolectric only records the request, so the test delivers the grant itself through
        // onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        assertEquals("Parla:", started.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        assertEquals("it-IT", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The system recognizer gets the Italian prompt and locale, with offline preferred.
        assertTrue(started.intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));

        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("primo", "secondo")));
        // Of the two matches returned, only the first, "primo", is appended, followed by \r\n.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertEquals("primo\r\n", text(R.id.result_text));
    }

    @Test
    public void permissionRationaleAndDenial() {
        // With a rationale due, a dialog comes first and no permission is requested until its
        // positive button is pressed.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        click("Start system recognition");
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button queued, which is the permission request read next.
        idle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You must grant microphone permission ", shadowOf(denied).getMessage().toString());
        // The denial dialog's button opens this package's app-details settings and finishes the
        // activity.
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.elreria.testsr", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logsTheDestroy() throws Exception {
        click("Start continuous recognition");
        // Destroyed right after the click, before the start that falls due between 1000 and 1500
        // ms.
        controller.pause().stop().destroy();
        // 2000 ms passes that start, so a null recognizer shows destroy cancelled it. The log
        // holds only the date line and ON DESTROY.
        idle(2000);
        assertNull(activity.recognizer);
        assertTrue(logFile().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d\r\nON DESTROY\r\n"));
    }

    @Test
    public void crashOnAnyThreadIsLogged() throws Exception {
        // Every permission check passes, but System.exit becomes a SecurityException. If the crash
        // handler exits after logging, the test JVM stays up.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit refused in tests");
            }
        });
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash in test");
            });
            crashing.start();
            // The default uncaught handler runs on the dying thread, so join returns only after it
            // has finished writing the log.
            crashing.join();
        } finally {
            // Cleared in finally, so later tests run without this manager even if the thread code
            // throws.
            System.setSecurityManager(null);
        }
        String log = logFile();
        // Stack-trace lines are separated by \n, not the \r\n of the other entries.
        assertTrue(log, log.contains("java.lang.IllegalStateException: crash in test\n\tat "));
        assertTrue(activity.isFinishing());
    }

    /** The recognizer's details receiver that the Google app would register. */
    public static class DetailsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = new Bundle();
            extras.putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "it-IT");
            extras.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
                    new ArrayList<>(Arrays.asList("it-IT", "en-US")));
            // Result extras reach the sender only when the broadcast is ordered. The activity logs
            // the preference and each supported language from them.
            setResultExtras(extras);
        }
    }

    @Test
    public void logsLanguageDetails() {
        // Nothing answers ACTION_WEB_SEARCH yet, so no details intent can be built.
        activity.GetLanguageDetails();
        assertTrue(logged("NO VOICE DETAILS INTENT"));

        ComponentName search = new ComponentName("com.google.android.googlequicksearchbox", "VoiceSearch");
        ActivityInfo info = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(search);
        info.metaData = new Bundle();
        // The metadata names the receiver class, which is how
        // RecognizerIntent.getVoiceDetailsIntent finds the details receiver of a voice search
        // activity.
        info.metaData.putString(RecognizerIntent.DETAILS_META_DATA, DetailsReceiver.class.getName());
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(search, new IntentFilter(RecognizerIntent.ACTION_WEB_SEARCH));
        // Registered at runtime for ACTION_GET_LANGUAGE_DETAILS, so Robolectric can hand it the
        // details broadcast.
        activity.registerReceiver(new DetailsReceiver(), new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        activity.GetLanguageDetails();
        // Delivers the broadcast and its result, which the activity logs as separate messages.
        idle(0);
        assertTrue(logged("LanguagePreference=it-IT"));
        assertTrue(logged("Language=en-US"));
    }

    @Test
    public void opensTheLanguageDownloadScreenWhenPresent() {
        // With checks on, starting an activity that no package provides throws
        // ActivityNotFoundException, as on a device. So the first call must start nothing and not
        // fail.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.ShowRecognitionDataDownload();

        ComponentName install = new ComponentName("com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.greco3.languagepack.InstallActivity");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once the install activity exists, the call starts exactly that component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(install);
        activity.ShowRecognitionDataDownload();
        assertEquals(install, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /** A 16 kHz mono 16-bit PCM WAV at the external storage root, with one value changed at an offset. */
    private static String wav(int samples, int offset, int value) throws Exception {
        // Holds the whole file, not just the header: 44 header bytes plus 2 bytes per sample.
        ByteBuffer header = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // Standard WAV layout: RIFF size 36 + data bytes, fmt chunk size 16, PCM format 1, 1
        // channel, 16000 Hz, byte rate 32000 (16000 × 2), block align 2, 16 bits, then the data
        // size.
        header.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // Samples run 0, 10, …, 990 and repeat every 100, so any file of 100 or more samples
            // has a peak of 990.
            header.putShort((short) (i % 100 * 10));
        }
        // Offsets 24 and 40 hold 32-bit fields (sample rate, data size), the others 16-bit ones.
        // wav(8000, 20, 1) rewrites the format as 1, giving a valid file.
        if (offset == 40 || offset == 24) header.putInt(offset, value); else header.putShort(offset, (short) value);
        // Every call overwrites the same test.wav.
        File file = storage("test.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
        }
        return file.getPath();
    }

    /** Puts a model file at the external storage root and loads it as the app does. */
    private void loadModel() throws Exception {
        // One byte is enough, because the DeepSpeechModel constructor shown only checks that the
        // path is a file.
        Files.write(storage("deepspeech-0.9.3-models.tflite").toPath(), new byte[] {1});
        activity.SetMozillaDeepSpeechModel();
    }

    @Test
    public void recognizesAWavFileOffline() throws Exception {
        loadModel();
        activity.RecognizeSpeech(wav(8000, 20, 1));
        // 8000 samples / 16000 Hz = 0.50 s, and the peak is 990 from the repeating ramp.
        assertTrue(logged("Recognition text=8000 samples, 0.50 s, peak 990"));
    }

    @Test
    public void rejectsABadWavHeader() throws Exception {
        loadModel();
        // Offset and value pairs: format 3, 2 channels, 8000 Hz, 8 bits, data size 0. Each breaks
        // one field the app must check.
        int[][] faults = {{20, 3}, {22, 2}, {24, 8000}, {34, 8}, {40, 0}};
        for (int[] fault : faults) {
            String path = wav(100, fault[0], fault[1]);
            boolean rejected = false;
            try {
                activity.RecognizeSpeech(path);
            } catch (AssertionError expected) {
                rejected = true;
            }
            assertTrue("accepted a header with " + fault[1] + " at " + fault[0], rejected);
        }
        assertFalse(logged("Recognition text="));
    }
}
