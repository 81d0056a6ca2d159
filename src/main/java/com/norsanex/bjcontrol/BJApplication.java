/*
 * Sets up shared services when the app starts: a crash reporter, a text-to-speech engine, a JSON
 * mapper and a two-level bitmap cache, and it exposes the running instance through a static
 * getter. Images are cached in memory under the lowercased full key, and on disk under a name cut
 * down from that key. getBitmapFromCache reads memory first, falls back to disk, and copies disk
 * hits back into memory. The disk cache is opened by a background task, and a flag guarded by
 * mDiskCacheLock makes disk reads wait until that task has finished. Two static arrays of drawable
 * ids list the icon images.
 */
package com.norsanex.bjcontrol;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BJApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the platform has created the application
     * object.
     */
    private static BJApplication instance;
    private static final String DISK_CACHE_SUBDIR = "thumbnails";
    /**
     * 1024 * 1024 * 4 = 4,194,304 bytes, the maximum total size passed to DiskLruCache.open.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 4; // 4MB

    /**
     * One mapper for the whole process; getMapper reconfigures it on every call before returning
     * it.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Null until InitDiskCacheTask has run; if opening the directory failed, it holds a wrapper
     * with no open cache.
     */
    protected DiskLruImageCache mDiskLruCache;
    /**
     * Guards mDiskLruCache and mDiskCacheStarting, and is the monitor that disk readers wait on.
     */
    private final Object mDiskCacheLock = new Object();
    /**
     * True from construction until the background task has built the disk cache;
     * getBitmapFromDiskCache blocks while it is true.
     */
    private boolean mDiskCacheStarting = true;
    /**
     * Created lazily by getTTS and reused afterwards.
     */
    private TextToSpeech tts;

    public static BJApplication getInstance(){
        return instance;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Stored before the cache setup, so code that runs afterwards can already reach the
        // application through getInstance.
        instance = this;
        // Called for its side effect: it starts the speech engine now, so the engine has time to
        // initialise before first use.
        getTTS();
        // Runs after instance is set; it builds the memory cache at once and starts opening the
        // disk cache in the background.
        initMemoryDisk();
    }

    /**
     * Returns the shared ObjectMapper, configured to ignore unknown properties
     */
    public static ObjectMapper getMapper(){
        // With FAIL_ON_UNKNOWN_PROPERTIES off, JSON fields that have no matching Java property are
        // skipped instead of raising an exception.
        mapper.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );
        return mapper;
    }

    public TextToSpeech getTTS(){
        if(tts == null){
            // The engine initialises asynchronously and the TTS listener below only logs the
            // outcome, so callers get the object before it is necessarily ready.
            tts = new TextToSpeech(getApplicationContext(), new TTS());
        }
        return tts;
    }

    /**
     * Receives the engine's init status; any status other than SUCCESS or ERROR is not logged.
     */
    public class TTS implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            if(status==TextToSpeech.SUCCESS){
                Log.i(AppConstants.TAG, "Text-To-Speech engine is initialized");
            }else if(status==TextToSpeech.ERROR){
                Log.e(AppConstants.TAG, "Error occurred while initializing Text-To-Speech engine");
            }
        }
    }

    /**
     * init LRU cache and Disk Cache
     */
    private void  initMemoryDisk(){
        // Heap limit in kilobytes, the same unit that sizeOf below uses.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Example: a 64 MB heap limit gives 65,536 KB, and an eighth of that is a budget of 8,192
        // KB; the least recently used bitmaps are evicted once the summed sizes exceed it.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            // Example: a 200x100 ARGB_8888 bitmap has 800 row bytes, so its size is 800 * 100 /
            // 1024 = 78 KB; integer division makes any bitmap under 1 KB count as 0.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };


        File cacheDir = BJApplication.getDiskCacheDir(getApplicationContext(), DISK_CACHE_SUBDIR);
        // Returns immediately, and the disk cache is opened on a background thread; readers wait
        // on mDiskCacheLock until it is ready.
        new InitDiskCacheTask().execute(cacheDir);

    }

    /**
     * Opens the disk cache as JPEG at quality 90 with the 4 MB limit, under the
     * AppConstants.PICTURES_CACHE subdirectory.
     */
    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            synchronized (mDiskCacheLock) {
                mDiskLruCache = new DiskLruImageCache(getApplicationContext(), AppConstants.PICTURES_CACHE,
                        DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, 90);
                // The flag is changed and the notification sent inside the same lock, so a waiting
                // reader cannot miss the change between testing the flag and calling wait.
                mDiskCacheStarting = false; // Finished initialization
                mDiskCacheLock.notifyAll(); // Wake any waiting threads
                return null;
            }
        }
    }

    /**
     * add a bitmap cache to disk an memory
     */
    public synchronized void addBitmapToCache(String key, Bitmap bitmap) {
        // Add to memory cache as before
        if (mMemoryCache.get(key.toLowerCase()) == null) {
            // Reached only when no entry exists, so a bitmap already cached in memory under this
            // key is not replaced.
            mMemoryCache.put(key.toLowerCase(), bitmap);
        }

        // Also add to disk cache
        synchronized (mDiskCacheLock) {
            // The disk name keeps only the last path segment before its first dot, lowercased,
            // after any "/picture?type=large" suffix is removed. For example, "a/b/Photo.JPG"
            // becomes "photo" and "a/123/picture?type=large" becomes "123". Keys with the same
            // file name in different folders therefore share one disk entry.
            String[] aux = key.replace("/picture?type=large","").toLowerCase().split("/");
            aux = aux[aux.length -1].split("\\.");

            try {
                // Unlike reads, this does not wait for the background task: while the disk cache
                // is still opening, mDiskLruCache is null and the disk write is skipped, leaving
                // the bitmap only in memory. An existing disk entry is never overwritten.
                if (mDiskLruCache != null && mDiskLruCache.getBitmap(aux[0]) == null) {
                    mDiskLruCache.put(aux[0], bitmap);
                }
            }catch (Exception e){
                // A failure in the disk step is printed and dropped, and the memory entry stays in
                // place.
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks the caller until the disk cache has been opened, then derives the disk name exactly
     * as addBitmapToCache does. Returns null on a miss, a decode failure or an unopened cache.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        synchronized (mDiskCacheLock) {
            // Wait while disk cache is started from background thread
            while (mDiskCacheStarting) {
                try {
                    // wait releases only mDiskCacheLock. When called from getBitmapFromCache, the
                    // application monitor and the memory cache lock stay held while waiting, so
                    // other synchronized cache methods block until the disk cache is ready.
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    // An interrupt is printed and the loop checks the flag again, so the method
                    // keeps waiting rather than returning early.
                    e.printStackTrace();
                }
            }
            if (mDiskLruCache != null) {
                // Must stay identical to the name derivation in addBitmapToCache, or stored images
                // will not be found.
                String[] aux = key.replace("/picture?type=large","").toLowerCase().split("/");
                aux = aux[aux.length -1].split("\\.");

                try {
                    return mDiskLruCache.getBitmap(aux[0]);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // Creates a unique subdirectory of the designated app cache directory. Tries to use external
    // but if not mounted, falls back on internal storage.
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
        final String cachePath =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                        !Utils.isExternalStorageRemovable() ? Utils.getExternalCacheDir(context).getPath() :
                        context.getCacheDir().getPath();

        // uniqueName is appended as a child folder name; this only builds the path and does not
        // create the directory.
        return new File(cachePath + File.separator + uniqueName);
    }



    /**
     * Adds a bitmap to the memory cache.
     *
     * @param key
     *            The key used to store the bitmap
     * @param bitmap
     *            The bitmap to cache
     */
    public synchronized void addBitmapToMemoryCache(final String key, final Bitmap bitmap) {
        // The method already holds the application monitor and also locks the cache object, in the
        // same order that getBitmapFromCache uses.
        synchronized (mMemoryCache) {
            // Null keys or bitmaps are ignored, and an existing entry is kept rather than replaced
            // by the new bitmap. The lookup lowercases again, which leaves an already lowercased
            // key unchanged.
            if (key != null && bitmap != null && getBitmapFromMemCache(key.toLowerCase()) == null) {
                mMemoryCache.put(key.toLowerCase(), bitmap);
            }
        }

    }

    /**
     * Get a bitmap by its key from the memory cache
     *
     * @param key
     *            The key that is used to store the requested bitmap
     * @return The cached bitmap
     */
    public synchronized Bitmap getBitmapFromMemCache(String key) {
        if (key == null) {
            return null;
        } else {

            // Lowercasing makes lookups case-insensitive, matching how each put in this class
            // stores its keys.
            return mMemoryCache.get(key.toLowerCase());
        }
    }

    /**
     * Evicts all entries from the memory cache
     */
    public void clearMemory() {
        if (mMemoryCache != null) {
            // Only the memory level is cleared; disk entries remain and can refill memory through
            // getBitmapFromCache.
            mMemoryCache.evictAll();
        }
    }


    /**
     * Two-level read: memory first, then the disk cache, which may block until the background open
     * has finished.
     */
    public synchronized Bitmap getBitmapFromCache(String key){
        Bitmap bmp = null;
        if(key == null)
            return  null;
        synchronized (mMemoryCache) {
            if (mMemoryCache != null) {
                bmp = mMemoryCache.get(key.toLowerCase());
                if (bmp == null) {
                    // The disk lookup is given the original key, and getBitmapFromDiskCache
                    // reduces it to a file name itself.
                    bmp = getBitmapFromDiskCache(key);
                    // A disk hit is copied into memory, so the next call for the same key is
                    // served without decoding.
                    if (bmp != null)
                        mMemoryCache.put(key.toLowerCase(), bmp);
                }
            }
        }
        return bmp;
    }


    /**
     * Wraps DiskLruCache so that each entry holds one compressed bitmap; file names are the keys
     * with '=' and '?' removed.
     */
    class DiskLruImageCache{
        private DiskLruCache mDiskCache;
        /**
         * The defaults of JPEG at quality 70 remain only if the constructor fails before it
         * assigns the passed values.
         */
        private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
        private int mCompressQuality = 70;
        /**
         * DiskLruCache discards existing contents when the version passed to open differs from the
         * one recorded on disk.
         */
        private static final int APP_VERSION = 1;
        /**
         * One value per entry, so every read and write uses stream index 0.
         */
        private static final int VALUE_COUNT = 1;
        public DiskLruImageCache( Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality ){
            try {
                final File diskCacheDir = getDiskCacheDir( context, uniqueName );
                // If opening throws, mDiskCache stays null and the error is only printed.
                mDiskCache = DiskLruCache.open( diskCacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize );
                mCompressFormat = compressFormat;
                mCompressQuality = quality;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private synchronized boolean writeBitmapToFile( Bitmap bitmap, DiskLruCache.Editor editor )throws IOException {
            OutputStream out = null;
            try {
                // The stream is closed in the finally block even if compress throws, so the
                // editor's file is not left open.
                out = new BufferedOutputStream( editor.newOutputStream( 0 ), 8192 );
                // Returns the success flag from compress, which put uses to choose between commit
                // and abort.
                return bitmap.compress( mCompressFormat, mCompressQuality, out );
            } finally {
                if ( out != null ) {
                    out.close();
                }
            }
        }

        /**
         * Makes the same external-or-internal choice as the static getDiskCacheDir above.
         */
        private synchronized File getDiskCacheDir( Context context, String uniqueName ) {

            final String cachePath =
                    Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                            !Utils.isExternalStorageRemovable() ? Utils.getExternalCacheDir(context).getPath() :
                            context.getCacheDir().getPath();

            return new File( cachePath + File.separator + uniqueName );
        }

        public void put( String key, Bitmap data ) {
            DiskLruCache.Editor editor = null;
            try {
                // The stored name has '=' and '?' removed, so "a?b=c" is written as "abc".
                // getBitmap and containsKey look it up the same way.
                String k = key.replace("=", "").replace("?", "");
                // edit returns null while another edit of the same entry is still open; the check
                // below then skips the write.
                editor = mDiskCache.edit(k);

                if ( editor == null ) {
                    return;
                }

                if( writeBitmapToFile( data, editor ) ) {
                    // The journal is flushed before commit. A failed compress aborts instead, so
                    // no partial file becomes a readable entry.
                    mDiskCache.flush();
                    editor.commit();
                } else {
                    editor.abort();
                }
            } catch (IOException e) {
                // An IO failure aborts the edit so the entry is not left locked; an error during
                // the abort is ignored.
                if ( editor != null ) {
                    try {
                        editor.abort();
                    } catch (IOException ignored) {
                    }
                }
            }

        }

        public synchronized Bitmap  getBitmap( String key ) {

            Bitmap bitmap = null;
            DiskLruCache.Snapshot snapshot = null;
            try {
                // Strips the same characters as put, so both methods address the same file.
                snapshot = mDiskCache.get(key.replace("=", "").replace("?", ""));
                // A missing entry returns null directly; the finally block still runs but has
                // nothing to close.
                if ( snapshot == null )  return null;

                final InputStream in = snapshot.getInputStream( 0 );
                if ( in != null ) {
                    final BufferedInputStream buffIn = new BufferedInputStream( in );
                    // decodeStream returns null when the bytes cannot be decoded, and the caller
                    // sees that as a miss.
                    bitmap = BitmapFactory.decodeStream( buffIn );
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError err){
                err.printStackTrace();
            }finally {
                if ( snapshot != null ) {
                    // Closing the snapshot releases its file streams, whether or not decoding
                    // succeeded.
                    snapshot.close();
                }
            }

            return bitmap;

        }

        public boolean containsKey( String key ) {
            boolean contained = false;
            DiskLruCache.Snapshot snapshot = null;
            try {
                // Existence check only: the snapshot is opened and closed without reading the
                // image.
                snapshot = mDiskCache.get( key.replace("=", "").replace("?", "") );
                contained = snapshot != null;
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if ( snapshot != null ) {
                    snapshot.close();
                }
            }

            return contained;

        }

        public void clearCache() {
            try {
                // delete closes the cache and removes its stored files, so later calls on this
                // wrapper work against a closed cache.
                mDiskCache.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        public File getCacheFolder() {
            // Returns the directory that the cache was opened on.
            return mDiskCache.getDirectory();
        }
    }

    /**
     * Drawable ids for the icon set. Apart from the first two entries, which are gallery
     * drawables, each position holds an ic_resource_ image whose name matches the ic_gallery_
     * image at the same position in galleryImages.
     */
    public static int[] resourceImages = {
            R.drawable.ic_gallery_logo,
            R.drawable.ic_gallery_next,
            R.drawable.ic_resource_musica,
            R.drawable.ic_resource_accesos_elevador,
            R.drawable.ic_resource_accesos_ascensor,
            R.drawable.ic_resource_cama,
            R.drawable.ic_resource_alarma,
            R.drawable.ic_resource_alarma2,
            R.drawable.ic_resource_tv_favorito,
            R.drawable.ic_resource_grua,
            R.drawable.ic_resource_luces_bombilla1,
            R.drawable.ic_resource_tv,
            R.drawable.ic_resource_tv_avanzada,
            R.drawable.ic_resource_tv_guia,
            R.drawable.ic_resource_tv_info,
            R.drawable.ic_resource_tv_subtitle,
            R.drawable.ic_resource_tv_text,
            R.drawable.ic_resource_accesos_puerta,
            R.drawable.ic_resource_tv_encender,
            R.drawable.ic_resource_return,
            R.drawable.ic_resource_settings,
            R.drawable.ic_resource_source,
            R.drawable.ic_resource_ventanas_bajarcortinas,
            R.drawable.ic_resource_ventanas_subircortinas,
            R.drawable.ic_resource_ventanas_bajarpersiana,
            R.drawable.ic_resource_ventanas_subirpersiana,
            R.drawable.ic_resource_avanzar,
            R.drawable.ic_resource_retroceder,
            R.drawable.ic_resource_bajar,
            R.drawable.ic_resource_subir,
            R.drawable.ic_resource_plus,
            R.drawable.ic_resource_menos,
            R.drawable.ic_resource_tv_mute,
            R.drawable.ic_resource_tv_volumen_mas,
            R.drawable.ic_resource_tv_volumen_menos,
            R.drawable.ic_resource_tv_programa_mas,
            R.drawable.ic_resource_tv_programa_menos,
            R.drawable.ic_resource_musica_adelantar,
            R.drawable.ic_resource_musica_atras,
            R.drawable.ic_resource_musica_cambiocancion,
            R.drawable.ic_resource_musica_cambiocancionatras,
            R.drawable.ic_resource_musica_pause,
            R.drawable.ic_resource_play_pause,
            R.drawable.ic_resource_musica_play,
            R.drawable.ic_resource_musica_stop,
            R.drawable.ic_resource_redonda,
            R.drawable.ic_resource_list_canales,
            R.drawable.ic_resource_jack,
            R.drawable.ic_resource_domoportero,
            R.drawable.ic_resource_tel,
            R.drawable.ic_resource_electro_aire_frio,
            R.drawable.ic_resource_electro_calor,
            R.drawable.ic_resource_electro_enchufe,
            R.drawable.ic_resource_electro_estufa,
            R.drawable.ic_resource_electro_juguete,
            R.drawable.ic_resource_electro_licuadora,
            R.drawable.ic_resource_electro_ventilador,
            R.drawable.ic_resource_tel_colgar,
            R.drawable.ic_resource_tel_descolgar,
            R.drawable.ic_resource_accesos_ascensor_0,
            R.drawable.ic_resource_accesos_ascensor_1,
            R.drawable.ic_resource_accesos_ascensor_2,
            R.drawable.ic_resource_accesos_ascensor_3,
            R.drawable.ic_resource_accesos_ascensor_4,
            R.drawable.ic_resource_accesos_puerta1,
            R.drawable.ic_resource_accesos_puerta2,
            R.drawable.ic_resource_accesos_puerta3,
            R.drawable.ic_resource_accesos_puerta4,
            R.drawable.ic_resource_cama_bajar_cabeza,
            R.drawable.ic_resource_cama_subir_cabeza,
            R.drawable.ic_resource_cama_bajar_pies,
            R.drawable.ic_resource_cama_subir_pies,
            R.drawable.ic_resource_cama_bajar_todo,
            R.drawable.ic_resource_cama_subir_todo,
            R.drawable.ic_resource_escalera_arriba,
            R.drawable.ic_resource_escalera_baja,
            R.drawable.ic_resource_grua_abajo,
            R.drawable.ic_resource_grua_arriba,
            R.drawable.ic_resource_grua_derecha,
            R.drawable.ic_resource_grua_izquierda,
            R.drawable.ic_resource_luces_bombilla_1,
            R.drawable.ic_resource_luces_bombilla_2,
            R.drawable.ic_resource_luces_bombilla_3,
            R.drawable.ic_resource_luces_bombilla_4,
            R.drawable.ic_resource_luces_bombilla_5,
            R.drawable.ic_resource_luces_bombilla_6,
            R.drawable.ic_resource_luces_bombilla_7,
            R.drawable.ic_resource_luces_bombilla_8,
            R.drawable.ic_resource_luces_bombilla_9,
            R.drawable.ic_resource_0,
            R.drawable.ic_resource_1,
            R.drawable.ic_resource_2,
            R.drawable.ic_resource_3,
            R.drawable.ic_resource_4,
            R.drawable.ic_resource_5,
            R.drawable.ic_resource_6,
            R.drawable.ic_resource_7,
            R.drawable.ic_resource_8,
            R.drawable.ic_resource_9,
            R.drawable.ic_resource_tv_a,
            R.drawable.ic_resource_tv_b,
            R.drawable.ic_resource_tv_c,
            R.drawable.ic_resource_tv_d
    };

    /**
     * Gallery versions of the icons, in the same order as resourceImages.
     */
    public static int[] galleryImages = {
            R.drawable.ic_gallery_logo,
            R.drawable.ic_gallery_next,
            R.drawable.ic_gallery_musica,
            R.drawable.ic_gallery_accesos_elevador,
            R.drawable.ic_gallery_accesos_ascensor,
            R.drawable.ic_gallery_cama,
            R.drawable.ic_gallery_alarma,
            R.drawable.ic_gallery_alarma2,
            R.drawable.ic_gallery_tv_favorito,
            R.drawable.ic_gallery_grua,
            R.drawable.ic_gallery_luces_bombilla1,
            R.drawable.ic_gallery_tv,
            R.drawable.ic_gallery_tv_avanzada,
            R.drawable.ic_gallery_tv_guia,
            R.drawable.ic_gallery_tv_info,
            R.drawable.ic_gallery_tv_subtitle,
            R.drawable.ic_gallery_tv_text,
            R.drawable.ic_gallery_accesos_puerta,
            R.drawable.ic_gallery_tv_encender,
            R.drawable.ic_gallery_return,
            R.drawable.ic_gallery_settings,
            R.drawable.ic_gallery_source,
            R.drawable.ic_gallery_ventanas_bajarcortinas,
            R.drawable.ic_gallery_ventanas_subircortinas,
            R.drawable.ic_gallery_ventanas_bajarpersiana,
            R.drawable.ic_gallery_ventanas_subirpersiana,
            R.drawable.ic_gallery_avanzar,
            R.drawable.ic_gallery_retroceder,
            R.drawable.ic_gallery_bajar,
            R.drawable.ic_gallery_subir,
            R.drawable.ic_gallery_plus,
            R.drawable.ic_gallery_menos,
            R.drawable.ic_gallery_tv_mute,
            R.drawable.ic_gallery_tv_volumen_mas,
            R.drawable.ic_gallery_tv_volumen_menos,
            R.drawable.ic_gallery_tv_programa_mas,
            R.drawable.ic_gallery_tv_programa_menos,
            R.drawable.ic_gallery_musica_adelantar,
            R.drawable.ic_gallery_musica_atras,
            R.drawable.ic_gallery_musica_cambiocancion,
            R.drawable.ic_gallery_musica_cambiocancionatras,
            R.drawable.ic_gallery_musica_pause,
            R.drawable.ic_gallery_play_pause,
            R.drawable.ic_gallery_musica_play,
            R.drawable.ic_gallery_musica_stop,
            R.drawable.ic_gallery_redonda,
            R.drawable.ic_gallery_list_canales,
            R.drawable.ic_gallery_jack,
            R.drawable.ic_gallery_domoportero,
            R.drawable.ic_gallery_tel,
            R.drawable.ic_gallery_electro_aire_frio,
            R.drawable.ic_gallery_electro_calor,
            R.drawable.ic_gallery_electro_enchufe,
            R.drawable.ic_gallery_electro_estufa,
            R.drawable.ic_gallery_electro_juguete,
            R.drawable.ic_gallery_electro_licuadora,
            R.drawable.ic_gallery_electro_ventilador,
            R.drawable.ic_gallery_tel_colgar,
            R.drawable.ic_gallery_tel_descolgar,
            R.drawable.ic_gallery_accesos_ascensor_0,
            R.drawable.ic_gallery_accesos_ascensor_1,
            R.drawable.ic_gallery_accesos_ascensor_2,
            R.drawable.ic_gallery_accesos_ascensor_3,
            R.drawable.ic_gallery_accesos_ascensor_4,
            R.drawable.ic_gallery_accesos_puerta1,
            R.drawable.ic_gallery_accesos_puerta2,
            R.drawable.ic_gallery_accesos_puerta3,
            R.drawable.ic_gallery_accesos_puerta4,
            R.drawable.ic_gallery_cama_bajar_cabeza,
            R.drawable.ic_gallery_cama_subir_cabeza,
            R.drawable.ic_gallery_cama_bajar_pies,
            R.drawable.ic_gallery_cama_subir_pies,
            R.drawable.ic_gallery_cama_bajar_todo,
            R.drawable.ic_gallery_cama_subir_todo,
            R.drawable.ic_gallery_escalera_arriba,
            R.drawable.ic_gallery_escalera_baja,
            R.drawable.ic_gallery_grua_abajo,
            R.drawable.ic_gallery_grua_arriba,
            R.drawable.ic_gallery_grua_derecha,
            R.drawable.ic_gallery_grua_izquierda,
            R.drawable.ic_gallery_luces_bombilla_1,
            R.drawable.ic_gallery_luces_bombilla_2,
            R.drawable.ic_gallery_luces_bombilla_3,
            R.drawable.ic_gallery_luces_bombilla_4,
            R.drawable.ic_gallery_luces_bombilla_5,
            R.drawable.ic_gallery_luces_bombilla_6,
            R.drawable.ic_gallery_luces_bombilla_7,
            R.drawable.ic_gallery_luces_bombilla_8,
            R.drawable.ic_gallery_luces_bombilla_9,
            R.drawable.ic_gallery_0,
            R.drawable.ic_gallery_1,
            R.drawable.ic_gallery_2,
            R.drawable.ic_gallery_3,
            R.drawable.ic_gallery_4,
            R.drawable.ic_gallery_5,
            R.drawable.ic_gallery_6,
            R.drawable.ic_gallery_7,
            R.drawable.ic_gallery_8,
            R.drawable.ic_gallery_9,
            R.drawable.ic_gallery_tv_a,
            R.drawable.ic_gallery_tv_b,
            R.drawable.ic_gallery_tv_c,
            R.drawable.ic_gallery_tv_d
    };

}
