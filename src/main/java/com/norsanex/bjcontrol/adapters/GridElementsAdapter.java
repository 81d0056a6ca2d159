/*
 * Binds BJElement items to grid cells built from item_element, sizing each cell and styling its
 * border, title, corner marker and divider according to the element's visibility and the edit
 * mode. Clicks and touches are passed to registered listeners along with the position and element
 * id. An icon is either a bundled drawable, when the image path parses as an index into
 * BJApplication.resourceImages, or a picture file. For a file, getView stores the path in hshPaths
 * and tags the icon view with the element id, BitmapWorkerTask checks the shared bitmap cache, and
 * misses go to ImageLoaderQueue's thread, which starts an ImageLoader on the UI thread to decode,
 * cache and show the picture. The owner must call release() to stop that thread.
 */
package com.norsanex.bjcontrol.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsanex.bjcontrol.BJApplication;
import com.norsanex.bjcontrol.R;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.model.BJElement;
import com.norsanex.bjcontrol.ui.TriangleShapeView;
import com.norsanex.bjcontrol.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class GridElementsAdapter extends ArrayAdapter<BJElement> {
	
	/**
	 * Listeners are called in the order they were added; adding one twice makes it fire twice, and
	 * remove drops only its first entry.
	 */
	private List<ClickElementListener> elementEvents = new ArrayList<GridElementsAdapter.ClickElementListener>();
	private List<TouchElementListener> elementTouchEvents = new ArrayList<GridElementsAdapter.TouchElementListener>();
	private Activity context;
	private int rowHeight;
	private int rowWidth;
	private boolean isInEdition;
	private int numRows;
	private int numColumns;
	private int colorDiviver;
	private boolean isHome;
	/**
	 * Image file paths keyed by element id. getView also gives the icon view that element id, so
	 * the loader tasks can find the path again from view.getId(). getView writes it on the UI
	 * thread while the loader tasks read it on theirs, hence a concurrent map.
	 */
	private ConcurrentHashMap<Integer, String> hshPaths = new ConcurrentHashMap<Integer, String>();
	/**
	 * Created with the adapter, so its worker thread starts as soon as the adapter is constructed.
	 * It ends on release(), which the owner calls when it drops the adapter.
	 */
	private ImageLoaderQueue imgLoader = new ImageLoaderQueue();
	
	/**
	 * Holds a row's subviews and is set as the row's tag, though getView builds a fresh one on
	 * every call.
	 */
	static class ViewHolder {
	    public TextView txtElementName;
	    public View viewItemElement;
	    public View viewElement;
	    public TriangleShapeView viewMarked;
	    public ImageView imgElementIcon;
	}
	
	
	public interface ClickElementListener {

	  void onClick(View view, int position, long idElement);

	}
	
	public interface TouchElementListener {

		boolean onTouch(View view, MotionEvent event, int position, long idElement);

	}
	
	public GridElementsAdapter(Activity context, int item, ArrayList<BJElement> elements, int rowHeight, int rowWidth, boolean isInEdition, int numRows, int numColumns, int colorDiviver, boolean isHome) {
		super(context, item, elements);
		
		this.context = context;
		this.rowHeight = rowHeight;
		this.rowWidth = rowWidth;
		this.isInEdition = isInEdition;
		this.numRows = numRows;
		this.numColumns = numColumns;
		this.colorDiviver = colorDiviver;
		this.isHome = isHome;
	}
	
	
	public void addElementListener(ClickElementListener listener) {
		elementEvents.add(listener);
	}
	
	public void removeElementListener(ClickElementListener listener) {
		elementEvents.remove(listener);
	}

	public void addTouchElementListener(TouchElementListener listener) {
		this.elementTouchEvents.add(listener);
	}

	/**
	 * Ends the image loader's thread. The adapter loads no more pictures after this.
	 */
	public void release() {
		imgLoader.t.interrupt();
	}
	
	private void fireElementEvent(View v, int position, long idElement) {
		for (ClickElementListener event: elementEvents) {
			event.onClick(v, position, idElement);
		}
	}
	
	/**
	 * Calls every touch listener but ignores their results and always returns false, so the view's
	 * own touch handling still runs.
	 */
	private boolean fireTouchElement(View v, MotionEvent event, int position, long idElement) {
		for (TouchElementListener element: elementTouchEvents) {
			element.onTouch(v, event, position, idElement);
		}
		return false;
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
            // The loop ends when release() interrupts the thread. Any other exception is printed
            // and the worker goes back to waiting on the queue.
            while(true) {  
                try {
                    // take() blocks until a BitmapWorkerTask queues a view. The id is read here so
                    // that the loader later checks against the element this view showed when it
                    // was queued.
                    final ImageView view = (ImageView)queue.take();
                	final int id = view.getId();
                    // Spaces loader starts at least 100 ms apart; an interrupt during this sleep
                    // also ends the thread.
                    Thread.sleep(100);
                    // AsyncTask.execute must be called on the UI thread, so the task is started
                    // through runOnUiThread.
                    context.runOnUiThread(new Runnable() {  
                            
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
		 * On a cache hit this returns at once; otherwise it decodes the file at
		 * hshPaths[elementId] with size arguments 200 and 200 and caches the result under that
		 * path, so elements sharing a file share one cache entry. A failed decode leaves bitmap
		 * null and is only logged.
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
			// Sets the picture only if the view still carries the id the task started with; a view
			// rebound to another element in the meantime is left alone, as are null results and
			// cancelled tasks.
			if (view.getId() == elementId && bitmap != null && !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}

	}
	
	/**
	 * First stage for file pictures: checks the cache on a pool thread and, on a miss, hands the
	 * view to the loader queue and returns null, so the icon stays empty until ImageLoader
	 * finishes.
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
					// LinkedBlockingQueue allows this add from a pool thread while the loader
					// thread waits in take().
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
			if (view.getId() == elementId && bitmap != null && !isCancelled()) {
				view.setImageBitmap(bitmap);
			}
		}
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
	    LayoutInflater inflater = context
	      .getLayoutInflater();
	    // A new row is inflated on every call and convertView is not reused, so no view state
	    // carries over between positions.
	    convertView = inflater.inflate(R.layout.item_element, null,  
        true);
	    final ViewHolder holder = new ViewHolder();
	    convertView.setTag(holder);
	    holder.txtElementName = (TextView) convertView.findViewById(R.id.txtElementName);
	    holder.viewItemElement = convertView.findViewById(R.id.viewItemElement);
	    holder.viewElement = convertView.findViewById(R.id.viewElement);
	    holder.viewMarked = (TriangleShapeView) convertView.findViewById(R.id.viewMarked);
	    holder.imgElementIcon = (ImageView) convertView.findViewById(R.id.imgElementIcon);
	    
	    // Cell size comes from the constructor; viewElement's layout params must be LinearLayout
	    // params or this cast fails.
	    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.viewElement.getLayoutParams();
        params.height = this.rowHeight;
        params.width = this.rowWidth;
	    
	    final BJElement element = getItem(position);
	    // The corner marker is hidden for button elements and for elements with a negative id.
	    holder.viewMarked.setVisibility(element.getType() == AppConstants.TYPE_BUTTON || element.getId() < 0 ? View.GONE : View.VISIBLE);
        holder.viewMarked.setColor(Color.parseColor(element.getBackgroundColor()));
        // Visible elements get a solid border in their own colour and show their title, if they
        // have one; hidden ones show the viewElementInvisible overlay instead.
        if (element.getVisible() == 1) {
        	if (element.getBackgroundColor()!=null) {
				GradientDrawable background = (GradientDrawable) holder.viewElement
						.getBackground();
				background.setStroke(
						(int) context.getResources().getDimension(
								R.dimen.item_border),
						Color.parseColor(element.getBackgroundColor()));
				holder.viewMarked.setColor(Color.parseColor(element
						.getBackgroundColor()));
			}
			if (element.getTitle() != null && !element.getTitle().isEmpty()) {
				holder.txtElementName.setVisibility(View.VISIBLE);
				holder.txtElementName.setText(element.getTitle());
			} else {
				holder.txtElementName.setVisibility(View.GONE);
			}
			// In edit mode the solid stroke is replaced by a dashed one of the same colour, with
			// dash length and gap both set to dash_height.
			if (isInEdition) {
				GradientDrawable background = (GradientDrawable) holder.viewElement
						.getBackground();
				background.setStroke(
						(int) context.getResources().getDimension(
								R.dimen.item_border),
						Color.parseColor(element.getBackgroundColor()),
						context.getResources().getDimension(R.dimen.dash_height),
						context.getResources().getDimension(
								R.dimen.dash_height));
			}
		} else {
			convertView.findViewById(R.id.viewElementInvisible).setVisibility(View.VISIBLE);
			// A hidden element in edit mode gets a dashed border in dashed_color, so its cell
			// still shows.
			if (isInEdition) {
				GradientDrawable background = (GradientDrawable) holder.viewElement
						.getBackground();
				background.setStroke(
						(int) context.getResources().getDimension(
								R.dimen.item_border),
						context.getResources().getColor(R.color.dashed_color),
						context.getResources().getDimension(R.dimen.dash_height),
						context.getResources().getDimension(
								R.dimen.dash_height));
				if (element.getTitle() != null && !element.getTitle().isEmpty()) {
					holder.txtElementName.setText(element.getTitle());
				} 
				else {
					holder.txtElementName.setVisibility(View.GONE);
				}
			} else {
				// Outside edit mode a hidden element keeps its grid slot, because INVISIBLE still
				// takes space, but shows nothing and is disabled.
				holder.viewItemElement.setVisibility(View.INVISIBLE);
				holder.viewItemElement.setEnabled(false);
			}
		}
	    
		holder.txtElementName.setTextColor(Color.parseColor(element.getBackgroundColor()));
		
		// The divider starts hidden and is shown only in edit mode, under the last row of each
		// group of numRows rows.
		convertView.findViewById(com.norsanex.bjcontrol.R.id.viewDivider).setVisibility(View.GONE);
		if (isInEdition) {
			// numColumns and numRows must be non-zero. With 3 columns and 2 rows, position 4 is
			// row 1 and (1+1)%2 == 0, so its divider shows; position 2 is row 0, 1%2 is 1, so it
			// stays hidden.
			int row = position / numColumns;

			convertView.findViewById(R.id.viewDivider).setVisibility(
					(row + 1) % numRows == 0 ? View.VISIBLE : View.GONE);
			if (isHome) {
				convertView
						.findViewById(R.id.viewDivider)
						.setBackgroundColor(
								getContext().getResources().getColor(
										R.color.bg_list_empty));
			}
		}
		if(element.getImagePath()!=null && !element.getImagePath().isEmpty() ){
			
			try{
				// An image path that parses as an integer is an index into
				// BJApplication.resourceImages; any other path throws NumberFormatException and is
				// loaded as a file below.
				int id = Integer.parseInt(element.getImagePath());
				int filter = element.getColorFilter();
				Drawable d;
				// From Lollipop on, the drawable is resolved against the activity's theme.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					d = getContext().getResources().getDrawable(
							BJApplication.resourceImages[id],
							context.getTheme());
				} else {
					d = getContext().getResources().getDrawable(
							BJApplication.resourceImages[id]);
				}
				// A filter of 0 is replaced by color_filter_default.
				if (filter == 0) {
					filter = getContext().getResources().getColor(
							R.color.color_filter_default);
				}

				// mutate() gives this drawable its own state, so the MULTIPLY tint does not spread
				// to other uses of the same resource.
				d.mutate().setColorFilter(filter, PorterDuff.Mode.MULTIPLY);
				holder.imgElementIcon.setImageDrawable(d);
				
			}
			catch(NumberFormatException nfe){

				Bitmap bmp = BJApplication.getInstance()
						.getBitmapFromCache(element.getImagePath());
				
				// The path is stored under the element id and the icon view takes that id;
				// ImageLoaderQueue and ImageLoader use it both to find the path and to check that
				// the view still shows this element.
				hshPaths.put(element.getId(), element.getImagePath());
				if (holder.imgElementIcon != null) {
					holder.imgElementIcon.setId(element.getId());
					if (bmp != null)
						holder.imgElementIcon.setImageBitmap(bmp);
					else {
						
						// On a cache miss the two-stage load starts, and the icon stays empty
						// until ImageLoader sets it.
						new BitmapWorkerTask().execute(holder.imgElementIcon,element.getId());
					}
				}
			}
			
        	
        }
        else{
        	// Without an image, the title is stretched to fill the whole cell.
        	RelativeLayout.LayoutParams lp =
        		    new RelativeLayout.LayoutParams(
        		        RelativeLayout.LayoutParams.MATCH_PARENT,
        		        RelativeLayout.LayoutParams.MATCH_PARENT
        		    );
        	holder.txtElementName.setLayoutParams(lp);
        }
        
        
        // The listeners capture this call's position and element id, so they report the element
        // the cell was bound to.
        holder.viewItemElement.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fireElementEvent(v, position, element.getId());
				
			}
		});
        
        holder.viewItemElement.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning fireTouchElement's false lets the view continue to its own
				// onTouchEvent, so the click listener above still fires.
				return fireTouchElement(v, event, position, element.getId());
			}
		});
	    return convertView;
	}
}
