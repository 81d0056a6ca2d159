/*
 * Moves the app's elements and actions, plus their image files, between the local database and a
 * zip archive that holds an export.xml file and an images folder. Import runs in a background task
 * that empties and refills a scratch folder by unzipping the archive, copies the images into the
 * app's images folder, pull-parses export.xml into BJElement and BJAction lists, hands the lists
 * to an ImportActivity caller and broadcasts IMPORT_ELEMENTS. Export starts in checkAndExport,
 * which asks before reusing today's dated archive name. It then copies the images and writes
 * export.xml into a temp folder, zips that folder, deletes it and opens a share chooser. Both
 * tasks keep their progress dialog in one static field, and the tag names the export writers emit
 * are the ones the import parsers match.
 */
package com.norsanex.bjcontrol.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.norsanex.bjcontrol.BJApplication;
import com.norsanex.bjcontrol.ImportActivity;
import com.norsanex.bjcontrol.R;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJAction;
import com.norsanex.bjcontrol.model.BJElement;
import com.norsanex.bjcontrol.model.BJExport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only static helpers, and its only state is the progress dialog field below.
 */
public class ImportUtil {

    /**
     * Shared by the import and export tasks. Each task assigns it in onPreExecute and dismisses it
     * at the end of onPostExecute, so it refers to whichever dialog was shown last.
     */
    private static ProgressDialog mProgress;

    /**
     * Returns at once; the work runs on an AsyncTask whose background step returns IMPORT_OK,
     * IMPORT_FILE_ERROR or IMPORT_UNKNOWN_ERROR, and onPostExecute turns that code into UI on the
     * main thread. importFile is the path of the zip to read, and context shows the dialogs,
     * receives the broadcast and is finished after an error.
     */
    public static void importDataFromZip(final String importFile, final Activity context) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before doInBackground starts, so the dialog is up before
                // any file work begins.
                mProgress = ProgressDialog.show(context, context.getResources().getString(R.string.ttl_import_progress), context.getResources().getString(R.string.msg_import_progress));
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // The scratch folder sits under the app's external files dir. If
                    // getExternalFilesDir returns null, the resulting exception reaches the catch
                    // at the end and the task returns IMPORT_UNKNOWN_ERROR.
                    String dir = BJApplication.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + AppConstants.IMPORT_FOLDER;
                    File folder = new File(dir);
                    // Deleting the old scratch folder first means files left by an earlier import,
                    // such as a stale export.xml, can't be picked up when the new archive lacks
                    // them.
                    if (folder.exists()) {
                        FileUtils.rmDir(folder);
                    }
                    // mkdir creates only this last level, which is enough because
                    // getExternalFilesDir has already made the parent.
                    folder.mkdir();

                    // Unzip file to inside folder
                    ZIPUtils.unzip(new File(importFile), folder);

