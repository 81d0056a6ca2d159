/*
 * Binds BJElement items from its own list to rows built from item_element_list, reusing recycled
 * rows through a ViewHolder and showing each element's title, icon and selection state. getItem
 * and getCount read that list, so the base adapter's own storage is not used. An icon is either a
 * tinted bundled drawable, when the image path parses as an index into
 * BJApplication.resourceImages, or a file picture loaded through the cache, BitmapWorkerTask,
 * ImageLoaderQueue and ImageLoader chain, keyed by element id in hshPaths. In import mode, file
 * paths are redirected by file name to the import images folder. The owner must call release() to
 * stop the loader thread.
 */
package com.norsanex.bjcontrol.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsanex.bjcontrol.BJApplication;
import com.norsanex.bjcontrol.R;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.model.BJElement;
import com.norsanex.bjcontrol.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class SearchElementsAdapter extends ArrayAdapter<BJElement> {

	private ArrayList<BJElement> elements;
	private Activity mContext;
	// Written by getView on the UI thread, read by the loader tasks on theirs.
	private ConcurrentHashMap<Integer, String> hshPaths = new ConcurrentHashMap<Integer, String>();
	/**
	 * Its worker thread starts with the adapter and stops on release().
	 */
	private ImageLoaderQueue imgLoader = new ImageLoaderQueue();
	private boolean isImport;

	public SearchElementsAdapter(Activity context, ArrayList<BJElement> elements, boolean isImport) {
		super(context, R.layout.item_element_list, elements.size());
		this.mContext = context;
		this.elements = elements;
		this.isImport = isImport;
	}

	@Override
	public BJElement getItem(int position) {
		return elements.get(position);
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	/**
	 * Ends the image loader's thread. The adapter loads no more pictures after this.
	 */
	public void release() {
		imgLoader.t.interrupt();
	}

	static class ViewHolder {
		public TextView txtElementName;
		public ImageView imgElementIcon;
		public View viewElement;
	}

	/**
	 * Checks the cache on a pool thread and, on a miss, queues the view for ImageLoaderQueue and
	 * returns null; in import mode it also sets the view id to the element id before queueing.
	 */
	class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		int elementId;
		ImageView view;
		Bitmap bitmap = null;

		@Override
		protected Bitmap doInBackground(Object... params) {
			view = (ImageView) params[0];
			elementId = (Integer) params[1];
			try {
				bitmap = BJApplication.getInstance().getBitmapFromCache(
						hshPaths.get(elementId));
				if (bitmap == null) {
					if(isImport){
						view.setId(elementId);
					}
					imgLoader.getQueue().add(view);
					return bitmap;
					
					
				}
				else{
					BJApplication.getInstance().addBitmapToCache(hshPaths.get(elementId), bitmap);
				}
			} catch (OutOfMemoryError out) {
				out.printStackTrace();
			}

			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Skips the update if the view now carries another element's id, as happens when a
			// recycled row is rebound before the task ends.
			if (view.getId() == elementId && bitmap != null && !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}
	}
	
	
	// Background worker that hands queued image views to an ImageLoader, one every 100 ms
	private class ImageLoaderQueue implements Runnable {  
        private LinkedBlockingQueue<View> queue;  
        private Thread t;
        public ImageLoaderQueue() {  
            queue = new LinkedBlockingQueue<View>();  
            t = new Thread(this);  
            t.start();  
        }  
  
        public void run() {  
            // Runs until release() interrupts the thread.
            while(true) {  
                try {
                    // Blocks until a view is queued; the view id read here is the hshPaths key the
                    // ImageLoader will use.
                    final ImageView view = (ImageView)queue.take();
                	final int id = view.getId();
                    Thread.sleep(100);
                    // Started through the UI thread, because AsyncTask.execute must be called
                    // there.
                    mContext.runOnUiThread(new Runnable() {  
                            
                        @Override  
                        public void run() {  
                            ImageLoader tsk=new ImageLoader();  
                            tsk.execute(view,id);                                
                        }  
                    });   
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {  
                    e.printStackTrace();  
                }  
            }  
        }

		public LinkedBlockingQueue<View> getQueue() {  
            return queue;  
        } 
    } 
	
	private class ImageLoader extends AsyncTask<Object, String, Bitmap> {

		private ImageView view;
		private int elementId;
		private Bitmap bitmap = null;
		
		/**
		 * On a cache hit this returns at once; otherwise it decodes the stored path with arguments
		 * 200 and 200, caches the result under that path on success and only logs a failure.
		 */
		protected Bitmap doInBackground(Object... parameters) {
			view = (ImageView)parameters[0];
	        elementId = (Integer)parameters[1];
	        bitmap = BJApplication.getInstance().getBitmapFromCache(
					hshPaths.get(elementId));
	        if (bitmap == null) {
	        	try {
	
	        		bitmap = BitmapUtils.readBitmap(hshPaths.get(elementId), 200,
	        				200);
	        	}catch (Exception e) {
					Log.e(AppConstants.TAG, "Error getting bitmap",e);
	        	}
	        	if (bitmap != null) {
	        		BJApplication.getInstance().addBitmapToCache(
	        				hshPaths.get(elementId), bitmap);
	        	}
	        	else {
	        		Log.e(AppConstants.TAG, "No se ha podido cargar la imagen: "+hshPaths.get(elementId));
	        	}
	        }
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (view.getId() == elementId && bitmap != null && !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// ViewHolder buffering pattern
		// Avoids a often repeated call to findViewById()
		ViewHolder holder = null;
		// Only new rows are inflated and searched for subviews; a recycled row already carries its
		// holder in its tag.
		if (convertView == null) {

			final LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_element_list, null,
					true);
			convertView.setTag(holder);
			holder.txtElementName = (TextView) convertView
					.findViewById(R.id.txtElementName);
			holder.imgElementIcon = (ImageView) convertView
					.findViewById(R.id.imgElementIcon);
			holder.viewElement = convertView.findViewById(R.id.viewElement);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BJElement e = getItem(position);
		holder.txtElementName.setText(e.getTitle());

		if (e.getImagePath() != null && !e.getImagePath().isEmpty()) {

			try {

				// An integer path indexes BJApplication.resourceImages; a filter of 0 falls back
				// to color_filter_default, and mutate() keeps the tint off other users of that
				// drawable.
				int id = Integer.parseInt(e.getImagePath());
				int filter = e.getColorFilter();
				Drawable d = getContext().getResources().getDrawable(
						BJApplication.resourceImages[id]);
				if (filter == 0) {
					filter = getContext().getResources().getColor(
							R.color.color_filter_default);
				}

				d.mutate().setColorFilter(filter, PorterDuff.Mode.MULTIPLY);
				holder.imgElementIcon.setImageDrawable(d);

			} catch (NumberFormatException nfe) {
				// This first cache lookup uses the path as stored on the element, even in import
				// mode, where the loader later uses the redirected path.
				Bitmap bmp = BJApplication.getInstance().getBitmapFromCache(
						e.getImagePath());

				if(!isImport){
					hshPaths.put(e.getId(), e.getImagePath());
				}
				else{
					// Import mode keeps only the file name: for a stored path ending in /pic.png,
					// the key becomes the external files dir's import images folder followed by
					// /pic.png.
					File impImageDir = new File(BJApplication.getInstance().getApplicationContext()
							.getExternalFilesDir(null).getAbsolutePath()
							+ File.separator
							+ AppConstants.IMPORT_FOLDER
							+ File.separator
							+ AppConstants.IMAGES_EXPORT_FOLDER);
					String[] split = e.getImagePath().split("/");
					hshPaths.put(e.getId(),impImageDir+File.separator+split[split.length-1]);
				}
				if (holder.imgElementIcon != null) {
					// The view id is the element id, the key of its picture path.
					holder.imgElementIcon.setId(e.getId());
					if (bmp != null) {
						holder.imgElementIcon.setImageBitmap(bmp);
					} else {
						// Clears any picture a recycled row still shows before the load starts.
						holder.imgElementIcon.setImageBitmap(null);
						new BitmapWorkerTask().execute(holder.imgElementIcon,
								e.getId());
					}
				}

			} catch (Exception ex) {
				// Other failures, such as an index outside resourceImages, are logged, and the row
				// keeps whatever icon it had before.
				Log.e(AppConstants.TAG,
						"Error loading resource at SearchElementsAdapter: "
								+ ex.getMessage());
			}

		} else {
			// A recycled row drops its old icon when this element has none.
			holder.imgElementIcon.setImageBitmap(null);
		}

		// Both branches set the background, so a recycled row never keeps another element's
		// highlight.
		if (e.isSelected()) {
			holder.viewElement.setBackgroundColor(getContext().getResources()
					.getColor(R.color.import_level_selected));
		} else {
			holder.viewElement.setBackgroundDrawable(getContext()
					.getResources().getDrawable(R.drawable.ripple_list));
		}

		return convertView;
	}
}
