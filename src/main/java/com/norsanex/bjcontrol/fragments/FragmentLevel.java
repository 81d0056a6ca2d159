package com.norsanex.bjcontrol.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norsanex.bjble.BjBLE;
import com.norsanex.bjcontrol.BJApplication;
import com.norsanex.bjcontrol.ButtonDetailActivity;
import com.norsanex.bjcontrol.LevelDetailActivity;
import com.norsanex.bjcontrol.MainActivity;
import com.norsanex.bjcontrol.PopupLevelActivity;
import com.norsanex.bjcontrol.R;
import com.norsanex.bjcontrol.SearchActivity;
import com.norsanex.bjcontrol.adapters.GridElementsAdapter;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.controls.ColorChooserDialog;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJElement;
import com.norsanex.bjcontrol.ui.TriangleShapeView;
import com.norsanex.bjcontrol.utils.BitmapUtils;
import com.norsanex.bjcontrol.utils.PreferenceUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class FragmentLevel extends BaseFragment {

	// Miembros
	private GridElementsAdapter mAdapter;
	private View viewFavorites;
	private LinearLayout llFavorites;
	private GridView viewElements;
	private View viewLevelEmpty;
	private ImageButton btnAddElement;
	private RelativeLayout viewFragmentLevel;
	/**
	 * -1 means no slot is picked; otherwise this holds the display order of the slot being filled
	 * or moved.
	 */
	private int elementInEditionPosition = -1;
	private int favoriteInEditionPosition = -1;
	/**
	 * 1-based page shown in page mode.
	 */
	private int DisplayPosition = 1;
	private int rowHeight, rowWidth;
	private ArrayList<BJElement> elementsList;
	/**
	 * The palette index of this level's colour: looked up at the first colour choice, then the
	 * last one picked.
	 */
	private int selectedColorIndex = -1;
	private ArrayList<BJElement> favorites;
	private int oldPos = -1;
	private BJElement oldElement = null;
	/**
	 * Set when a press or release already ran a held button, so the click that follows skips it.
	 */
	private Boolean isConsumed = false;

	/**
	 * Listener para los eventos touch en cada una de las celdas (para mantener
	 * pulsado).
	 */
	private GridElementsAdapter.TouchElementListener touchElementListener = new GridElementsAdapter.TouchElementListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event, int position, long id) {
			try {
				// Press-and-hold applies only when no slot is picked and the activity is not in
				// edition, and only to buttons (type 2) marked IsMantener.
				if (elementInEditionPosition == -1
						&& !((MainActivity) getActivity()).isInEdition()) {
					BJElement selected = elementsList.get(position);
					if (selected != null && selected.getType() == AppConstants.TYPE_BUTTON) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (selected.IsMantener()) {
								// Press sends event 1 (Play only). isConsumed makes the click that
								// follows the release skip its own Play/Stop.
								executeElement(selected, AppConstants.ELEMENT_EVENT_DOWN);
								isConsumed = true;
								oldElement = selected;
							}
							break;
						case MotionEvent.ACTION_UP:
							if (selected.IsMantener() && oldElement != null) {
								// Release sends event 2 (Stop) to the element that was pressed,
								// which need not be the one under the finger now.
								executeElement(oldElement, AppConstants.ELEMENT_EVENT_UP);
								isConsumed = true;
								oldElement = null;
							}
							break;
						}
					}
				}
			} catch (Exception ex) {
				Log.e(AppConstants.TAG, Log.getStackTraceString(ex));
			}

			// Returns false so the grid still delivers the click, where isConsumed is read and
			// reset.
			return false;
		}
	};

	/**
	 * Listener para los eventos click en cada una de las celdas.
	 */
	private GridElementsAdapter.ClickElementListener elementListener = new GridElementsAdapter.ClickElementListener() {
		@Override
		public void onClick(View v, int position, long id) {
			try {
				// Tapping the slot picked for moving again cancels the move.
				if (position == elementInEditionPosition) {
					elementInEditionPosition = -1;
					initUI();
				} else if (elementInEditionPosition > -1) {
					BJElement el1 = elementsList.get(elementInEditionPosition);
					BJElement el2 = elementsList.get(position);

					// Swaps the display orders of the picked element and the tapped slot.
					el1.setDisplayOrder(position);
					el2.setDisplayOrder(elementInEditionPosition);

					DBManager db = new DBManager(getActivity());
					try {
						db.updateElement(el1);
						// Slots with id 0 or below are treated as empty (see showItemMenuContext),
						// so only the picked element is written.
						if (el2.getId() > 0) {
							db.updateElement(el2);
						}
						// Reloaded so element's sub-elements carry the new orders before initUI
						// rebuilds the grid.
						element = db.readElement(element.getId());
					} catch (Exception ex) {
						Log.e(AppConstants.TAG,
								"Editing visibility error: " + ex.getMessage());
					} finally {
						db.close();
					}

					initUI();
					elementInEditionPosition = -1;
				} else if (((MainActivity) getActivity()).isInEdition()) {
					showItemMenuContext(v, position);
				} else {
					BJElement selected = elementsList.get(position);
					// isConsumed is true when the touch listener already ran Play/Stop for this
					// press. The flag is cleared for the next tap either way.
					if (!isConsumed) {
						((MainActivity) getActivity())
								.setLevelFromFavorites(false);
						executeElement(selected, AppConstants.ELEMENT_EVENT_CLICK);
					}
					isConsumed = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	int value = 2; // NumberPicker (rows or columns)

	/**
	 * The level is kept in the static BaseFragment.element, so every instance shows the level
	 * passed to the most recent call.
	 */
	public static FragmentLevel newInstance(BJElement element) {
		FragmentLevel f = new FragmentLevel();
		BaseFragment.element = element;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		setHasOptionsMenu(true);

		// Cargamos los componentes
		initComponents(view);
		initListeners();
		initUI();

		// Color.parseColor throws IllegalArgumentException on a malformed color string.
		int colorFilter = Color.parseColor(element.getBackgroundColor());
		setAddButtonColor(colorFilter);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mAdapter != null) {
			mAdapter.clear();
			mAdapter.removeElementListener(elementListener);
			mAdapter.notifyDataSetChanged();
			mAdapter.release();
		}

		// Clean ListView; the empty adapter loads no pictures, so its loader ends at once.
		elementsList.clear();
		if (viewElements != null) {
			viewElements.setAdapter(new GridElementsAdapter(getActivity(),
					R.layout.item_element, elementsList, 0, 0, false, 0, 0, 0,
					true));
			((GridElementsAdapter) viewElements.getAdapter()).release();
		}
		mAdapter = null;
		viewElements = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		imgLoader.t.interrupt();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		switch (id) {
		case R.id.action_level_columns:
			showSelectRowsOrColumns(false);
			break;
		case R.id.action_level_rows:
			showSelectRowsOrColumns(true);
			break;
		case R.id.action_level_palette:
			showCustomColorChooser();
			break;
		default:
			super.onOptionsItemSelected(item);
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Actualiza la posicion de la vista que contiene los favoritos en la parte
	 * superior o inferior de la pantalla segun las preferencias del usuario.
	 */
	private void updateFavoritePosition() {
		try {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.height = (int) this.getResources().getDimension(
					R.dimen.view_favorite_height);

			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// Colocamos la vista de favoritos segun las preferencias de usuario
			if (PreferenceUtil.getFavoritePositionBottom()) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// The grid is anchored to the favorites bar. The side facing the bar gets
				// padding_large, and the other sides get padding_xxlarge.
				p.addRule(RelativeLayout.ABOVE, R.id.viewFavorites);

				p.setMargins(
						(int) this.getResources().getDimension(
								R.dimen.padding_xxlarge), (int) this
								.getResources().getDimension(
										R.dimen.padding_xxlarge),
						(int) this.getResources().getDimension(
								R.dimen.padding_xxlarge), (int) this
								.getResources().getDimension(
										R.dimen.padding_large));
			} else {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				p.setMargins(
						(int) this.getResources().getDimension(
								R.dimen.padding_xxlarge), (int) this
								.getResources().getDimension(
										R.dimen.padding_large),
						(int) this.getResources().getDimension(
								R.dimen.padding_xxlarge), (int) this
								.getResources().getDimension(
										R.dimen.padding_xxlarge));

				p.addRule(RelativeLayout.BELOW, R.id.viewFavorites);
			}

			// The bar is re-added with the new parameters so its alignment rule replaces the
			// previous one.
			viewFragmentLevel.removeView(viewFavorites);
			viewFragmentLevel.addView(viewFavorites, layoutParams);

			viewElements.setLayoutParams(p);

			RelativeLayout.LayoutParams button = (RelativeLayout.LayoutParams) btnAddElement
					.getLayoutParams();
			if (PreferenceUtil.getFavoritePositionBottom()) {
				button.setMargins(0, 0, (int) this.getResources()
						.getDimension(R.dimen.padding_xxlarge), (int) this
						.getResources().getDimension(R.dimen.padding_large));

				viewLevelEmpty.setPadding(0, 0, 0, (int) this.getResources()
						.getDimension(R.dimen.margin_xxlarge));

				// The add button sits against the favorites bar when the bar is shown, otherwise
				// against the parent edge.
				if (favorites != null
						&& (checkNextVisible() || favorites.size() > 0)) {
					button.addRule(RelativeLayout.ABOVE, R.id.viewFavorites);
				} else {
					button.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
							R.id.btnAddElement);
				}
			} else {
				button.setMargins(0,
						(int) this.getResources().getDimension(R.dimen.padding_large),
						(int) this.getResources().getDimension(R.dimen.padding_xxlarge),
						0);

				viewLevelEmpty.setPadding(0, (int) this.getResources()
						.getDimension(R.dimen.margin_xxlarge), 0, 0);

				if (favorites != null
						&& (checkNextVisible() || favorites.size() > 0)) {
					button.addRule(RelativeLayout.BELOW, R.id.viewFavorites);
				} else {
					button.addRule(RelativeLayout.ALIGN_PARENT_TOP,
							R.id.btnAddElement);
				}

				btnAddElement.setLayoutParams(button);
			}
		} catch (Exception ex) {
			Log.e(AppConstants.TAG,
					"Update favorite view location error: " + ex.getMessage());
		}
	}

	/**
	 * Inicializa y actualiza la pantalla.
	 */
	private void initUI() {
		try {
			// Inicializamos los favoritos
			initFavorites();

			// Calculamos la altura de las celdas en cada nivel
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;

			int actionBarHeight = 0;
			TypedValue tv = new TypedValue();
			if (getActivity().getTheme().resolveAttribute(
					android.R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, getResources().getDisplayMetrics());
			}

			// La vista contenedora para las celdas tiene el padding xxlarge de
			// dimension y large en superior y padding xxlarge en los laterales.
			int containerHeight = height
					- (favorites != null
							&& (checkNextVisible() || favorites.size() > 1) ? ((int) this
							.getResources().getDimension(
									R.dimen.view_favorite_height))
							: 0)
					- actionBarHeight
					- ((int) this.getResources().getDimension(
							R.dimen.padding_large) + (int) this.getResources()
							.getDimension(R.dimen.padding_xxlarge))
					- (int) this.getResources().getDimension(R.dimen.padding_medium)
					* (element.getNumRows() - 1)
					- getStatusBarHeight();

			// Las celda tienen un margen de separación entre ellas de
			// padding_medium
			// En los laterales, el contenedor tiene un padding horizontal de
			// padding_xxlarge
			int containerWidth = width
					- (int) this.getResources()
							.getDimension(R.dimen.padding_xxlarge) * 2
					- (int) this.getResources().getDimension(
							R.dimen.padding_medium)
					* (element.getNumColumns() - 1);

			// The density is truncated to an int before the comparison, so 1.5 becomes 1 and the
			// 20 px reduction applies to every density below 2.0.
			int densityDpi = (int) (getResources().getDisplayMetrics().density);
			if (densityDpi <= 1.5)
				containerHeight -= 20;
			// Integer division of the space left after the action bar, status bar, favorites bar,
			// container padding and the (rows - 1) gaps of padding_medium. With 0 rows or columns
			// this throws, and the catch below only logs it.
			rowHeight = containerHeight / element.getNumRows();
			rowWidth = containerWidth / element.getNumColumns();

			viewElements.setNumColumns(element.getNumColumns());

			// Guarda el estado visual del GridView. Util cuando se mueven los
			// campos.
			Parcelable state = viewElements.onSaveInstanceState();
			initAdapter(DisplayPosition);
			viewElements.setAdapter(mAdapter);
			viewElements.onRestoreInstanceState(state);
		} catch (Exception ex) {
			Log.e(AppConstants.TAG, "InitGUI cells error: " + ex.getMessage());
		}
	}

	private void setAddButtonColor(int colorFilter) {
		// Color del boton de agregar un nuevo elemento (FAB)
		Drawable drawable = getResources().getDrawable(R.drawable.ripple);
		if (colorFilter == 0) {
			colorFilter = getResources().getColor(R.color.bar_primary);
		}
		drawable.mutate().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
		btnAddElement.setBackgroundDrawable(drawable);
	}

	/**
	 * Carga los elementos favoritos del nivel actual.
	 */
	private void initFavorites() {
		DBManager db = new DBManager(getActivity());
		try {
			// Borramos los hijos por si al actualizar la UI se han movido los
			// favoritos
			llFavorites.removeAllViews();

			// Sorted ascending by favorite display order; executeFavorite indexes this list by
			// that order.
			favorites = db.readFavoritesElements(true);
			Collections.sort(favorites, new Comparator<BJElement>() {
				public int compare(BJElement obj1, BJElement obj2) {
					if (obj1.getFavoriteDisplayOrder() < obj2
							.getFavoriteDisplayOrder())
						return -1;
					if (obj1.getFavoriteDisplayOrder() > obj2
							.getFavoriteDisplayOrder())
						return 1;
					return 0;
				}
			});

			if (favorites != null
					&& (checkNextVisible() || favorites.size() > 0)) {
				llFavorites.removeAllViews();

				// Calculamos la anchura disponible para los favoritos
				DisplayMetrics dm = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay()
						.getMetrics(dm);
				int width = dm.widthPixels;

				// Each favorite gets an equal share of the screen width. When the Next control is
				// hidden (scroll mode), one entry is not counted: 1080 px and 5 favorites give
				// 1080 / 4 = 270 px. A divisor of zero throws, and the outer catch then hides the
				// bar.
				int containerWidth = width;

				// Anchura de cada favorito
				int bottonWidth = containerWidth
						/ (favorites.size() - (checkNextVisible() ? 0 : 1));

				// Tamanyo del divisor de favoritos
				LinearLayout.LayoutParams paramsDiv = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// One-pixel divider, added after every favorite including the last.
				paramsDiv.width = 1;

				// Tamanyo para cada item
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
						1);
				params.width = bottonWidth;

				int padding = (int) this.getResources().getDimension(
						R.dimen.padding_large);

				for (final BJElement e : favorites) {
					if (e.getImagePath() != null
							&& !e.getImagePath().isEmpty()) {
						// Imagen
						RelativeLayout layout = new RelativeLayout(
								this.getActivity());
						ImageView image = new ImageView(this.getActivity());
						try {
							// Si el path se puede interpretar como entero
							// contiene el indice del array de imagenes
							int id = Integer.parseInt(e.getImagePath());

							Drawable drawable = getResources().getDrawable(
									BJApplication.resourceImages[id]);
							int colorFilter = e.getColorFilter();
							// 0 means no tint is stored, so the default filter color is used.
							if (colorFilter == 0) {
								colorFilter = getResources().getColor(
										R.color.color_filter_default);
							}
							drawable.mutate().setColorFilter(colorFilter,
									PorterDuff.Mode.MULTIPLY);
							image.setImageDrawable(drawable);
						} catch (Exception ex) {
							// Sino el path es una ruta de la imagen

							// Agregados al contenedor de bitmaps y muestros el
							// bitmap de la caché
							Bitmap bitmap = BJApplication.getInstance()
									.getBitmapFromCache(e.getImagePath());

							// hshPaths maps element id to path, and the ImageView takes the
							// element id. This lets the background loaders find the path and check
							// that the view still shows this element.
							hshPaths.put(e.getId(), e.getImagePath());
							
							if (image != null) {
								image.setId(e.getId());
								if (bitmap != null)
									image.setImageBitmap(bitmap);
								else
									new BitmapWorkerTask().execute(image,
											e.getId());
							}
						}
						image.setPadding(padding, padding, padding, padding);
						// Drawable de fondo
						Drawable drawable = getResources().getDrawable(
								R.drawable.ripple_context_menu);
						layout.setBackgroundDrawable(drawable);
						// Agregamos los componentes al layout
						layout.addView(image, params);
						// Si es un nivel
						if (e.getType() == AppConstants.TYPE_LEVEL) {
							// Level favorites get a triangle marker in that level's own color.
							TriangleShapeView triangle = new TriangleShapeView(
									getActivity());
							triangle.setColor(Color.parseColor(e
									.getBackgroundColor()));
							layout.addView(triangle, params);
						}
						// The Next entry (type 3) is only added in page mode, but its listeners
						// are attached either way.
						if (e.getType() != AppConstants.TYPE_BUTTON_NEXT || checkNextVisible())
							llFavorites.addView(layout);

						initFavoriteListeners(layout, e);
					} else {
						// Titulo
						TextView txt = new TextView(this.getActivity());
						txt.setText(e.getTitle().toUpperCase());
						txt.setGravity(Gravity.CENTER);
						// Drawable de fondo
						Drawable drawable = getResources().getDrawable(
								R.drawable.ripple_context_menu);
						int colorFilter = Color.parseColor("#FFFFFF");
						drawable.mutate().setColorFilter(colorFilter,
								PorterDuff.Mode.MULTIPLY);
						txt.setBackgroundDrawable(drawable);
						txt.setTextColor(Integer.parseInt(PreferenceUtil
								.getTextColor()));
						txt.setPadding(padding, padding, padding, padding);
						llFavorites.addView(txt, params);
						// Agregamos el listener para controlar el touch
						initFavoriteListeners(txt, e);
					}

					// Añadimos el divisor
					View divider = new View(getActivity());
					divider.setBackgroundColor(this.getResources().getColor(
							R.color.divider_favorite_color));
					llFavorites.addView(divider, paramsDiv);
				}
				viewFavorites.setVisibility(View.VISIBLE);

				// Actualizamos el listview de los niveles teniendo en cuenta la
				// posicion del viewfavorite
				updateFavoritePosition();
			} else {
				viewFavorites.setVisibility(View.GONE);

				// Actualizamos el listview de los niveles teniendo en cuenta la
				// posicion del viewfavorite
				updateFavoritePosition();
			}
		} catch (Exception ex) {
			viewFavorites.setVisibility(View.GONE);

			// Actualizamos el listview de los niveles teniendo en cuenta la
			// posicion del viewfavorite
			updateFavoritePosition();
		} finally {
			db.close();
		}
	}

	/**
	 * Inicializa los listeners de los favoritos.
	 */
	private void initFavoriteListeners(View favorite, final BJElement element) {
		if (element.getType() == AppConstants.TYPE_BUTTON) // Boton
		{
			favorite.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (element.IsMantener()) {
							executeFavorite(v, element, AppConstants.ELEMENT_EVENT_DOWN);
							isConsumed = true;
							oldElement = element;
						}
						break;
					case MotionEvent.ACTION_UP:
						if (element.IsMantener() && oldElement != null) {
							executeFavorite(v, element, AppConstants.ELEMENT_EVENT_UP);
							isConsumed = true;
							oldElement = null;
						}
						break;
					// Dragging off the view releases a held button. Event coordinates are
					// view-local, so they are offset by left/top to compare with the bounds in
					// parent coordinates.
					case MotionEvent.ACTION_MOVE:
						Rect r = new Rect(v.getLeft(), v.getTop(),
								v.getRight(), v.getBottom());
						if (!r.contains(v.getLeft() + (int) event.getX(),
								v.getTop() + (int) event.getY())) {
							if (oldElement != null) {
								executeElement(oldElement, AppConstants.ELEMENT_EVENT_UP);
								isConsumed = true;
								oldElement = null;
							}
						}
						break;
					}

					return false;
				}
			});
		}

		// Next gets no click listener while no element lies beyond the first page.
		if (element.getType() != AppConstants.TYPE_BUTTON_NEXT || checkNextEnabled())
			favorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isConsumed)
						executeFavorite(v, element, AppConstants.ELEMENT_EVENT_CLICK);
					isConsumed = false;
				}
			});
	}

	/**
	 * Construye el adapter del nivel actual.
	 */
	private void initAdapter(int displayPosition) {
		elementsList = new ArrayList<BJElement>();
		// Elementos a mostrar teniendo en cuenta el model de pagina
		int maxDisplayOrder = element.getNumRows() * element.getNumColumns();

		// En el caso de que nos encontremos en modo edicion, mostramos todos
		// los elementos.
		if (((MainActivity) getActivity()).isInEdition()) {
			// Edition lists ten pages' worth of slots so elements can be moved past the first
			// page; a 3x4 level lists 120 slots.
			maxDisplayOrder = element.getNumRows() * element.getNumColumns()
					* AppConstants.MAX_PAGES_GRID; // Numero maximo de elementos a mostrar
		} else if (PreferenceUtil.getScrollState()) // Si el modo de descripcion
													// es en scroll vertical
		{
			// Obtenemos el numero de bloques para que gradue el height del
			// gridview
			int maxOrder = 0;
			for (BJElement el : element.getSubElements()) {
				if (el.getDisplayOrder() > maxOrder) {
					maxOrder = el.getDisplayOrder();
				}
			}
			// Pages needed to reach the highest display order. For example, a 3x4 grid (12 slots)
			// with highest order 25 gives 25 / 12 = 2, so 3 pages or 36 slots are built.
			int pages = maxOrder / maxDisplayOrder;

			maxDisplayOrder *= (pages + 1); // Numero maximo de elementos
		}

		ArrayList<BJElement> temp = (ArrayList<BJElement>) element
				.getSubElements().clone();

		// En modo scroll o en edicion mostramos todos los hijos; en modo por
		// paginas, solo los hijos con displayorder de la pagina actual.
		if (PreferenceUtil.getScrollState()
				|| ((MainActivity) getActivity()).isInEdition()) {
			// Insertar los items incluidos en el rango
			for (int i = 0; i < maxDisplayOrder; i++) {
				// Only the first element with order i fills slot i. It is removed from temp so it
				// cannot match twice, and the loop breaks right after the removal, before
				// iteration goes on over the changed list. Elements that share an order, or whose
				// order is at or past maxDisplayOrder, are not listed.
				for (BJElement item : temp) {
					if (item.getDisplayOrder() == i) {
						elementsList.add(item);
						temp.remove(item);
						break;
					}
				}

				// No element matched slot i, so a placeholder keeps the list aligned: index i
				// always holds display order i.
				if (elementsList.size() <= i)
					elementsList.add(new BJElement(i));
			}
		} else {
			// Insertar los items incluidos en el rango
			boolean end = true;
			for (BJElement item : temp) {
				// Page mode keeps orders in [(page - 1) * slots, page * slots). With 12 slots,
				// page 2 keeps orders 12 to 23.
				if (item.getDisplayOrder() >= (displayPosition - 1)
						* maxDisplayOrder
						&& item.getDisplayOrder() < maxDisplayOrder
								* displayPosition) {
					elementsList.add(item);
				}
			}

			// Si no hay elementos, resetear
			if (elementsList.size() == 0) {
				for (BJElement item : temp) {
					if (item.getDisplayOrder() >= (displayPosition - 1)
							* maxDisplayOrder) {
						end = false;
					}
				}
				if (end) {
					DisplayPosition = 1;
					displayPosition = DisplayPosition;
					// Insertar los items incluidos en el rango
					for (BJElement item : temp) {
						if (item.getDisplayOrder() >= (displayPosition - 1)
								* maxDisplayOrder
								&& item.getDisplayOrder() < maxDisplayOrder
										* displayPosition) {
							elementsList.add(item);
						}
					}
				}
			}

			// Crear elementos vacios para los desocupados
			for (int i = maxDisplayOrder * (displayPosition - 1); i < maxDisplayOrder
					* displayPosition; i++) {
				boolean found = false;
				for (BJElement item : elementsList) {
					if (item.getDisplayOrder() == i) {
						found = true;
						break;
					}
				}

				if (!found)
					elementsList.add(new BJElement(i));
			}
		}

		// Ordenamos la lista por DisplayOrder
		Collections.sort(elementsList);

		// For an empty level outside edition no adapter is built here, and the empty-level view is
		// shown instead.
		if (element.getSubElements().isEmpty()
				&& !((MainActivity) getActivity()).isInEdition()) {
			viewLevelEmpty.setVisibility(View.VISIBLE);
		} else {
			if (mAdapter != null)
				mAdapter.release();
			mAdapter = new GridElementsAdapter(getActivity(),
					R.layout.item_element, elementsList, rowHeight, rowWidth,
					((MainActivity) getActivity()).isInEdition(),
					element.getNumRows(), element.getNumColumns(),
					Color.parseColor(element.getBackgroundColor()), true);

			mAdapter.addElementListener(elementListener);
			mAdapter.addTouchElementListener(touchElementListener);
			viewElements.setAdapter(mAdapter);
			viewLevelEmpty.setVisibility(View.GONE);
		}
	}

	/**
	 * Carga los componentes del layout.
	 */
	private void initComponents(View view) {
		viewFragmentLevel = (RelativeLayout) view
				.findViewById(R.id.viewFragmentLevel);
		btnAddElement = (ImageButton) view.findViewById(R.id.btnAddElement);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Outline
			ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					int size = getResources()
							.getDimensionPixelSize(R.dimen.fab_size);
					outline.setOval(0, 0, size, size);
				}
			};
			btnAddElement.setOutlineProvider(viewOutlineProvider);
		}
		btnAddElement.setVisibility(View.GONE);

		llFavorites = (LinearLayout) view.findViewById(R.id.llFavorites);
		viewFavorites = view.findViewById(R.id.viewFavorites);
		viewElements = (GridView) view.findViewById(R.id.viewElements);
		viewLevelEmpty = view.findViewById(R.id.viewLevelEmpty);
	}

	/**
	 * Inicializa los listeners para los componentes de la actividad.
	 */
	private void initListeners() {
		btnAddElement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while a placement is already pending.
				if (elementInEditionPosition == -1) {
					elementInEditionPosition = 0;
					// Target slot is the display order of the first entry with id -1; otherwise it
					// is one past the highest order seen. For example, orders 0, 1 and 2 all
					// occupied give 3.
					for (BJElement e : elementsList) {
						if (e.getId() == -1) {
							elementInEditionPosition = e.getDisplayOrder();
							break;
						}
						if (elementInEditionPosition <= e.getDisplayOrder())
							elementInEditionPosition = e.getDisplayOrder() + 1;
					}

					Intent intent = new Intent(getActivity(),
							PopupLevelActivity.class);
					intent.putExtra("color", element.getBackgroundColor());
					// elementInEditionPosition keeps the slot until addElement or onJumpSelection
					// consumes it.
					getActivity().startActivityForResult(intent, AppConstants.REQUEST_CONTEXT_MENU);
					getActivity().overridePendingTransition(
							R.anim.abc_fade_in, R.anim.abc_fade_out);
				}
			}
		});

		viewElements.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the grid itself releases a button still held, covering a release
				// that lands outside its cell.
				if (oldElement != null) {
					executeElement(oldElement, AppConstants.ELEMENT_EVENT_UP);
					isConsumed = true;
					oldElement = null;
				}
				return false;
			}
		});
	}

	/**
	 * Ejecuta la logica para el click en un favorito (nivel, jump o boton).
	 */
	private void executeFavorite(View v, BJElement favorite, int event) {
		if (((MainActivity) getActivity()).isInEdition()) {
			if (favoriteInEditionPosition == -1) {
				showFavoriteMenuContext(v, favorite);
			} else {
				// Tapping the favorite that was picked for moving cancels the move.
				if (favorite.getFavoriteDisplayOrder() == favoriteInEditionPosition) {
					favoriteInEditionPosition = -1;
					initFavorites();
				} else {
					int newPosition = favorite.getFavoriteDisplayOrder();

					// favorites is indexed by favorite display order, so in the sorted list those
					// orders must run 0..n-1 without gaps.
					BJElement el1 = favorites.get(favoriteInEditionPosition);
					BJElement el2 = favorites.get(newPosition);

					el1.setFavoriteDisplayOrder(newPosition);
					el2.setFavoriteDisplayOrder(favoriteInEditionPosition);

					DBManager db = new DBManager(getActivity());
					try {
						db.updateElement(el1);
						db.updateElement(el2);
						element = db.readElement(element.getId());
					} catch (Exception ex) {
						Log.e(AppConstants.TAG,
								"Editing favorite order error: "
										+ ex.getMessage());
					} finally {
						db.close();
					}

					initUI();
					favoriteInEditionPosition = -1;
				}
			}
		} else {
			if (favorite.getType() != AppConstants.TYPE_BUTTON_NEXT) {
				((MainActivity) getActivity()).setLevelFromFavorites(true);
				executeElement(favorite, event);
			} else {
				// Next advances one page only when some element lies beyond the first page.
				// initAdapter falls back to page 1 once a page starts past the last element.
				if (checkNextEnabled()) {
					DisplayPosition++;

					initAdapter(DisplayPosition);
				}
			}
		}
	}

	/**
	 * Ejecuta la abstraccion del elemento si estamos viendo. El comportamiento
	 * de cada elemento es diferente.
	 */
	private void executeElement(BJElement selected, int event) {
		// Nothing runs while a slot is picked for placement or moving.
		if (elementInEditionPosition == -1) {
			// Si la accesibilidad esta activada leer el titulo
			if (PreferenceUtil.getTtsState()
					&& selected.getTitle() != null
					&& !selected.getTitle().isEmpty())
			{
				// QUEUE_FLUSH drops any speech still queued. The four-argument speak exists from
				// API 21.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					BJApplication.getInstance()
							.getTTS()
							.speak(selected.getTitle().isEmpty() ? this
									.getString(R.string.tts_default_button)
									: selected.getTitle(),
									TextToSpeech.QUEUE_FLUSH, null);
				} else {
					BJApplication.getInstance()
							.getTTS()
							.speak(selected.getTitle().isEmpty() ? this
									.getString(R.string.tts_default_button)
									: selected.getTitle(),
									TextToSpeech.QUEUE_FLUSH, null, null);
				}
			}			
			
			// Vemos que tipo de elemento es y ejecutamos el comportamiento
			if (selected.getType() == AppConstants.TYPE_LEVEL) {
				// Cargamos el nivel
				((MainActivity) getActivity()).openChildLevel(selected);
				// After opening the child level, this fragment removes itself.
				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(this).commit();
			} else if (selected.getType() == AppConstants.TYPE_BUTTON) {
				// Hacemos un AsyncTask para ello
				if (((MainActivity) getActivity()).getIsBleReady()) {
					if (!BjBLE.INSTANCE.IsConnected()) {
						Snackbar.make(
								getView().findViewById(R.id.viewFavorites),
								R.string.ble_disconnected, Snackbar.LENGTH_LONG)
								.show();
					} else {
						// Play/Stop run on the thread pool so BLE work stays off the UI thread,
						// and a press and its release need not wait behind other AsyncTasks.
						new AsyncTask<Object, Void, Void>() {
							@Override
							protected Void doInBackground(Object... params) {
								BJElement selected = (BJElement) params[0];
								int event = (Integer) params[1];

								// Event 0 (click) plays then stops, event 1 (press) only plays,
								// and event 2 (release) only stops.
								if ((event == AppConstants.ELEMENT_EVENT_DOWN) || (event == AppConstants.ELEMENT_EVENT_CLICK))
									selected.Play();

								if ((event == AppConstants.ELEMENT_EVENT_UP) || (event == AppConstants.ELEMENT_EVENT_CLICK))
									selected.Stop();

								return null;
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								selected, event);
					}
				}
			} else if (selected.getType() == AppConstants.TYPE_BUTTON_JUMP) // Jump
			{
				DBManager db = new DBManager(getActivity());
				try {
					// A jump stores only the target id. A target of type 1 opens as a child level,
					// type 0 opens as home, and any other type is ignored.
					BJElement element = db.readElement(selected.getIdJump());
					if (element.getType() == AppConstants.TYPE_LEVEL) {
						// Cargamos el nivel
						((MainActivity) getActivity())
								.openChildLevel(element);
						getActivity().getSupportFragmentManager()
								.beginTransaction().remove(this).commit();
					} else if (element.getType() == AppConstants.TYPE_LEVEL_HOME) {
						// Abrimos el nivel home directamente
						((MainActivity) getActivity()).openHome(element);
						getActivity().getSupportFragmentManager()
								.beginTransaction().remove(this).commit();
					}
				} catch (Exception ex) {
					Log.e(AppConstants.TAG, "Error execute jump: " + ex.getMessage());
				} finally {
					db.close();
				}
			}
		}
	}

	/**
	 * Obtiene la altura de la barra de estado.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		// Platform dimen looked up by name; 0 when it does not exist.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Muestra el menu contextual para un elemento en edicion.
	 */
	public void showItemMenuContext(View view, final int position) {
		// creating a popup menu
		PopupMenu popup = new PopupMenu(getActivity(), view, Gravity.CENTER);
		// inflating menu from xml resource
		MenuInflater inflater = popup.getMenuInflater();

		BJElement el = elementsList.get(position);

		// Si el id es menor que 0 creamos un nuevo elemento en esa posicion
		// indicada
		if (el.getId() <= 0) {
			// Ids 0 or below mark an empty slot. It becomes the placement target, and the add
			// dialog opens instead of the menu.
			elementInEditionPosition = position;

			Intent intent = new Intent(getActivity(), PopupLevelActivity.class);
			intent.putExtra("color", element.getBackgroundColor());
			getActivity().startActivityForResult(intent, AppConstants.REQUEST_CONTEXT_MENU);
			getActivity().overridePendingTransition(R.anim.abc_fade_in,
					R.anim.abc_fade_out);
		}
		// En caso contrario mostramos el menu para editar
		else {
			inflater.inflate(R.menu.menu_context_element, popup.getMenu());

			// Obtenemos el menu
			final MenuItem visibleMenuItem = popup.getMenu().findItem(
					R.id.action_context_visible);
			visibleMenuItem.setTitle(el.getVisible() == 1 ? getString(R.string.invisible)
					: getString(R.string.visible));
			visibleMenuItem.setIcon(getActivity().getResources().getDrawable(
					el.getVisible() == 1 ? R.drawable.ic_context_visible_off
							: R.drawable.ic_context_visible));

			if (el.getType() == AppConstants.TYPE_BUTTON_JUMP) // jump
			{
				popup.getMenu().findItem(R.id.action_context_edit)
						.setVisible(false);
			}

			// registering popup with OnMenuItemClickListener
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {

					switch (item.getItemId()) {
					case R.id.action_context_move:
						elementInEditionPosition = position;
						// getChildAt takes an index among the visible children, hence the offset.
						// It is null when the cell is scrolled off, and then only the position is
						// stored.
						View v = viewElements.getChildAt(position
								- viewElements.getFirstVisiblePosition());
						if (v != null) {
							v.findViewById(R.id.viewElementBackground)
									.setBackgroundColor(
											getResources().getColor(
													R.color.item_selected));
							v.findViewById(R.id.txtElementName)
									.setBackgroundColor(
											getResources().getColor(
													R.color.item_selected));
						}
						break;
					case R.id.action_context_edit:
						Intent intentEdit;
						if (elementsList.get(position).getType() == AppConstants.TYPE_BUTTON
								|| elementsList.get(position).getType() == AppConstants.TYPE_BUTTON_JUMP) // Boton o jump (activity de boton)
						{
							intentEdit = new Intent(getActivity(),
									ButtonDetailActivity.class);
						} else // nivel
						{
							intentEdit = new Intent(getActivity(),
									LevelDetailActivity.class);
						}

						intentEdit.putExtra("idElement", elementsList.get(position).getId());
						getActivity().startActivityForResult(intentEdit, AppConstants.REQUEST_ADD_ELEMENT);
						break;
					case R.id.action_context_visible:
						changeElementVisibility(position);
						break;
					case R.id.action_context_delete:
						attemptDeleteElement(position);
						break;
					}
					return false;
				}
			});

			try {
				// Uses reflection to reach the PopupMenu's mPopup helper and call
				// setForceShowIcon. If the field or method is absent, the exception is only
				// printed and the menu shows without icons.
				Field[] fields = popup.getClass().getDeclaredFields();
				for (Field field : fields) {
					if ("mPopup".equals(field.getName())) {
						field.setAccessible(true);
						Object menuPopupHelper = field.get(popup);
						Class<?> classPopupHelper = Class
								.forName(menuPopupHelper.getClass().getName());
						Method setForceIcons = classPopupHelper.getMethod(
								"setForceShowIcon", boolean.class);
						setForceIcons.invoke(menuPopupHelper, true);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// showing popup menu
			popup.show();
		}
	}

	/**
	 * Muestra el menu contextual para un elemento favorito.
	 */
	public void showFavoriteMenuContext(final View view, final BJElement favorite) {
		// creating a popup menu
		final PopupMenu popup = new PopupMenu(getActivity(), view);
		// inflating menu from xml resource
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_context_favorite, popup.getMenu());

		if (favorite.getType() == AppConstants.TYPE_BUTTON_NEXT) // Next
		{
			// Ocultamos los items que no procedan
			popup.getMenu().findItem(R.id.action_context_favorite)
					.setVisible(false);
			popup.getMenu().findItem(R.id.action_context_edit)
					.setVisible(false);
		}

		// registering popup with OnMenuItemClickListener
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.action_context_move:
					// The favorite's order is stored; the next tap on a favorite in edition swaps
					// with it.
					favoriteInEditionPosition = favorite
							.getFavoriteDisplayOrder();
					view.setBackgroundColor(getResources().getColor(
							R.color.item_selected));
					break;
				case R.id.action_context_edit:
					Intent intentEdit;
					if (favorite.getType() == AppConstants.TYPE_LEVEL || favorite.getType() == AppConstants.TYPE_LEVEL_HOME) // Nivel o home
					{
						intentEdit = new Intent(getActivity(),
								LevelDetailActivity.class);
					} else // boton
					{
						intentEdit = new Intent(getActivity(),
								ButtonDetailActivity.class);
					}

					intentEdit.putExtra("idElement", favorite.getId());
					getActivity().startActivityForResult(intentEdit, AppConstants.REQUEST_ADD_ELEMENT);
					break;
				case R.id.action_context_favorite:
					changeElementFavorite(favorite);
					break;
				}
				return false;
			}
		});

		try {
			Field[] fields = popup.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popup);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper
							.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod(
							"setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// showing popup menu
		popup.show();
	}

	/**
	 * Presenta un mensaje de dialogo al usuario para que confirme la supresion
	 * del elemento.
	 */
	private void attemptDeleteElement(final int position) {
		final BJElement el = elementsList.get(position);

		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.delete_element_dialog_title))
				.setMessage(getString(R.string.delete_element_dialog_message))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								DBManager db = new DBManager(getActivity());
								try {
									if (db.deleteElement(el))
										element = db.readElement(element
												.getId());
								} catch (Exception ex) {
									Log.e(AppConstants.TAG, "Delete element error: "
											+ ex.getMessage());
								} finally {
									db.close();
								}

								initUI();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// do nothing
							}
						}).show();
	}

	/**
	 * Actualiza la informacion del nivel en la base de datos y recarga la UI.
	 */
	private void updateLevelSettings(int columns, int rows, int backgroundColor) {
		element.setNumColumns(columns);
		element.setNumRows(rows);
		// Alpha is dropped: 0xFF3366CC is stored as "#3366CC".
		element.setBackgroundColor(String.format("#%06X",
				(0xFFFFFF & backgroundColor)));

		DBManager db = new DBManager(getActivity());
		try {
			db.updateElement(element);
		} catch (Exception ex) {
			Log.e(AppConstants.TAG,
					"Update level settings error: " + ex.getMessage());
		} finally {
			db.close();
		}

		initUI();
	}

	/**
	 * Muestra el dialogo de seleccion de color.
	 */
	private void showCustomColorChooser() {
		try {
			ColorChooserDialog dialog = new ColorChooserDialog();
			dialog.setTargetFragment(this, 1);

			// Obtenemos el indice del color seleccionado
			if (selectedColorIndex == -1) {
				// selectedColorIndex belongs to this level's fragment, and it is only looked up
				// while -1. If the level color is not in R.array.colors, it stays -1.
				TypedArray ta = this.getActivity().getResources()
						.obtainTypedArray(R.array.colors);
				for (int i = 0; i < ta.length(); i++) {
					if (Color.parseColor(element.getBackgroundColor()) == ta
							.getColor(i, 0)) {
						selectedColorIndex = i;
						break;
					}
				}
				ta.recycle();
			}
			dialog.show(FragmentLevel.this, selectedColorIndex);
		} catch (Exception ex) {
			Log.e(AppConstants.TAG,
					"Show custom solor chooser error: " + ex.getMessage());
		}
	}

	/**
	 * Cambia el campo 'VISIBLE' del elemento en edicion.
	 */
	private void changeElementVisibility(int position) {
		BJElement el = elementsList.get(position);
		// Toggle: 1 becomes 0, and any other value becomes 1.
		el.setVisible(el.getVisible() == 1 ? 0 : 1);

		DBManager db = new DBManager(getActivity());
		try {
			db.updateElement(el);
		} catch (Exception ex) {
			Log.e(AppConstants.TAG, "Editing visibility error: " + ex.getMessage());
		} finally {
			db.close();
		}

		initUI();
	}

	/**
	 * Cambia el campo 'FAVOURITE' del elemento en edicion.
	 */
	private void changeElementFavorite(BJElement selected) {
		// Desmarcamos el favorito
		selected.setFavourite(0);

		DBManager db = new DBManager(getActivity());
		try {
			// Called while selected still carries its old favorite order; the order is zeroed only
			// afterwards.
			db.updateFavoritesPosition(selected);
			selected.setFavoriteDisplayOrder(0);
			db.updateElement(selected);
			element = db.readElement(element.getId());
		} catch (Exception ex) {
			Log.e(AppConstants.TAG, "Editing favorite error: " + ex.getMessage());
		} finally {
			db.close();
		}
		initUI();
	}

	// Si estamos en modo de vista por scroll, visible a false
	private boolean checkNextVisible() {
		return !PreferenceUtil.getScrollState();
	}

	/**
	 * Comprueba si podemos mostrar el control next dependiendo del modo de
	 * scroll.
	 */
	private boolean checkNextEnabled() {
		boolean enabled = false;

		for (BJElement e : element.getSubElements()) {
			if (e.getDisplayOrder() >= element.getNumColumns()
					* element.getNumRows()) {
				enabled = true;
				break;
			}
		}

		return enabled;
	}

	/**
	 * Muestra un dialogo para escojer el numero de rows o columns.
	 */
	private void showSelectRowsOrColumns(final boolean isRow) {
		// value carries the picker's choice into onPositive; only the chosen dimension changes.
		value = isRow ? element.getNumRows() : element.getNumColumns();

		MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
				.title(isRow ? getString(R.string.select_rows)
						: getString(R.string.select_columns))
				.customView(R.layout.dialog_select_rows, true)
				.positiveText(android.R.string.ok)
				.negativeText(android.R.string.cancel)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						if (!isRow) {
							updateLevelSettings(
									value,
									element.getNumRows(),
									Color.parseColor(element
											.getBackgroundColor()));
						} else {
							updateLevelSettings(element.getNumColumns(), value,
									Color.parseColor(element
											.getBackgroundColor()));
						}
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();
					}
				}).build();

		NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
		// Rows and columns are limited to 1..8, which keeps the divisions in initUI away from
		// zero.
		np.setMaxValue(8);
		np.setMinValue(1);
		np.setValue(value);
		np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				value = newVal;
			}
		});

		dialog.show();
	}

	/**
	 * Listener para el dialogo de seleccion de color.
	 */
	public void onColorSelection(int index, int color, int darker) {
		selectedColorIndex = index;
		updateLevelSettings(element.getNumColumns(), element.getNumRows(),
				color);

		// Actualizar la barra del menu y barra de estado con el color
		// seleccionado
		((MainActivity) getActivity()).getSupportActionBar()
				.setBackgroundDrawable(new ColorDrawable(color));
		((MainActivity) getActivity()).updateStatusBarColor(color);
		setAddButtonColor(color);
	}

	/**
	 * Listener para el dialogo de seleccion de jump.
	 */
	public void onJumpSelection(int result, int id) {		
		if (result == Activity.RESULT_OK && id > -1) {
			DBManager db = new DBManager(getActivity());
			try {
				BJElement newElement = db.readElement(id);
				newElement.setIdParent(element.getId());
				newElement.setDisplayOrder(elementInEditionPosition);
				newElement.setType(AppConstants.TYPE_BUTTON_JUMP);	
				newElement.setFavourite(0);
				// idJump must take the chosen element's id before setId below replaces it with the
				// new row's id. If these two steps are swapped, the jump points at itself.
				newElement.setIdJump(newElement.getId());
				newElement.setSubElements(new ArrayList<>());
				// Sub-elements and actions are emptied so the copy is stored as a bare link to the
				// chosen level, not as a duplicate of its contents, and can be deleted at once.
				newElement.setActions(new ArrayList<>());				
				// Lo guardo en la base de datos para que coja el id correcto y
				// se visualice el cuadrado
				newElement.setId(db.addElement(newElement));

				element.getSubElements().add(newElement);
				db.updateElement(element); // actualizamos el objeto
			} catch (Exception ex) {
				Log.e(AppConstants.TAG, "Error add jump: " + ex.getMessage());
			} finally {
				db.close();
			}

			// Actualizamos la vista
			initUI();
		}
		// Reset even when the search was cancelled or returned id -1, so the next tap on an empty
		// slot starts a fresh placement.
		elementInEditionPosition = -1;
	}

	/**
	 * Returns true when it moved back a page, so the caller can treat the back press as handled.
	 * Returns false in scroll mode or on page 1.
	 */
	public boolean backDisplayPosition() {
		// Volvemos a la pagina anterior si no estamos en la primera
		if (!PreferenceUtil.getScrollState() && DisplayPosition > 1) {
			DisplayPosition--;

			initAdapter(DisplayPosition);
			viewElements.setAdapter(mAdapter);
			return true;
		}

		return false;
	}
	
	/**
	 * Agrega un nuevo elemento al nivel. Puede ser boton, nivel o salto.
	 */
	public void addElement(int type) {
		switch(type)
		{
			// Button and level creation pass the slot to the detail screen and clear it at once.
			case AppConstants.CONTEXT_ADD_ACTION: // Boton
				// Creamos un nuevo boton
				Intent intentButton = new Intent(getActivity(), ButtonDetailActivity.class);
				intentButton.putExtra("idParent", element.getId());
				intentButton.putExtra("position", elementInEditionPosition);
				intentButton.putExtra("color", element.getBackgroundColor());
				getActivity().startActivityForResult(intentButton, AppConstants.REQUEST_ADD_ELEMENT);
				elementInEditionPosition = -1;
			break;
			case AppConstants.CONTEXT_ADD_LEVEL: // Nuevo nivel
				// Creamos un nuevo nivel
				Intent intent = new Intent(getActivity(), LevelDetailActivity.class);
				intent.putExtra("idParent", element.getId());
				intent.putExtra("position", elementInEditionPosition);
				intent.putExtra("color", element.getBackgroundColor());
				getActivity().startActivityForResult(intent, AppConstants.REQUEST_ADD_ELEMENT);
				elementInEditionPosition = -1;
			break;
			case AppConstants.CONTEXT_ADD_JUMP: // Salto (jump)
				// Buscamos el nivel al que saltar
				Intent i = new Intent(getActivity(), SearchActivity.class);
				i.putExtra("levels", true);
				// Unlike the other two cases, elementInEditionPosition is kept here;
				// onJumpSelection reads it as the slot for the new jump and clears it afterwards.
				getActivity().startActivityForResult(i, AppConstants.REQUEST_ADD_JUMP);
			break;
			default:
				elementInEditionPosition = -1;	
			break;
		}
	}
	
	
	
	/* Implementación para carga de imagenes con Threads en background */
	/*-----------------------------------------------------------------*/

	// Written by initFavorites on the UI thread, read by the loader tasks on theirs.
	private ConcurrentHashMap<Integer, String> hshPaths = new ConcurrentHashMap<Integer, String>();

	/**
	 * Its thread starts as soon as the fragment's fields are initialized, and ends when onDestroy
	 * interrupts it. take() blocks until a view is queued.
	 */
	private class ImageLoaderQueue implements Runnable
	{
		private LinkedBlockingQueue<View> queue;
		private Thread t;
		
		public ImageLoaderQueue()
		{
			queue = new LinkedBlockingQueue<View>();
			t = new Thread(this);
			t.start();
		}
		
		@Override
		public void run() {
			while(true)
			{
				try{
					final ImageView view = (ImageView)queue.take();
					final int id = view.getId();
					// Loads start at least 100 ms apart because the single thread sleeps after
					// each take.
					Thread.sleep(100);
					if (view != null) {
					    // ImageLoader is started from the UI thread, where AsyncTask expects
					    // execute to be called.
					    getActivity().runOnUiThread(new Runnable() {
					        public void run() {
					        	ImageLoader loader = new ImageLoader();								
								loader.execute(view, id);
					        }
					    });
					}
				}catch(InterruptedException ex){
					return;
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		
		public LinkedBlockingQueue<View> getQueue()
		{
			return this.queue;
		}
	}	
	
	private class ImageLoader extends AsyncTask<Object, String, Bitmap>
	{
		private Bitmap bitmap = null;
		private ImageView view;
		private int elementId;

		public ImageLoader() { }

		@Override
		protected Bitmap doInBackground(Object... parameters) 
		{
			this.view = (ImageView)parameters[0];
			elementId = (Integer)parameters[1];
			
			// Intentamos recuperar la imagen de la cache
			bitmap = BJApplication.getInstance().getBitmapFromCache(hshPaths.get(elementId));
			
			// Si no se consigue la lee de disco
			if (bitmap == null) 
			{
				try 
				{
					// Reads from disk with 200 x 200 passed as the target size. A loaded bitmap is
					// added to the shared cache.
					bitmap = BitmapUtils.readBitmap(hshPaths.get(elementId), 200, 200);
				} 		
				catch (Exception e) 
				{
					Log.e(AppConstants.TAG, "Error getting bitmap", e);
				}				
				
				// Agregados al contenedor de bitmaps y muestros el bitmap de la caché
				if (bitmap != null) 
				{
					BJApplication.getInstance().addBitmapToCache(hshPaths.get(elementId), bitmap);
				}		
				else	
				{
					Log.e(AppConstants.TAG, "No se ha podido cargar la imagen: " + hshPaths.get(elementId));
				}
			}

			return bitmap;
		};

		@Override
		protected void onPostExecute(Bitmap bitmap) 
		{
			// The view id is the element id, so a view given to another element in the meantime is
			// left untouched.
			if (this.view.getId() == elementId && bitmap != null && this.view != null && !isCancelled()) 
			{
				this.view.setImageBitmap(bitmap);
			}
		};		
	}	
	
	private ImageLoaderQueue imgLoader = new ImageLoaderQueue();

	/**
	 * Carga las imagenes en un proceso de background.
	 */
	class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private ImageView view;
		private Bitmap bitmap = null;
		private int elementId;

		@Override
		protected Bitmap doInBackground(Object... params) {
			this.view = (ImageView)params[0];
			elementId = (Integer)params[1];
			
			// Intentamos recuperar la imagen de la cache
			try{
				bitmap = BJApplication.getInstance().getBitmapFromCache(hshPaths.get(elementId));
				// Si no se consigue la lee de disco
				if (bitmap == null) {
					// On a cache miss, the view goes to the loader queue and this task returns
					// null. The image stays empty until ImageLoader sets it.
					imgLoader.getQueue().add(view);
					return bitmap;
				} else {
					// Agregados al contenedor de bitmaps y muestros el bitmap
					// de la caché
					BJApplication.getInstance().addBitmapToCache(hshPaths.get(elementId), bitmap);
				}				
			}catch(OutOfMemoryError e){}
			// An OutOfMemoryError is swallowed and null is returned, so nothing is set.
			return bitmap;
		};

		@Override
		protected void onPostExecute(Bitmap bitmap) 
		{
			if (this.view.getId() == elementId && bitmap != null && this.view != null && !isCancelled()) 
			{
				this.view.setImageBitmap(bitmap);
			}
		};
	}
}
