package com.norsanex.bjcontrol.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.norsanex.bjcontrol.BJApplication;
import com.norsanex.bjcontrol.R;
import com.norsanex.bjcontrol.constants.AppConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Clase BJElement
 * Se utiliza para almacenar toda la información relativa a un elemento del usuario
 *
 */
public class BJElement implements Comparable<BJElement>, Parcelable {
    /**
     * Pause in milliseconds used by Stop. It is the poll interval while waiting for the press
     * flag, and also the gap between Play and Stop of each action in a sequence.
     */
    private static final long SEQ_PAUSE = 50;
    public static final Creator<BJElement> CREATOR = new Creator<BJElement>() {
        public BJElement createFromParcel(Parcel in) {
            return new BJElement(in);
        }

        public BJElement[] newArray(int size) {
            return new BJElement[size];
        }
    };

    /**
     * Single-thread executor shared by every element, so queued action tasks run one at a time in
     * submission order.
     */
    private static ThreadPoolExecutor queue = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Static flag shared by all elements. A single-action Play task sets it after playing, the
     * matching Stop task clears it, and Stop waits for it to be set.
     */
    private static volatile boolean isPulsado = false;

    //Atributos
    private int id = -1;    //ID unico del elemento
    private int type;       //Tipo de elemento
    private int idParent = -1; //ID del elemento parent

    private String backgroundColor; //Color en formato hexadecimal
    private String imagePath;       //Nombre de la imagen
    private String title;           //Titulo del elemento
    private int visible;            //Visible

    private long dateCreated;       //Fecha de creacion

    private boolean selected;   //Flag de seleccion

    private int displayOrder;   //Orden de elementos dentro de un element parent

    private int favourite;            //Flag para indicar si el elemento es favorito
    private int favoriteDisplayOrder; //Orden de elementos dentro de favoritos

    private int numRows = AppConstants.ROWS_DEFAULT_VALUE;        //Numero de filas
    private int numColumns = AppConstants.COLUMNS_DEFAULT_VALUE;     //Numero de columnas
    private int titleVisible = 1;   //Visibilidad del titulo
    private int colorFilter;        //Color de filtro

    private int idJump = -1;         //ID de elemento al que saltar

    private ArrayList<BJElement> subElements = new ArrayList<>(); //Lista de elementos hijos
    private ArrayList<BJAction> actions = new ArrayList<>();   //Lista de acciones

    /**
     * Constructor a partir de la clase
     */
    public BJElement() {
        // The default background is the bar_primary colour as "#RRGGBB". The mask drops the alpha
        // byte, so 0xFF3F51B5 gives "#3F51B5".
        this.backgroundColor = String.format("#%06X", (0xFFFFFF & BJApplication.getInstance().getResources().getColor(R.color.bar_primary)));
    }

    /**
     * Constructor a partir del displayOrder
     *
     * @param displayOrder Orden interno entre elementos
     */
    public BJElement(int displayOrder) {
        this.backgroundColor = String.format("#%06X", (0xFFFFFF & BJApplication.getInstance().getResources().getColor(R.color.bar_primary)));
        this.displayOrder = displayOrder;
    }

    /**
     * Constructor a partir del Parcel
     *
     * @param in Parcel a para traspasar a BJElement
     */
    private BJElement(Parcel in) {
        // Defaults are reset first. Then every field is read in exactly the order writeToParcel
        // writes it, so adding or moving a field means changing both methods together.
        this.idParent = -1;
        this.titleVisible = 1;
        this.idJump = -1;
        this.subElements = new ArrayList<>();
        this.actions = new ArrayList<>();
        id = in.readInt();
        title = in.readString();
        dateCreated = in.readLong();
        type = in.readInt();
        idParent = in.readInt();
        favourite = in.readInt();
        displayOrder = in.readInt();
        visible = in.readInt();
        backgroundColor = in.readString();
        imagePath = in.readString();
        colorFilter = in.readInt();
        numRows = in.readInt();
        numColumns = in.readInt();
        titleVisible = in.readInt();
        idJump = in.readInt();
        favoriteDisplayOrder = in.readInt();
        // Sub-elements are rebuilt recursively through this same CREATOR.
        in.readTypedList(subElements, BJElement.CREATOR);
        in.readTypedList(actions, BJAction.CREATOR);
        selected = in.readByte() == 0 ? false : true;   //byte a boolean
    }