                    // The archive must unzip so that export.xml sits directly inside the scratch
                    // folder. Otherwise the check below fails.
                    File impFile = new File(dir + File.separator + "export.xml");
                    File impImageDir = new File(dir + File.separator + AppConstants.IMAGES_EXPORT_FOLDER);
                    // Returning here happens before any image is copied or any XML is read, so a
                    // bad archive leaves the images folder untouched.
                    if (!impFile.exists()) {
                        return AppConstants.IMPORT_FILE_ERROR;
                    } else {
                        // Images land in images under the app's external files dir, where elements
                        // look for them, existing files with the same name are overwritten by
                        // copyFile, and mkdirs() is harmless if the folder exists.
                        File imgDir = new File(BJApplication.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + AppConstants.IMAGES_FOLDER);
                        imgDir.mkdirs();
                        // listFiles returns null when the folder is missing, so an archive without
                        // an images folder skips the copy loop.
                        if (impImageDir != null && impImageDir.listFiles() != null) {
                            for (final File f : impImageDir.listFiles()) {
                                // Each copy has its own try, so one failing image is logged and
                                // the rest of the import still runs, unlike export, where a failed
                                // copy aborts everything.
                                try {
                                    final File newImg = new File(imgDir.getPath() + File.separator + f.getName());
                                    FileUtils.copyFile(f, newImg);
                                } catch (Exception e) {
                                    Log.e(AppConstants.TAG, e.getMessage());
                                }
                            }
                        }

                        // The loop is a small state machine. A start tag named element or action
                        // opens cElement or cAction, other start tags are routed as fields of
                        // whichever object is open, and the matching end tag stores the object and
                        // closes it. For example, <element><id>3</id></element> creates cElement,
                        // treatElement reads "3" into its id, and the closing tag adds it to
                        // elements.
                        XmlPullParser parser = Xml.newPullParser();
                        FileInputStream in = new FileInputStream(impFile);
                        // Passing a null encoding lets the parser take the encoding from the XML
                        // declaration.
                        parser.setInput(in, null);
                        int eventType = parser.getEventType();
                        BJExport export = new BJExport();
                        ArrayList<BJElement> elements = new ArrayList<>();
                        ArrayList<BJAction> actions = new ArrayList<>();
                        BJElement cElement = null;
                        BJAction cAction = null;
                        boolean done = false;
                        while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                            String name = null;
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    name = parser.getName();
                                    Log.i(AppConstants.TAG, "Importing tag: " + name);
                                    // Tag names are compared without case, so <Element> and
                                    // <ACTION> open objects too.
                                    if (name.equalsIgnoreCase("element")) {
                                        cElement = new BJElement();
                                    } else if (name.equalsIgnoreCase("action")) {
                                        cAction = new BJAction();
                                    } else {
                                        // An open action is checked first. Elements and actions
                                        // are written as siblings, so at most one of the two is
                                        // open at a time.
                                        if (cAction != null) {
                                            treatAction(parser, cAction, name);
                                        } else if (cElement != null) {
                                            treatElement(parser, cElement, name);
                                        }
                                    }
                                    break;

                                case XmlPullParser.END_TAG:
                                    name = parser.getName();
                                    // The nextText calls in the field handlers consume the field
                                    // end tags, so the end tags seen here are mostly element,
                                    // action and the containers.
                                    if (name.equalsIgnoreCase("element")) {
                                        if (cElement != null) {
                                            elements.add(cElement);
                                            // Resetting to null stops later field tags from being
                                            // applied to an object that is already in the list.
                                            cElement = null;
                                        }
                                    } else if (name.equalsIgnoreCase("action")) {
                                        if (cAction != null) {
                                            actions.add(cAction);
                                            cAction = null;
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                            eventType = parser.next();
                        }
                        in.close();
                        export.setElementList(elements);
                        export.setActionList(actions);
                        // Only an ImportActivity caller receives the parsed lists directly; any
                        // other activity still gets the broadcast.
                        if (context instanceof ImportActivity) {
                            ((ImportActivity) context).setElements(elements);
                            ((ImportActivity) context).setActions(actions);
                        }
                        // Receivers get the scratch folder path as the "dir" extra. The folder and
                        // its unzipped files stay on disk after this task.
                        Intent intent = new Intent(AppConstants.IMPORT_ELEMENTS);
                        intent.putExtra("dir", dir);
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    return AppConstants.IMPORT_UNKNOWN_ERROR;
                }
                return AppConstants.IMPORT_OK;
            }

