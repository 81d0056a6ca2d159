/*
 * Static file helpers: two channel-based copies (to a File, or into a caller's FileOutputStream),
 * two lookups that find a file under external storage with a fallback built from an
 * android.resource URI string, and a recursive directory delete. None of them share state.
 */
package com.norsanex.bjcontrol.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.norsanex.bjcontrol.constants.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {
	
	/**
	 * Copies a file from one place to another
	 * 
	 * @param sourceFile
	 *            Source file
	 * @param destFile
	 *            Destination file
	 * @throws IOException
	 */
	public static void copyFile(File sourceFile, File destFile)
			throws IOException {
		// A missing destination is created first. Copy failures are logged and reach the caller,
		// as do errors from close.
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} catch (Exception e) {
            Log.e(AppConstants.TAG, "Error copying file: " + e.getMessage());
			throw e;
		} finally {
			// Both channels are closed in finally, so they are released even when the transfer
			// throws; the null checks cover an open that failed before a channel was assigned.
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
    }

	/**
	 * Copia el sourceFile en el FileOutputStream
	 * El canal del FileOutputStream se cierra al terminar
	 * @param sourceFile
	 * @param fos
	 * @throws Exception
	 */
	public static void copyFile(File sourceFile, FileOutputStream fos)
			throws Exception {
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			// This channel comes from the caller's stream but is closed in the finally below, so
			// this method takes over the closing of fos.
			destination = fos.getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}

	}

	public static FileInputStream getFileStream(Context ctx, String root, String fileName){
        FileInputStream result = null;
        try {
            // The lookup path is the external storage root, then root, then fileName; for example
            // root "images" and fileName "a.png" give <storage>/images/a.png.
            String archivo = Environment.getExternalStorageDirectory() + File.separator + root + File.separator;
			File in = new File(archivo, fileName);
			if(in.exists())
                result = new FileInputStream(in);
            else{
				// The fallback runs only when the external file is missing. The result stays null
				// if neither file exists, or if an exception is caught and logged.
				Uri uri=Uri.parse("android.resource://com.bjadaptaciones.hermesmobile/res/"+fileName);
				File file=new File(uri.toString());
				if(file.exists())
					result = new FileInputStream(file);
			}
        } catch (Exception e) {
            Log.e(AppConstants.TAG, "Error in getFileStream: " + e.getMessage());
        }
        return result;
    }

	/**
	 * Uses the same two-step lookup as getFileStream but returns an absolute path. Exceptions are
	 * dropped silently and give null.
	 */
	public static String getFilePath(Context ctx, String root, String fileName){
		String result = null;
		try {
			String archivo = Environment.getExternalStorageDirectory() + File.separator + root + File.separator;
			File in = new File(archivo, fileName);
			if(in.exists())
				result = in.getAbsolutePath();
			else{
				Uri uri=Uri.parse("android.resource://com.bjadaptaciones.hermesmobile/res/"+fileName);
				File file=new File(uri.toString());
				if(file.exists())
					result = file.getAbsolutePath();
			}
		} catch (Exception e) {

		}
		return result;
	}

	public static void rmDir(File directory){
		// Children are removed depth-first before the directory itself, because File.delete only
		// removes a directory once it is empty.
		for(File child : directory.listFiles()) {
			if (child.isDirectory()) rmDir(child);
			else child.delete();
		}
		directory.delete();
	}
}
