/*
 * Runs Android's speech recognizer in a repeating loop, shows its status and results on screen,
 * and appends each step to log.txt at the root of external storage. There is also a DeepSpeech
 * path that reads a WAV file and runs local inference. startRecognizer1 posts recognizerTask,
 * which tears down any recognizer, posts StartVoiceRecognition 500 ms later and, in dual mode,
 * flips the offline preference. StartVoiceRecognition lazily builds the recognizer and its intent,
 * and Listener posts recognizerTask again 5 seconds after each result or non-client error, so the
 * loop continues until StopRecognizer clears the handler queue. startRecognizer2 goes through the
 * microphone permission request, and a granted result starts either the in-app recognizer or the
 * system recognition activity, whose answer comes back through onActivityResult. The recognizer,
 * recognitionIntent and useOfflineRecognition fields are shared by all these paths.
 */
package com.elreria.testsr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.mozilla.deepspeech.libdeepspeech.DeepSpeechModel;

public class MainActivity extends AppCompatActivity {

    static final String TAG = "TestRecognition";
    /**
     * Request code for the system recognition activity; onActivityResult only handles results
     * carrying this code.
     */
    static final int VOICE_INTENT = 1000;
    /**
     * Milliseconds Listener waits after a result or a non-client error before posting
     * recognizerTask again.
     */
    static final int START_RECOGNITION_DELAY = 5000;
    /**
     * These three values are used both for recognitionSchema (chosen from the menu) and for
     * recognitionMode (chosen by the start method).
     */
    static final int RECOGNITION_ONLINE = 1;
    static final int RECOGNITION_OFFLINE = 2;
    static final int RECOGNITION_DUAL_MODE = 3;
    /**
     * Request code passed to every requestPermissions call and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 100;

    TextView resultText;
    TextView statusLabel;
    TextView errorLabel;
    TextView infoView;
    /**
     * Null means the next StartVoiceRecognition creates a new recognizer and rebuilds
     * recognitionIntent; every teardown path resets it to null.
     */
    SpeechRecognizer recognizer = null;
    Context context;
    /**
     * Only read when recognitionIntent is built, i.e. when recognizer is null, so a change takes
     * effect at the next new recognizer.
     */
    boolean useOfflineRecognition;
    /**
     * One shared instance is posted repeatedly by startRecognizer1 and Listener.
     */
    RecognizerTask recognizerTask;
    RestartRecognitionTask restartRecognitionTask;
    /**
     * Bound to the main looper, so posted tasks can touch the views and the recognizer from the UI
     * thread.
     */
    Handler mHandler;
    int recognitionSchema;
    /**
     * Records which start method ran last; onRequestPermissionsResult uses it to choose between
     * the in-app recognizer and the recognition activity.
     */
    int recognitionMode;
    /**
     * Counts ERROR_CLIENT callbacks since onCreate; shown in errorLabel.
     */
    int clientErrors;
    /**
     * Locale tag from GetDeviceLocaleLanguage, sent as EXTRA_LANGUAGE by both recognition paths.
     */
    String deviceLanguage;

    /**
     * Built together with the recognizer and reused by every startListening call on that
     * recognizer.
     */
    Intent recognitionIntent;
    /**
     * Line ending used by the activity's writeLogToFile.
     */
    final String NEW_LINE = "\r\n";
    MyExceptionHandler exceptionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen on as long as the activity is active
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        context = this;

        resultText = findViewById(R.id.result_text);
        mHandler = new Handler(Looper.getMainLooper());
        recognizerTask = new RecognizerTask();
        restartRecognitionTask = new RestartRecognitionTask();

        // Initialize exception handler
        exceptionHandler = new MyExceptionHandler(this);
        // The default handler applies to every thread in the process, so any uncaught exception
        // ends in a log entry and a process kill.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        recognitionSchema = RECOGNITION_DUAL_MODE;

        useOfflineRecognition=true;