            // Matches one field tag to a setter. nextText reads the tag's text and leaves the
            // parser on that tag's end tag, which the next parser.next() in the loop steps past.
            // Numeric fields go through parseInt or parseLong, so empty or non-numeric text fails
            // the whole import. Unknown tag names are ignored, and their text later shows up as a
            // TEXT event that the loop skips.
            private void treatElement(XmlPullParser parser, BJElement cElement, String name) throws XmlPullParserException, IOException {
                if (name.equalsIgnoreCase("id")) {
                    cElement.setId(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("title")) {
                    cElement.setTitle(parser.nextText());
                } else if (name.equalsIgnoreCase("dateCreated")) {
                    cElement.setDateCreated(Long.parseLong(parser.nextText()));
                } else if (name.equalsIgnoreCase("type")) {
                    cElement.setType(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("idParent")) {
                    cElement.setIdParent(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("favourite")) {
                    cElement.setFavourite(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("displayOrder")) {
                    cElement.setDisplayOrder(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("visible")) {
                    cElement.setVisible(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("backgroundColor")) {
                    // writeElementXML writes colorFilter after backgroundColor, so the colorFilter
                    // setter below runs after this combined setter.
                    cElement.setBackgroundColorAndColorFilter(parser.nextText());
                } else if (name.equalsIgnoreCase("imagePath")) {
                    // Only the file name is stored here. The image file itself was already copied
                    // by that name into the images folder above.
                    cElement.setImageName(parser.nextText());
                } else if (name.equalsIgnoreCase("colorFilter")) {
                    cElement.setColorFilter(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("numRows")) {
                    cElement.setNumRows(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("numColumns")) {
                    cElement.setNumColumns(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("titleVisible")) {
                    cElement.setTitleVisible(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("idJump")) {
                    cElement.setIdJump(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("favoriteDisplayOrder")) {
                    cElement.setFavoriteDisplayOrder(Integer.parseInt(parser.nextText()));
                }
            }

            // Uses the same one-tag-one-setter pattern as treatElement, with the same failure on
            // bad numbers and the same skipping of unknown tags.
            private void treatAction(XmlPullParser parser, BJAction cAction, String name) throws XmlPullParserException, IOException {
                if (name.equalsIgnoreCase("id")) {
                    cAction.setId(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("dateCreated")) {
                    cAction.setDateCreated(Long.parseLong(parser.nextText()));
                } else if (name.equalsIgnoreCase("type")) {
                    cAction.setType(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("name")) {
                    cAction.setName(parser.nextText());
                } else if (name.equalsIgnoreCase("idParent")) {
                    cAction.setIdParent(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("displayOrder")) {
                    cAction.setDisplayOrder(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("enabler")) {
                    cAction.setEnabler(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("selector")) {
                    cAction.setSelector(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("function")) {
                    cAction.setFunction(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("execution")) {
                    cAction.setExecution(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("execution_time")) {
                    cAction.setExecution_time(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("idCode")) {
                    cAction.setIdCode(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("switcher")) {
                    cAction.setSwitcher(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("rf")) {
                    // Converts the decimal int written by export back to four big-endian bytes, so
                    // "258" becomes {0, 0, 1, 2}.
                    cAction.setRf(intToByteArray(Integer.parseInt(parser.nextText())));
                } else if (name.equalsIgnoreCase("ir")) {
                    // Empty tokens are skipped and leave their slot at 0, as slot 0 of the leading
                    // comma that earlier exports wrote. Empty text gives [""], so the result is a
                    // one-slot array holding 0. A non-numeric token throws, and the whole import
                    // returns -1.
                    String[] tokens = parser.nextText().split(",");
                    // split drops trailing empty strings, so "7,5," yields the two-slot array {7,
                    // 5}, not three slots.
                    cAction.setIr(new int[tokens.length]);
                    for (int i = 0; i < tokens.length; i++) {
                        if (!tokens[i].isEmpty()) {
                            cAction.getIr()[i] = Integer.valueOf(tokens[i]);
                        }
                    }
                } else if (name.equalsIgnoreCase("ir2")) {
                    // ir2 follows the same splitting and empty-token rules as ir above.
                    String[] tokens = parser.nextText().split(",");
                    cAction.setIr2(new int[tokens.length]);
                    for (int i = 0; i < tokens.length; i++) {
                        if (!tokens[i].isEmpty()) {
                            cAction.getIr2()[i] = Integer.valueOf(tokens[i]);
                        }
                    }
                } else if (name.equalsIgnoreCase("conPin")) {
                    cAction.setConPin(Integer.parseInt(parser.nextText()));
                } else if (name.equalsIgnoreCase("conTemp")) {
                    cAction.setConTemp(Integer.parseInt(parser.nextText()));
                }
            }

            // Runs on the UI thread. On IMPORT_OK nothing is shown here, because the broadcast has
            // already reported the result.
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                switch (result) {
                    case AppConstants.IMPORT_OK:
                        break;
                    case AppConstants.IMPORT_UNKNOWN_ERROR:
                    case AppConstants.IMPORT_FILE_ERROR:
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getResources().getString(R.string.ttl_import_error));
                        // The dialog can't be dismissed by back or an outside tap, so OK is the
                        // only way out, and it finishes the calling activity.
                        builder.setCancelable(false);
                        // The missing-export.xml case gets its own message, and every other
                        // failure shares the generic one.
                        if (result == AppConstants.IMPORT_FILE_ERROR) {
                            builder.setMessage(context.getResources().getString(R.string.msg_import_error_file));
                        } else {
                            builder.setMessage(context.getResources().getString(R.string.msg_import_error));
                        }
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                context.finish();
                            }
                        });
                        builder.show();
                        break;
                }
                // Reached for every result code, so the progress dialog is dismissed whether or
                // not an error dialog was shown.
                mProgress.dismiss();
            }
        };
        // Both parameters are null and doInBackground ignores them; everything it needs is
        // captured from the enclosing arguments.
        task.execute((Void) null, (Void) null);
    }

    /**
     * The archive name depends only on the current time formatted with EXPORT_FILE_DATEFORMAT, so
     * two exports whose times format the same collide on one file. In that case the user is asked
     * first, and Yes overwrites while No or cancel does nothing.
     */
    public static void checkAndExport(final String dir, final Activity context) {
        SimpleDateFormat df = new SimpleDateFormat(AppConstants.EXPORT_FILE_DATEFORMAT);
        final File exportFile = new File(dir + File.separator + String.format(AppConstants.EXPORT_FILE, df.format(new Date())));
        if (exportFile.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.ttl_export_file_exists));
            builder.setMessage(context.getResources().getString(R.string.msg_export_file_exists));
            builder.setCancelable(true);
            builder.setPositiveButton(context.getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // export and share
                    ImportUtil.exportDataToDir(dir, context);
                }
            });
            // A null listener means No just closes the dialog without exporting.
            builder.setNegativeButton(context.getResources().getString(android.R.string.no), null);
            builder.create().show();
        } else {
            // export and share
            ImportUtil.exportDataToDir(dir, context);
        }
    }

    /**
     * Runs the export off the UI thread and, on success, opens a share chooser for the new zip.
     * Callers reach it through checkAndExport, which has already settled any name clash.
     */
    private static void exportDataToDir(final String dir, final Activity context) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            // Set in doInBackground and read in onPostExecute. It is assigned before compress
            // runs, so it is always set when the result is EXPORT_OK, the only case that reads it.
            private String exportFileName;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgress = ProgressDialog.show(context, context.getResources().getString(R.string.ttl_export_progress), context.getResources().getString(R.string.msg_export_progress));
            }

            @Override
            protected Integer doInBackground(Void... params) {
                Log.i(AppConstants.TAG, "Exporting to: " + dir);
                File directory = new File(dir);
                // mkdir creates only the last level, so the parent of dir has to exist already.
                if (!directory.exists()) {
                    directory.mkdir();
                }

                // The temp folder is what gets zipped, so whatever it holds, export.xml and the
                // images folder, becomes the archive content that import unzips.
                String tempDir = dir + File.separator + "temp";
                File tempDirFile = new File(tempDir);
                if (!tempDirFile.exists()) {
                    tempDirFile.mkdir();
                }

                File exportFile = new File(tempDir + File.separator + "export.xml");
                File expImageDir = new File(tempDir + File.separator + AppConstants.IMAGES_EXPORT_FOLDER);
                // The images are read from "images", where import writes them too.
                File imgDir = new File(BJApplication.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + AppConstants.IMAGES_FOLDER);
                try {
                    // writeExportXML deletes and recreates this file anyway, so creating it here
                    // only makes sure the path is writable early.
                    if (!exportFile.exists()) {
                        exportFile.createNewFile();
                    }

                    if (!expImageDir.exists()) {
                        expImageDir.mkdir();
                    }

                    // listFiles is null if no images folder exists yet, in which case the archive
                    // carries an empty images folder.
                    if (imgDir != null && imgDir.listFiles() != null) {
                        for (final File f : imgDir.listFiles()) {
                            // No try here, so one failed copy throws to the catch below and the
                            // whole export returns EXPORT_UNKNOWN_ERROR.
                            FileUtils.copyFile(f, new File(expImageDir.getPath() + File.separator + f.getName()));
                        }
                    }

                    writeExportXML(exportFile, context);
                    // After exporting XML, compress it with resources to an zipped file
                    SimpleDateFormat df = new SimpleDateFormat(AppConstants.EXPORT_FILE_DATEFORMAT);
                    // The name is worked out again from the current time, so it matches the one
                    // checked in checkAndExport only while the formatted time hasn't changed.
                    exportFileName = dir + File.separator + String.format(AppConstants.EXPORT_FILE, df.format(new Date()));
                    File zipfile = new File(exportFileName);
                    ZIPUtils.compress(tempDirFile, zipfile);
                    // The temp folder is removed only after a successful compress, since any
                    // exception skips this line.
                    FileUtils.rmDir(tempDirFile);

                } catch (Exception e) {
                    // Every failure, whether from file creation, image copying, XML writing or
                    // zipping, ends up as the same EXPORT_UNKNOWN_ERROR code.
                    e.printStackTrace();
                    return AppConstants.EXPORT_UNKNOWN_ERROR;
                }
                return AppConstants.EXPORT_OK;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // On error a plain dialog is shown. On success the zip is offered to other apps as
                // an ACTION_SEND stream with the application/zip type.
                switch (result) {
                    case AppConstants.EXPORT_UNKNOWN_ERROR:
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getResources().getString(R.string.ttl_import_error));
                        builder.setMessage(context.getResources().getString(R.string.msg_export_error));
                        builder.show();
                        break;
                    case AppConstants.EXPORT_OK:
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(exportFileName)));
                        shareIntent.setType("application/zip");
                        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_with)));
                        break;
                }
                // Dismissed after either branch, so the progress dialog never outlives the task.
                mProgress.dismiss();
            }
        };
        task.execute((Void) null, (Void) null);
    }

    /**
     * Reads every element and action from the database and writes them as
     * <export><elements>…</elements><actions>…</actions></export>. The import parser ignores these
     * container tags and relies only on element, action and their field tags.
     */
    private static void writeExportXML(final File file, final Activity context) throws Exception {
        DBManager db = new DBManager(context);
        ArrayList<BJElement> levelList = db.readElementsProperties();
        ArrayList<BJAction> actionList = db.readActions();

        XmlSerializer serializer = Xml.newSerializer();
        // Deleting and recreating the file makes sure no content from an earlier run is left
        // behind.
        file.delete();
        file.createNewFile();
        FileWriter writer = new FileWriter(file);
        try {
            serializer.setOutput(writer);
            // Writes an XML declaration with UTF-8 encoding and standalone set to true.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "export");

            // write xml data into the FileWriter
            serializer.startTag("", "elements");
            for (BJElement element : levelList) {
                writeElementXML(serializer, element);
            }
            serializer.endTag("", "elements");

            serializer.startTag("", "actions");
            for (BJAction action : actionList) {
                writeActionXML(serializer, action);
            }
            serializer.endTag("", "actions");

            serializer.endTag("", "export");

            serializer.endDocument();
        } catch (Exception e) {
            // Wrapping as RuntimeException still reaches the caller's catch (Exception), which
            // returns EXPORT_UNKNOWN_ERROR.
            throw new RuntimeException(e);
        } finally {
            writer.close();
            db.close();
        }
    }

    /**
     * Writes one child tag per field, using the same names treatElement matches. Numbers become
     * decimal text through "" + value, and a null title or background color is written as empty
     * text, so it comes back as "" rather than null.
     */
    private static void writeElementXML(XmlSerializer serializer, BJElement element) throws IOException {
        serializer.startTag("", "element");
        serializer.startTag("", "id");
        serializer.text("" + element.getId());
        serializer.endTag("", "id");
        serializer.startTag("", "title");
        serializer.text(element.getTitle() != null ? element.getTitle() : "");
        serializer.endTag("", "title");
        serializer.startTag("", "dateCreated");
        serializer.text("" + element.getDateCreated());
        serializer.endTag("", "dateCreated");
        serializer.startTag("", "type");
        serializer.text("" + element.getType());
        serializer.endTag("", "type");
        serializer.startTag("", "idParent");
        serializer.text("" + element.getIdParent());
        serializer.endTag("", "idParent");
        serializer.startTag("", "favourite");
        serializer.text("" + element.getFavourite());
        serializer.endTag("", "favourite");
        serializer.startTag("", "displayOrder");
        serializer.text("" + element.getDisplayOrder());
        serializer.endTag("", "displayOrder");
        serializer.startTag("", "visible");
        serializer.text("" + element.getVisible());
        serializer.endTag("", "visible");
        serializer.startTag("", "backgroundColor");
        serializer.text(element.getBackgroundColor() != null ? element.getBackgroundColor() : "");
        serializer.endTag("", "backgroundColor");
        serializer.startTag("", "imagePath");
        // Written as-is. The text read back through setImageName must match the copied image's
        // file name for the image to be found by name.
        serializer.text(element.getImageName());
        serializer.endTag("", "imagePath");
        serializer.startTag("", "colorFilter");
        serializer.text("" + element.getColorFilter());
        serializer.endTag("", "colorFilter");
        serializer.startTag("", "numRows");
        serializer.text("" + element.getNumRows());
        serializer.endTag("", "numRows");
        serializer.startTag("", "numColumns");
        serializer.text("" + element.getNumColumns());
        serializer.endTag("", "numColumns");
        serializer.startTag("", "titleVisible");
        serializer.text("" + element.getTitleVisible());
        serializer.endTag("", "titleVisible");
        serializer.startTag("", "idJump");
        serializer.text("" + element.getIdJump());
        serializer.endTag("", "idJump");
        serializer.startTag("", "favoriteDisplayOrder");
        serializer.text("" + element.getFavoriteDisplayOrder());
        serializer.endTag("", "favoriteDisplayOrder");

        serializer.endTag("", "element");
    }

    /**
     * Writes one child tag per action field, using the names treatAction matches, with rf, ir and
     * ir2 turned into text as shown below.
     */
    private static void writeActionXML(XmlSerializer serializer, BJAction action) throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag("", "action");
        serializer.startTag("", "id");
        serializer.text("" + action.getId());
        serializer.endTag("", "id");
        serializer.startTag("", "dateCreated");
        serializer.text("" + action.getDateCreated());
        serializer.endTag("", "dateCreated");
        serializer.startTag("", "type");
        serializer.text("" + action.getType());
        serializer.endTag("", "type");
        serializer.startTag("", "name");
        // The "" + concatenation turns a null name into the text "null", which import then reads
        // back as the string "null".
        serializer.text("" + action.getName());
        serializer.endTag("", "name");
        serializer.startTag("", "idParent");
        serializer.text("" + action.getIdParent());
        serializer.endTag("", "idParent");
        serializer.startTag("", "displayOrder");
        serializer.text("" + action.getDisplayOrder());
        serializer.endTag("", "displayOrder");
        serializer.startTag("", "enabler");
        serializer.text("" + action.getEnabler());
        serializer.endTag("", "enabler");
        serializer.startTag("", "selector");
        serializer.text("" + action.getSelector());
        serializer.endTag("", "selector");
        serializer.startTag("", "function");
        serializer.text("" + action.getFunction());
        serializer.endTag("", "function");
        serializer.startTag("", "execution");
        serializer.text("" + action.getExecution());
        serializer.endTag("", "execution");
        serializer.startTag("", "execution_time");
        serializer.text("" + action.getExecution_time());
        serializer.endTag("", "execution_time");
        serializer.startTag("", "idCode");
        serializer.text("" + action.getIdCode());
        serializer.endTag("", "idCode");
        serializer.startTag("", "switcher");
        serializer.text("" + action.getSwitcher());
        serializer.endTag("", "switcher");
        serializer.startTag("", "rf");
        // Packs the rf bytes into one int, so {0, 0, 1, 2} is written as "258". Only the first
        // four bytes are used.
        serializer.text("" + byteArrayToInt(action.getRf()));
        serializer.endTag("", "rf");
        serializer.startTag("", "ir");
        StringBuilder irText = new StringBuilder();
        // The values are separated by commas, so {7, 5, 6} becomes "7,5,6", and on import
        // split(",") gives ["7", "5", "6"], which rebuilds the same array.
        for (int i = 0; i < action.getIr().length; i++) {
            irText.append((i > 0 ? "," : "") + action.getIr()[i]);
        }
        serializer.text(irText.toString());
        serializer.endTag("", "ir");
        serializer.startTag("", "ir2");
        StringBuilder ir2Text = new StringBuilder();
        // Uses the same comma format as ir. An empty array writes empty text, which import reads
        // back as the one-slot array {0}.
        for (int i = 0; i < action.getIr2().length; i++) {
            ir2Text.append((i > 0 ? "," : "") + action.getIr2()[i]);
        }
        serializer.text(ir2Text.toString());
        serializer.endTag("", "ir2");
        serializer.startTag("", "conPin");
        serializer.text("" + action.getConPin());
        serializer.endTag("", "conPin");
        serializer.startTag("", "conTemp");
        serializer.text("" + action.getConTemp());
        serializer.endTag("", "conTemp");

        serializer.endTag("", "action");
    }

    /**
     * Reads b[0] as the most significant byte. Masking with 0xFF stops sign extension, because a
     * byte of -1 would otherwise set all the upper bits. For example, {0x01, 0x02, 0x03, 0x04}
     * gives 0x01020304, which is 16909060. Bytes past index 3 are ignored, and a shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int byteArrayToInt(byte[] b) {
        return b[3] & 0xFF | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16 | (b[0] & 0xFF) << 24;
    }

    /**
     * The inverse of byteArrayToInt, most significant byte first. For example, 258 gives {0, 0, 1,
     * 2} and -1 gives four bytes of -1, and both round-trip unchanged through byteArrayToInt.
     */
    public static byte[] intToByteArray(int a) {
        return new byte[]{
                (byte) ((a >> 24) & 0xFF),
                (byte) ((a >> 16) & 0xFF),
                (byte) ((a >> 8) & 0xFF),
                (byte) (a & 0xFF)
        };
    }
}
