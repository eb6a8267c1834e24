/*
 * Collects the SDK's logging calls. Every overload and alias ends in l(String), which returns
 * without writing anything. Nothing in this class assigns the static file, so writeToLogFile and
 * sendLogFiles return early. When a file is present, sendLogFiles shows a multi-choice dialog of
 * the files in the log file's directory, and _sendLogFiles shares the chosen ones through a
 * FileProvider in a send chooser.
 */
package com.bradania.android.sdk.Public;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import selection.SelectionState;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class EDebug {
    /**
     * The log file; its parent directory is the set of files that sendLogFiles offers for sharing.
     */
    private static File file;

    public static final String VISIBLE_LOG_TAG = "BRADANIA_SDK_LOG";
    private final static String TAG = "MAIN_LOG";

    /**
     * Opened lazily in append mode on the first write and then reused for later writes.
     */
    private static FileWriter fileWriter;
    public static OLog outLog;
    private static final int chunkSize = 2048;

    /**
     * One-method callback that receives a single log line as text.
     */
    public interface OLog {
        void l(String text);
    }

    public static void setSDKUserID(String userID) {
    }

    public static void initWritableLogs(Context context) {
    }

    /**
     * Formats with Locale.US only when arguments are given, so l("%d ms", 5) logs "5 ms", while
     * l("50%") with no arguments passes the text through unformatted. A format string that does
     * not fit its arguments makes String.format throw. All overloads lock on the EDebug class, and
     * Java locks are reentrant, so nested calls do not deadlock.
     */
    public synchronized static void l(String text, Object... args) {
        l(args != null && args.length > 0 ? String.format(java.util.Locale.US, text, args) : text);
    }

    /**
     * The stack trace is logged before the message; with a null throwable, only the formatted
     * message is logged.
     */
    public synchronized static void l(Throwable throwable, String text, Object... args) {
        if (throwable == null) {
            l(text, args);
        } else {
            l(throwable);
            l(text, args);
        }
    }

    public synchronized static void l(Throwable throwable, String message) {
        if (throwable == null) {
            l(message);
            return;
        }
        l(throwable);
        l(message);
    }

    // The other names the SDK's files call these overloads by.
    public static void log(String text, Object... args) {
        l(text, args);
    }

    public static void logFormat(String text, Object... args) {
        l(text, args);
    }

    public static void logFormatted(String text, Object... args) {
        l(text, args);
    }

    public static void logThrowable(Throwable throwable) {
        l(throwable);
    }

    public static void logThrowableFormatted(Throwable throwable, String text, Object... args) {
        l(throwable, text, args);
    }

    public static void logThrowableWithMessage(Throwable throwable, String message) {
        l(throwable, message);
    }

    /**
     * A null throwable reaches th.printStackTrace in getStackTraceString and throws
     * NullPointerException.
     */
    public synchronized static void l(Throwable throwable) {
        l(getStackTraceString(throwable));
    }

    public synchronized static void l(String text) {
        // Log output is disabled; nothing is written.
        if (text != null && !text.isEmpty()) {
            return;
        }
    }

    /**
     * Each line is built as date "dd/MM/yyyy HH:mm:ss.SSS", then a fixed bracketed tag between
     * colons, then "pid:<pid> tid:<tid> | " and the text, ending in a newline.
     */
    private synchronized static void writeToLogFile(String str) {
        if (file == null) {
            return;
        }

        str = "pid:" + android.os.Process.myPid() + " tid:" + android.os.Process.myTid() + " | " + str;

        String format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US).format(new Date());

        try {
            format = format + ":[4.2.282]:" + str + "\n";

            // The file is created if missing before the append-mode writer is opened. Failures are
            // printed to standard error and not sent back through l.
            if (!file.exists()) {
                file.createNewFile();
            }

            if (fileWriter == null) {
                fileWriter = new FileWriter(file, true);
            }
            fileWriter.write(format);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the whole trace, including causes, into an in-memory buffer that starts at 256
     * characters and grows as needed.
     */
    public static String getStackTraceString(Throwable th) {
        StringWriter stringWriter = new StringWriter(256);
        PrintWriter printWriter = new PrintWriter(stringWriter, false);
        th.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    /**
     * The names are added in the order of filesInDir, so index i in the dialog matches
     * filesInDir[i]. MultiChoiceListener and PositiveClickListener receive the same SelectionState
     * object, which is how the checked items reach the OK handler.
     */
    public static void sendLogFiles(final Activity activity) {
        try {
            if (file == null) {
                l("@ file == null Init writable EDebug before using!");
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Choose files");
            // listFiles returns null if the directory cannot be read; the loop then throws, and
            // the outer catch logs the exception.
            File[] filesInDir = file.getParentFile().listFiles();
            List<String> filesNames = new ArrayList<>();

            for (File file : filesInDir) {
                filesNames.add(file.getName());
            }

            SelectionState selectionState = new SelectionState(0);
            builder.setMultiChoiceItems(filesNames.toArray(new String[0]),
                    null, new MultiChoiceListener(selectionState));

            builder.setPositiveButton("OK", new PositiveClickListener(selectionState, filesInDir, activity));

            builder.setNegativeButton("Cancel", null);
            builder.create().show();
        } catch (Exception e) {
            l(e);
        }
    }

    /**
     * An empty or null selection shows a toast on the UI thread and sends nothing. Directories in
     * the list are skipped, so the chooser can still open with no attachments.
     */
    static void _sendLogFiles(final Activity activity, List<File> filesNames) {
        try {
            ArrayList<Uri> filesUri = new ArrayList<>();

            if (filesNames == null || filesNames.isEmpty()) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "No selected files", Toast.LENGTH_SHORT).show());
                return;
            }

            for (File file : filesNames) {
                if (file.isFile()) {
                    // FileProvider.getUriForFile only works when this authority matches a provider
                    // declared in the app manifest whose paths cover the file; otherwise it
                    // throws, and the catch logs the exception.
                    filesUri.add(FileProvider.getUriForFile(activity,
                            "com.bradania.android.sdk.logs.provider",
                            file));
                }
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("vnd.android.cursor.dir/email");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesUri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "SDK logs");
            activity.startActivity(Intent.createChooser(intent, "SDK Logs"));
        } catch (Exception e) {
            l(e);
        }
    }
}