        // Must run before the next lines: GetDeviceLocaleLanguage sets languageName as a side
        // effect, and infoView reads it.
        deviceLanguage = GetDeviceLocaleLanguage(this);
        infoView = findViewById(R.id.info_text);
        infoView.setText("LANGUAGE: " + languageName);

        statusLabel = findViewById(R.id.status_label);
        statusLabel.setText("IDLE");

        // Initialize error label
        errorLabel = findViewById(R.id.error_text);

        clientErrors = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Clears queued handler tasks so no restart runs after destruction; any exception is
            // swallowed so the log line below is still written.
            StopRecognizer();
        } catch(Exception ex) {

        }

        writeLogToFile(Environment.getExternalStorageDirectory() + "/" + "log.txt", "ON DESTROY");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.offline_recognition) {
            // The offline and online choices also set the offline preference immediately, though
            // it only reaches a new recognizer's intent.
            recognitionSchema = RECOGNITION_OFFLINE;
            useOfflineRecognition = true;
            return true;
        } else if (id == R.id.online_recognition) {
            recognitionSchema = RECOGNITION_ONLINE;
            useOfflineRecognition = false;
            return true;
        } else if (id == R.id.dual_recognition) {
            // Dual mode leaves useOfflineRecognition as it is; recognizerTask alternates it from
            // that value on each cycle.
            recognitionSchema = RECOGNITION_DUAL_MODE;
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void startRecognizer1(View view) {
        recognitionMode = RECOGNITION_ONLINE;
        useOfflineRecognition=false;
        // Example for dual mode: the flag is set to true here, recognizerTask then flips it to
        // false before its delayed start runs, so the first session has no offline preference and
        // the next one has it. Offline schema keeps true, online keeps false.
        if(recognitionSchema == RECOGNITION_DUAL_MODE ||
                recognitionSchema == RECOGNITION_OFFLINE)
            useOfflineRecognition = true;
        // Starts the loop after 1000 ms without any permission check; recognizerTask does the
        // teardown and the delayed start.
        mHandler.postDelayed(recognizerTask, 1000);
    }

    public void startRecognizer2(View view) {
        // With this mode, a granted permission result launches StartRecognizer rather than the
        // in-app recognizer.
        recognitionMode = RECOGNITION_OFFLINE;
        checkMicrophonePermission();
    }


    public void stopRecognizer(View view) {
        StopRecognizer();
    }

    /**
     * Reuses the existing recognizer when one is present; otherwise creates it, attaches Listener
     * and builds a fresh intent from the current language and offline flag.
     */
    void StartVoiceRecognition() {
        try {
            writeLogToFile(Environment.getExternalStorageDirectory() + "/" + "log.txt", "StartVoiceRecognition Offline Mode=" + useOfflineRecognition + " Language=" + deviceLanguage);
            if(recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                // The check runs after creation; on failure the field is reset to null so a later
                // call tries again from scratch.
                if(!SpeechRecognizer.isRecognitionAvailable(context)) {
                    Log.e(TAG, "SPEECH RECOGNITION not available");
                    resultText.setText("SPEECH RECOGNITION not available");
                    recognizer = null;
                    return;
                }

                // Set listener
                recognizer.setRecognitionListener(Listener);

                // Create recognition intent
                recognitionIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                recognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                recognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, deviceLanguage);
                // Force partial results
                recognitionIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                // Calling package is taken from this class's Java package name.
                recognitionIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());

                // Results management
                recognitionIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

                // The intent is new, so when the flag is false the extra is simply absent.
                if(useOfflineRecognition)
                    recognitionIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);

                // Results are cleared only when a new recognizer is built. recognizerTask rebuilds
                // it on every cycle, so a result stays visible about 5.5 s: the 5000 ms restart
                // delay plus the 500 ms start delay.
                resultText.setText("");
            }

            // Ask for Listening
            writeLogToFile(Environment.getExternalStorageDirectory() + "/" + "log.txt", "StartListening");
            recognizer.startListening(recognitionIntent);
            writeLogToFile(Environment.getExternalStorageDirectory() + "/" + "log.txt", "Listening started");
            statusLabel.setText("START RECOGNITION...");
        } catch(Exception ex) {
            Log.e(TAG, "startListening failed "  + ex.getMessage());
            resultText.setText("startListening failed "  + ex.getMessage());
            writeLogToFile(Environment.getExternalStorageDirectory() + "/" + "log.txt", "Start Recognition error: " + ex.getMessage());
        }
    }

    /**
     * Opens the system recognition activity with a prompt; its answer is delivered to
     * onActivityResult under VOICE_INTENT.
     */
    void StartRecognizer() {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        // Specify free form input
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        i.putExtra(RecognizerIntent.EXTRA_PROMPT,
                "Parla:");

        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, deviceLanguage);
        if(useOfflineRecognition)
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        startActivityForResult(i, VOICE_INTENT);
    }

    void GetLanguageDetails() {
        // A null intent is only logged; otherwise an ordered broadcast is sent with
        // LanguageDetailsChecker as the final receiver and RESULT_OK as the initial code.
        Intent intent = RecognizerIntent.getVoiceDetailsIntent(this);
        if(intent != null)
            sendOrderedBroadcast(intent, null, new LanguageDetailsChecker(), null, Activity.RESULT_OK, "", null);
        else Log.e(TAG, "NO VOICE DETAILS INTENT");
    }

    void ShowRecognitionDataDownload() {
        Intent intent = new Intent();
        // Targets one fixed activity in another package; NEW_TASK is set on the intent.
        intent.setComponent(new ComponentName("com.google.android.googlequicksearchbox", "com.google.android.voicesearch.greco3.languagepack.InstallActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Any failure to start it, including ActivityNotFoundException, is silently ignored.
        try {
            startActivity(intent);
        } catch(ActivityNotFoundException se) {

        } catch(Exception ex) {

        }
    }

    /**
     * Can be called repeatedly. Nulling the field makes the next start build a new recognizer and
     * intent. Queued restarts are removed, so listening does not start again by itself.
     */
    void StopRecognizer() {
        mHandler.removeCallbacksAndMessages(null);
        if(recognizer != null) {
            recognizer.stopListening();
            recognizer.destroy();
            recognizer = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not checked; any returned data with this request code is read.
        if (requestCode ==  VOICE_INTENT && data != null) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String Line = "";
            if(matches != null) {
                // Only the first match is read, in line with EXTRA_MAX_RESULTS of 1 on the
                // request.
                for (int i = 0; i < 1; i++) {
                    String s = matches.get(i);
                    Line = s + "\r\n";
                    Log.i(TAG, "Line=" + Line);
                    // Write text
                    resultText.append(Line);
                }
            }
        }
    }

    //=======================================================================================
    // PERMESSI
    //=======================================================================================
    private void requestMicrophonePermission()
    {
        // When a rationale should be shown, the request is only made after the user taps OK;
        // CANCEL dismisses the dialog and starts nothing.
        if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();

            alertDialog.setTitle("Test Recognition");
            alertDialog.setMessage("Permission is needed to record audio...");

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Same request code as the direct request, so both routes end in the
                            // same onRequestPermissionsResult case.
                            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQUEST_PERMISSIONS);
                        }
                    });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
        else
        {
            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQUEST_PERMISSIONS);
        }
    }

    private boolean checkMicrophonePermission()
    {
        // Recognition itself starts only in onRequestPermissionsResult. When the permission is
        // already granted and no rationale is due, it is requested again so that callback is
        // reached. With a rationale due it returns true without requesting. startRecognizer2
        // ignores the return value.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        {
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))
            {
                // Permission granted
                return true;
            }
            else
                requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQUEST_PERMISSIONS);
            return true;
        }
        else requestMicrophonePermission();
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case REQUEST_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permesso concesso...stop voice recognition if any
                    StopRecognizer();
                    // start Recognition
                    if(recognitionMode==RECOGNITION_ONLINE)
                        StartVoiceRecognition();
                    else StartRecognizer();
                } else {
                    // permission denied...notify user
                    showStartupError("You must grant microphone permission ");
                }
                return;
            }
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package-scheme URI built from this app's package name selects its details page.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
        // The activity is finished right after settings is launched.
        finish();
    }

    /**
     * The only button leads to openAppSettings; the dialog has no cancel action of its own.
     */
    private void showStartupError(String msg) {
        new AlertDialog.Builder(this)
                .setTitle("TEST RECOGNITION")
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openAppSettings();
                    }
                })
                .show();
    }

    //=======================================================================================
    // MOZILLA DEEPSPEECH
    //=======================================================================================
    DeepSpeechModel model;

    /**
     * RecognizeSpeech reads model, so this must run first. The model file is loaded from a fixed
     * name at the external storage root.
     */
    void SetMozillaDeepSpeechModel() {
        Log.d(TAG, "Creating DeepSpeech model");

        String modelFileName = Environment.getExternalStorageDirectory() + "/deepspeech-0.9.3-models.tflite";

        // Set Model file
        model = new DeepSpeechModel(modelFileName);
        // Set language model parameters
        model.setBeamWidth(50);
        Log.i(TAG, "Sample rate=" + model.sampleRate());
        Log.i(TAG, "File separator=" + File.separator);
    }

    /**
     * Reads a canonical WAV header at fixed offsets (format 20, channels 22, sample rate 24, bits
     * 34, data size 40, samples from 44). The data chunk must directly follow a 16-byte fmt chunk.
     * Header mismatches throw AssertionError, which the IOException handlers below do not catch,
     * so it reaches the caller.
     */
    void RecognizeSpeech(String fileName) {
        String audioFormatName;
        String numChannelsName;
        String sampleRateName;
        String bitsPerSampleName;
        try (RandomAccessFile fp = new RandomAccessFile(fileName, "r")) {
            fp.seek(20);
            char audioFormat = readLEChar(fp);
            if(audioFormat == 1)
                audioFormatName = "PCM"; else audioFormatName = "!PCM";
            if (audioFormat != 1) {
                throw new AssertionError();
            }
            Log.i(TAG, "audioFormat=" + audioFormatName);

            fp.seek(22);
            char channels = readLEChar(fp);
            if(channels == 1)
                numChannelsName = "MONO"; else numChannelsName = "!MONO";
            if (channels != 1) {
                throw new AssertionError();
            }
            Log.i(TAG, "numChannels=" + numChannelsName);

            fp.seek(24);
            int sampleRate = readLEInt(fp);
            // The logged label tests for 16000, while the assertion compares against the model's
            // own rate.
            if(sampleRate == 16000)
                sampleRateName = "16kHz"; else sampleRateName = "!16kHz";
            if (sampleRate != model.sampleRate()) {
                throw new AssertionError();
            }
            Log.i(TAG, "sampleRate=" + sampleRateName);

            fp.seek(34);
            char bitsPerSample = readLEChar(fp);
            if(bitsPerSample == 16)
                bitsPerSampleName = "16-bits"; else bitsPerSampleName = "!16-bits";
            if (bitsPerSample != 16) {
                throw new AssertionError();
            }
            Log.i(TAG, "bitsPerSample=" + bitsPerSampleName);

            fp.seek(40);
            // A data size larger than what is left in the file makes readFully throw EOFException,
            // an IOException that is caught and logged below.
            int bufferSize = readLEInt(fp);
            if (bufferSize <= 0) {
                throw new AssertionError();
            }
            Log.i(TAG, "bufferSize=" + bufferSize);

            fp.seek(44);
            // Example: 32000 data bytes give 16000 samples, one second at 16 kHz; an odd byte
            // count drops the last byte in the halving below.
            byte[] bufferData = new byte[bufferSize];
            fp.readFully(bufferData);
            short[] shortData = new short[bufferData.length / 2];

            // Little-endian order matches WAV's 16-bit PCM layout; the short view fills shortData
            // in one bulk copy.
            ByteBuffer.wrap(bufferData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortData);

            Log.d(TAG, "Running inference ...");
            // The transcription is only logged, not shown on screen.
            String decoded = model.stt(shortData, shortData.length);

            Log.i(TAG, "Recognition text=" + decoded);
        }
        catch (FileNotFoundException f) {
            Log.e(TAG, "File not found=" + f.getMessage());
        }
        catch (IOException e) {
            Log.e(TAG, "Read error=" + e.getMessage());
        }
    }

    /**
     * Combines two bytes with the first as the low byte; for example, bytes 0x10 0x00 give 16.
     */
    private char readLEChar(RandomAccessFile f) throws IOException {
        byte byteLSB = f.readByte();
        byte byteMSB = f.readByte();
        return (char) (((byteMSB << 8)) | byteLSB);
    }

    /**
     * Each byte is masked with 0xFF so its sign does not spread into higher bits. Example: 0x80
     * 0x3E 0x00 0x00 gives 0x3E80 = 16000.
     */
    private int readLEInt(RandomAccessFile f) throws IOException {
        byte byteLSB = f.readByte();
        byte byteNSB = f.readByte();
        byte byteNNSB = f.readByte();
        byte byteMSB = f.readByte();
        return ((byteMSB & 0xFF) << 24) | ((byteNNSB & 0xFF) << 16) | ((byteNSB & 0xFF) << 8) | (byteLSB & 0xFF);
    }

    //===========================================================
    // LOCALE
    //===========================================================
    public static Locale GetDeviceLocale(Context context)
    {
        // Takes the first entry of the configuration's locale list; getLocales is available from
        // API level 24.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Set as a side effect of GetDeviceLocaleLanguage and shown in infoView.
     */
    String languageName;

    public String GetDeviceLocaleLanguage(Context context)
    {
        // Exact Locale matches are tried first, then country-only checks. Example: en_CA matches
        // none of the exact locales and reaches the CA check, returning fr-CA. de_AT matches
        // nothing and falls through to it-IT.
        Locale locale = GetDeviceLocale(context);

        // Reset on every call; the country-only branches below return without changing it, so the
        // default text stays.
        languageName = "SCONOSCIUTO";
        try {
            if (locale.equals(Locale.ITALIAN) || locale.equals(Locale.ITALY))
            {
                languageName = "ITALIANO";
                return "it-IT";
            }
            if (locale.equals(Locale.ENGLISH) || locale.equals(Locale.UK) || locale.equals(Locale.US))
            {
                languageName = "INGLESE";
                return "en-US";
            }
            if (locale.equals(Locale.GERMAN) || locale.equals(Locale.GERMANY))
            {
                languageName = "TEDESCO";
                return "de-DE";
            }
            if (locale.equals(Locale.FRENCH) || locale.equals(Locale.FRANCE))
            {
                languageName = "FRANCESE";
                return "fr-FR";
            }
            if (locale.getCountry().equals("ES"))
            {
                languageName = "SPAGNOLO";
                return "es-ES";
            }
            if (locale.getCountry().equals("NL"))
                return "nl-NL";
            if (locale.getCountry().equals("PT"))
                return "pt-BR";
            if (locale.getCountry().equals("BR"))
                return "pt-BR";
            if (locale.getCountry().equals("DK"))
                return "da-DK";
            if (locale.getCountry().equals("FI"))
                return "fi-FI";
            if (locale.getCountry().equals("PL"))
                return "pl-PL";
            if (locale.getCountry().equals("SE"))
                return "sv-SE";
            if (locale.getCountry().equals("AR"))
                return "es-AR";
            if (locale.getCountry().equals("AU"))
                return "en-AU";
            if (locale.getCountry().equals("CA"))
                return "fr-CA";
            if (locale.getCountry().equals("CO"))
                return "es-CO";
            if (locale.getCountry().equals("IN"))
                return "en-IN";
            if (locale.getCountry().equals("IE"))
                return "en-IE";
            if (locale.getCountry().equals("MX"))
                return "es-MX";
            if (locale.getCountry().equals("ZA"))
                return "en-ZA";
        }catch (Exception oe)
        {
        }
        return "it-IT";
    }

    //===============================================================================
    //
    //===============================================================================

    String GetCurrentDateAndHour() {
        // Builds dd-MM-yyyy HH:mm with each field below 10 padded with a leading zero, e.g. minute
        // 7 becomes 07.
        String ris = "";
        int Day, Month, Year, Hour, Minutes;

        GregorianCalendar cal = new GregorianCalendar();
        Day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, hence the +1.
        Month = cal.get(Calendar.MONTH) + 1;
        Year= cal.get(Calendar.YEAR);
        if(Day < 10)
            ris += "0" + Integer.toString(Day) + "-"; else ris += Integer.toString(Day) + "-";
        if(Month < 10)
            ris += "0" + Integer.toString(Month) + "-"; else ris += Integer.toString(Month) + "-";
        ris += Integer.toString(Year) + " ";
        Hour = cal.get(Calendar.HOUR_OF_DAY);
        if(Hour < 10)
            ris += "0" + Integer.toString(Hour) + ":";
        else ris += Integer.toString(Hour) + ":";
        Minutes= cal.get(Calendar.MINUTE);
        if(Minutes < 10)
            ris += "0" + Integer.toString(Minutes);
        else ris += Integer.toString(Minutes);
        return ris;
    }

    private void writeLogToFile(String filePath, String text)
    {
        try {
            // Each entry is a timestamp line followed by the text line.
            String currHour = GetCurrentDateAndHour() + NEW_LINE;
            String Text = currHour + text + NEW_LINE;

            // Opened in append mode and closed on every call, so entries accumulate across
            // sessions; failures are only sent to logcat.
            FileOutputStream ous = new FileOutputStream(filePath, true);
            byte[] buffer = Text.getBytes();
            ous.write(buffer);
            ous.close();
        }
        catch(Exception ex) {
            Log.e(TAG, "Write error=" + ex.getMessage());
        }
    }

    //==============================================================================
    // LANGUAGE DETAILS LISTENER
    //==============================================================================
    public class LanguageDetailsChecker extends BroadcastReceiver {

        /**
         * Filled only when the result extras carry EXTRA_SUPPORTED_LANGUAGES; the values are only
         * logged.
         */
        private List<String> supportedLanguages;
        private String languagePreference;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w(TAG, "Language Details Broadcast");
            // Passing true makes the receiver create an empty result Bundle when the broadcast
            // carries none.
            Bundle results = getResultExtras(true);
            if (results != null) {
                Set<String> keyNames = results.keySet();
                Iterator<String> iter = keyNames.iterator();
                Log.i(TAG, "Keys=" + keyNames.size());
                while (iter.hasNext()) {
                    final String keyname = iter.next();
                    Log.i(TAG, "keyname=" + keyname);
                    Log.i(TAG, "value=" + results.getString(keyname));
                }
                if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                    languagePreference = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                    Log.w(TAG, "LanguagePreference=" + languagePreference);

                }
            } else {
                Log.e(TAG, "NO LANGUAGE DETAILS");
            }
            // Every supported language tag in the list is logged on its own line.
            if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                supportedLanguages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                for(int i=0; i < supportedLanguages.size();++i) {
                    Log.i(TAG, "Language=" + supportedLanguages.get(i));
                }
            }
        }
    }

    //====================================
    class RestartRecognitionTask implements Runnable {
        /**
         * Same teardown as recognizerTask, but it writes a log line and neither resets the status
         * label nor toggles dual mode.
         */
        public void run() {

            // Destroy current recognizer
            if(recognizer != null) {
                // The listener is detached before destroy so the old instance does not deliver
                // further callbacks to Listener.
                recognizer.cancel();
                recognizer.setRecognitionListener(null);
                recognizer.destroy();
                recognizer = null;
            }
            writeLogToFile(Environment.getExternalStorageDirectory() + "/" + "log.txt", "RESTART RECOGNITION");
            // Restart
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    StartVoiceRecognition();
                }
            }, 500);
        }
    };

    //====================================
    class RecognizerTask implements Runnable {
        /**
         * One loop step: reset status, tear down the recognizer, schedule a fresh start, then
         * toggle the offline preference in dual mode.
         */
        public void run() {

            statusLabel.setText("IDLE");

            // Destroy current recognizer
            if(recognizer != null) {
                recognizer.cancel();
                recognizer.setRecognitionListener(null);
                recognizer.destroy();
                recognizer = null;
            }

            // Restart
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    StartVoiceRecognition();
                }
            }, 500);

            // The toggle runs after the delayed start is posted but 500 ms before it executes, so
            // the new recognizer's intent is built with the toggled value.
            if(recognitionSchema == RECOGNITION_DUAL_MODE) {
                if (useOfflineRecognition)
                    useOfflineRecognition = false;
                else useOfflineRecognition = true;

            }
        }
    }

    //===================================
    class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
        /**
         * The constructor stores the activity in both fields.
         */
        private Context myContext;
        private final Class<?> myActivityClass = null;
        Activity currentActivity;

        public MyExceptionHandler(Activity currentActivity) {
            this.currentActivity = currentActivity;
            myContext = currentActivity;
        }

        /**
         * Same dd-MM-yyyy HH:mm format as the activity's own method.
         */
        String GetCurrentDateAndHour() {
            String ris = "";
            int Day, Month, Year, Hour, Minutes;

            GregorianCalendar cal = new GregorianCalendar();
            Day = cal.get(Calendar.DAY_OF_MONTH);
            Month = cal.get(Calendar.MONTH) + 1;
            Year= cal.get(Calendar.YEAR);
            if(Day < 10)
                ris += "0" + Integer.toString(Day) + "-"; else ris += Integer.toString(Day) + "-";
            if(Month < 10)
                ris += "0" + Integer.toString(Month) + "-"; else ris += Integer.toString(Month) + "-";
            ris += Integer.toString(Year) + " ";
            Hour = cal.get(Calendar.HOUR_OF_DAY);
            if(Hour < 10)
                ris += "0" + Integer.toString(Hour) + ":";
            else ris += Integer.toString(Hour) + ":";
            Minutes= cal.get(Calendar.MINUTE);
            if(Minutes < 10)
                ris += "0" + Integer.toString(Minutes);
            else ris += Integer.toString(Minutes);
            return ris;
        }

        /**
         * Takes a bare file name relative to the external storage root and adds a blank line after
         * the entry. Failures are ignored, since this runs while the process is about to be
         * killed.
         */
        private void writeLogToFile(String filename, String text)
        {
            String filepath = Environment.getExternalStorageDirectory() + "/" + filename;
            try {
                String currHour = GetCurrentDateAndHour() + "\r\n";
                String Text = currHour + text + "\r\n" + "\r\n";

                FileOutputStream ous = new FileOutputStream(filepath, true);
                byte[] buffer = Text.getBytes();
                ous.write(buffer);
                ous.close();
            }
            catch(Exception ex) {
            }
        }

        /**
         * The stack trace goes to stderr and to log.txt, then the activity finishes and the
         * process kills itself; System.exit follows as well.
         */
        public void uncaughtException(Thread t, Throwable e) {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            System.err.println(result);
            String stacktrace = result.toString();
            writeLogToFile("log.txt", stacktrace);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    //==============================================
    // Voice Recognition Listener
    //==============================================
    RecognitionListener Listener = new RecognitionListener() {
        // Partial results are requested in the intent, but nothing is done with them here.
        public void onPartialResults(Bundle bundle) {

        }

        // Called once the service is listening; the log and status show that listening actually
        // began.
        public void onReadyForSpeech(Bundle bundle) {
            Log.d(TAG, "READY FOR SPEECH");
            writeLogToFile(Environment.getExternalStorageDirectory() + "/" + "log.txt", "READY FOR SPEECH");
            statusLabel.setText("READY FOR SPEECH...");
        }

        public void onError(int error) {
            Log.e(TAG, "RECOGNITION ERROR=" + error);
            writeLogToFile(Environment.getExternalStorageDirectory() + "/" + "log.txt", "SPEECH ERROR=" + error);

            // This path restarts after 500 ms directly, without recognizerTask, so dual mode does
            // not toggle and the status label is not reset.
            if(error==SpeechRecognizer.ERROR_CLIENT)
            {
                // The count is shown on screen and a marker line is appended to the results, then
                // the recognizer is torn down and restarted directly.
                clientErrors++;
                errorLabel.setText("CLIENT ERRORS=" + clientErrors);
                resultText.append("CLIENT ERROR STOP TEST\r\n");
                {
                    // Destroy current recognizer
                    if (recognizer != null) {
                        recognizer.cancel();
                        recognizer.setRecognitionListener(null);
                        recognizer.destroy();
                        recognizer = null;
                    }

                    // Restart
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            StartVoiceRecognition();
                        }
                    }, 500);
                }
            }
            else {
                // Any other error resumes the loop through recognizerTask after 5000 ms, which
                // also toggles the offline preference in dual mode.
                mHandler.postDelayed(recognizerTask, START_RECOGNITION_DELAY);
            }

        }

        // Appends every returned alternative to the screen. temp keeps only the last one for the
        // log file, and stays empty when the list is null.
        public void onResults(Bundle bundle) {
            Log.i(TAG, "RECOGNITION DONE");
            statusLabel.setText("RECOGNITION DONE...");
            resultText.append("Final result" + "\r\n");

            try {
                String temp = "";
                ArrayList<String> mat = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (null != mat) {
                    for (int p = 0; p < mat.size(); p++) {
                        temp = mat.get(p) + "\r\n";
                        Log.i(TAG, "Result " + p + ": " + temp);
                        resultText.append(temp);
                    }
                } else {
                    Log.e(TAG, "NO DATA");
                }
                writeLogToFile(Environment.getExternalStorageDirectory() + "/" + "log.txt", "RESULT=" + temp);
            }catch (Exception ex)
            {
                Log.e(TAG, "Result error=" + ex.getMessage());
                writeLogToFile(Environment.getExternalStorageDirectory() + "/" + "log.txt", "RESULT ERROR=" + ex.getMessage());
            }
            // Posted after both success and failure in this method, so the loop continues 5 s
            // after each result.
            mHandler.postDelayed(recognizerTask, START_RECOGNITION_DELAY);
        }

        // Updates the status and the log when the speaker stops.
        public void onEndOfSpeech() {
            Log.d(TAG, "SPEECH END");
            writeLogToFile(Environment.getExternalStorageDirectory() + "/" + "log.txt", "END OF SPEECH");
            statusLabel.setText("SPEECH END...");
        }

        // Updates the status and the log when speech is first detected.
        public void onBeginningOfSpeech() {
            Log.d(TAG, "SPEECH START");
            writeLogToFile(Environment.getExternalStorageDirectory() + "/" + "log.txt", "SPEECH START");
            statusLabel.setText("SPEECH START...");
        }

        // Audio buffers are not stored; only their arrival is logged.
        public void onBufferReceived(byte[] bytes) {
            Log.i(TAG, "BUFFER RECEIVED");

        }

        // Service-specific events are only logged with their type.
        public void onEvent(int type, Bundle params) {
            Log.i(TAG, "ON EVENT=" + type);
        }

        // Audio level changes are ignored.
        public void onRmsChanged(float rmsdB) {

        }
    };
}