    /**
     * Compara dos elementos para sacar cual es mayor
     *
     * @param other BJElement con el que se compara
     * @return Numero > 0 si es mayor,  < 0 si es menor y 0 si es igual
     */
    @Override
    public int compareTo(BJElement other) {
        // Orders by displayOrder only, ascending. Elements with equal displayOrder compare as 0
        // even when other fields differ.
        return (displayOrder < other.getDisplayOrder() ? -1 : (displayOrder > other.displayOrder ? 1 : 0));
    }

    /**
     * Returns true only for a type 2 element with exactly one action, whose type is 7 or 8 and
     * whose execution is 0. Every other case, including a null or empty action list, gives false.
     */
    public Boolean IsMantener()
    {
        Boolean mantener=false;
        if (this.getType()==AppConstants.TYPE_BUTTON) {
            ArrayList<BJAction> list = this.getActions();
            if (list != null && list.size() == 1) {
                final BJAction action = list.get(0);
                if (action.getType() == AppConstants.TYPE_ACTION_ENABLER || action.getType() == AppConstants.TYPE_ACTION_SWITCH) {
                    //Accion normal
                    if (action.getExecution() == AppConstants.EXECUTION_WHILE) {
                        mantener = true;
                    }
                }
            }
        }
        return mantener;
    }
    /**
     * Metodo para ejecutar un elemento
     */
    public void Play() {
        // Every call swaps in a new executor. After shutdown the old one accepts nothing new but
        // still runs the tasks already queued on it, so the new one waits for it to end first.
        final ThreadPoolExecutor previous = queue;
        queue.shutdown();
        queue.purge();
        queue = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        queue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    previous.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
        });
        // Only type 2 elements do anything here. With one action, the action is played on the
        // queue. With several, the element's own list is only sorted in place, and the sequence
        // itself runs from Stop. An empty list is just sorted.
        if (this.getType() == AppConstants.TYPE_BUTTON) {
            ArrayList<BJAction> list = this.getActions();
            if(list!=null) {
                if (list.size() == 1) {
                    final BJAction action =  list.get(0);
                    queue.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                action.Play();
                            } finally {
                                isPulsado = true;
                            }
                        }
                    });
                } else {
                    Collections.sort(list);
                }
            }
        }
    }

    /***
     * Metodo para parar la ejecucion de un elemento mantener
     */
    public void Stop() {
        if (this.getType() == AppConstants.TYPE_BUTTON) {
            ArrayList<BJAction> list = this.getActions();
            if(list!=null) {
                if (list.size() == 1) {
                    // This busy-waits on the caller's thread, checking every SEQ_PAUSE ms, until a
                    // Play task has set the flag. That keeps the action's Stop from being queued
                    // before its Play has run. Interrupts are swallowed, and if no Play task ever
                    // sets the flag this loop does not return.
                    while (!isPulsado) {
                        try {
                            Thread.sleep(SEQ_PAUSE);
                        } catch (Exception e) {
                        }

                    } //Pausas para no ejecutar las acciones de stop demasiado pronto
                    final BJAction action =  list.get(0);
                    queue.execute(new Runnable() {
                        @Override
                        public void run() {
                            isPulsado = false;
                            action.Stop();

                        }
                    });

                } else {
                    // Each action is queued as Play, a SEQ_PAUSE ms pause, then Stop. The
                    // single-thread queue keeps them in list order, one after another. An empty
                    // list queues nothing.
                    for (final BJAction action : list) {
                        queue.execute(new Runnable() {
                            @Override
                            public void run() {
                                action.Play();
                                try {
                                    Thread.sleep(SEQ_PAUSE);
                                } catch (Exception e) {
                                }
                                action.Stop();
                            }
                        });
                    }
                }
            }
        }
    }
    // Metodos obligados de Parcelable
    @Override
    public int describeContents() {
        return 0;
    }
    // Metodos de Getter y Setter
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        // Null and empty titles are stored as given. Any other title is trimmed, so "  Hola "
        // becomes "Hola" and "   " becomes "".
        if (title == null || title.isEmpty()) this.title = title;
        else this.title = title.trim();

    }
    public long getDateCreated() {
        return dateCreated;
    }
    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public int getIdParent() {
        return idParent;
    }
    public void setIdParent(int idParent) {
        this.idParent = idParent;
    }
    public int getFavourite() {
        return favourite;
    }
    public void setFavourite(int favourite) {
        this.favourite = favourite;
    }
    public int getDisplayOrder() {
        return displayOrder;
    }
    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
    public int getVisible() {
        return visible;
    }
    public void setVisible(int visible) {
        this.visible = visible;
    }
    public String getBackgroundColor() {
        return backgroundColor;
    }
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
    public void setBackgroundColorAndColorFilter(String bothColors) {
        this.backgroundColor = bothColors;
        // colorFilter changes only if Color.parseColor accepts the string. backgroundColor takes
        // the string either way.
        try {
            this.colorFilter = Color.parseColor(bothColors);
        } catch (Exception ignored) {
        } //Dejo el valor por defecto si da error
    }
    /**
     * Returns the raw stored name, unlike getImagePath.
     */
    public String getImageName() {
        return imagePath;
    }
    /**
     * A name containing a dot is resolved under the app's external files "images" folder, so
     * "tv.png" gives ".../images/tv.png". A null name or one without a dot is returned unchanged.
     */
    public String getImagePath() {
        String result = imagePath;
        if(result!= null && result.contains(".")) {
            String folderPath = BJApplication.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/" + AppConstants.IMAGES_FOLDER;
            return folderPath + "/" + result;
        }
        return result;
    }

    public void setImageName(String imagePath) {
        this.imagePath = imagePath;
    }
    public int getNumRows() {
        return numRows;
    }
    public void setNumRows(int numRows) {
        this.numRows = numRows;
    }
    public int getNumColumns() {
        return numColumns;
    }
    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }
    public ArrayList<BJElement> getSubElements() {
        return subElements;
    }
    public void setSubElements(ArrayList<BJElement> subElements) {
        this.subElements = subElements;
    }
    public ArrayList<BJAction> getActions() {
        return actions;
    }
    public void setActions(ArrayList<BJAction> actions) {
        this.actions = actions;
    }
    public int getTitleVisible() {
        return titleVisible;
    }
    /**
     * Same value as getTitleVisible. It is an int flag, not a boolean.
     */
    public int isTitleVisible() {
        return titleVisible;
    }
    public void setTitleVisible(int titleVisible) {
        this.titleVisible = titleVisible;
    }
    public int getColorFilter() {
        return colorFilter;
    }
    public void setColorFilter(int colorFilter) {
        this.colorFilter = colorFilter;
    }
    public int getIdJump() {
        return idJump;
    }
    public void setIdJump(int idJump) {
        this.idJump = idJump;
    }
    public int getFavoriteDisplayOrder() {
        return favoriteDisplayOrder;
    }
    public void setFavoriteDisplayOrder(int favoriteDisplayOrder) {
        this.favoriteDisplayOrder = favoriteDisplayOrder;
    }
    public void setSelected(boolean selected) { this.selected = selected; }
    public boolean isSelected() { return selected; }
    /**
     * The write order must match the Parcel constructor field for field. selected goes last as a
     * single byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeLong(dateCreated);
        dest.writeInt(type);
        dest.writeInt(idParent);
        dest.writeInt(favourite);
        dest.writeInt(displayOrder);
        dest.writeInt(visible);
        dest.writeString(backgroundColor);
        dest.writeString(imagePath);
        dest.writeInt(colorFilter);
        dest.writeInt(numRows);
        dest.writeInt(numColumns);
        dest.writeInt(titleVisible);
        dest.writeInt(idJump);
        dest.writeInt(favoriteDisplayOrder);
        dest.writeTypedList(subElements);
        dest.writeTypedList(actions);
        dest.writeByte((byte) (selected ? 1 : 0)); //boolean a byte
    }

    /**
     * Devuelve la primera posicion de displayOrder libre entre los sub-elementos, o -1 si no hay
     */
    public int getDisplayEmpty() {
        // Elements sharing a displayOrder collapse to one key. Slots 0 to size+1 are tried, so
        // with {0,1,3} the result is 2 and with {0,1,2} it is 3. n elements hold at most n keys,
        // so one of the n+2 candidates is always free.
        HashMap<Integer,BJElement> hshElements = new HashMap<Integer, BJElement>();
        for(BJElement el:subElements)
            hshElements.put(el.getDisplayOrder(),el);
        for(int i=0;i<=subElements.size()+1;i++)
            if(hshElements.get(i)==null)
                return i;
        return -1;
    }
}
