/*
 * Stores and loads a tree of BJElement rows and their BJAction rows in a SQLite database, and
 * looks up codes by enabler settings. Elements point to a parent through idParent and to a target
 * element through idJump. Readers rebuild the tree by recursing from an element into its child
 * elements (for the two level types) or its actions (for the button type), and writers walk the
 * in-memory object tree the same way. Most database methods synchronize on one static reentrant
 * lock, so they can call each other and recurse on one thread without deadlock. The constructor
 * opens the connection, which every method uses until close(). Most failures are logged and turned
 * into return values (-1, false, null or a partial list) rather than thrown.
 */
package com.norsanex.bjcontrol.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.model.BJAction;
import com.norsanex.bjcontrol.model.BJElement;
import com.norsanex.bjcontrol.model.BJExport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DBManager
{
    /**
     * Helper that produces the connection; open() replaces it with a new one on each call, and
     * close() closes it.
     */
    private DDSQLLiteHelper mDbHelper;
    /**
     * Writable connection used by every query. It stays null if the first open() fails; each
     * guarded method then gets a NullPointerException, which its catch logs, while importData,
     * which has no catch, throws it to the caller.
     */
    private SQLiteDatabase mDb;
    /**
     * Kept so that open() can build a new helper at any later call, including after close().
     */
    private Context context;
    /**
     * Static, so every DBManager instance in the process queues on this one monitor. Java monitors
     * are reentrant, so addElement can call itself and addAction, and readers can call
     * readElementsByParent, while already holding it.
     */
    private final static Object lock = new Object();

    /**
     * Opens the connection at once, so a new instance can run queries without a separate open()
     * call.
     */
    public DBManager(Context context)
    {
        this.context = context;
        open();
    }

    /**
     * Any exception, including the SQLException that the signature declares, is caught and logged
     * rather than thrown. A caller therefore can't tell from this call whether the database
     * opened, and on failure mDb keeps its previous value.
     */
    public void open() throws SQLException
    {
        try
        {
            synchronized(lock)
            {
                mDbHelper = new DDSQLLiteHelper(context);
                mDb = mDbHelper.getWritableDatabase();
            }
        }
        catch(Exception ex)
        {
            Log.e(AppConstants.TAG, ex.getMessage());
        }
    }

    /**
     * Closes the connection and then the helper; queries fail until open() is called again. If mDb
     * is null because open() never succeeded, the resulting exception is only logged.
     */
    public void close()
    {
        synchronized(lock)
        {
            try
            {
                mDb.close();
                mDbHelper.close();
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error closing database: " + ex.getMessage());
            }
        }
    }

    /**
     * Inserts the element and, depending on its type, its whole in-memory subtree, and returns the
     * new row id, or -1 when an exception is thrown. The object graph is changed in place: each
     * child gets the parent's new row id as idParent and its own new id. The element itself keeps
     * its old id, so callers such as importElement and updateElementRecursive store the returned
     * id themselves.
     */
    public int addElement(BJElement element)
    {
        synchronized(lock)
        {
            try
            {
                ContentValues cValues = new ContentValues();
                // A null title or image name is stored as an empty string, so this path never
                // writes NULL into those columns; readers return whatever is stored.
                cValues.put("title", element.getTitle() != null ? element.getTitle() : "");
                cValues.put("dateCreated", element.getDateCreated());
                cValues.put("type", element.getType());
                cValues.put("idParent", element.getIdParent());
                cValues.put("favorite", element.getFavourite());
                cValues.put("displayOrder", element.getDisplayOrder());
                cValues.put("favoriteDisplayOrder", element.getFavoriteDisplayOrder());
                cValues.put("visible", element.getVisible());
                cValues.put("backgroundColor", element.getBackgroundColor());
                // The two color columns always get empty strings here. updateElement never writes
                // them, and the readers select them but never map them onto the element.
                cValues.put("textColor", "");
                cValues.put("foregroundColor", "");
                cValues.put("imagePath", element.getImageName() != null ? element.getImageName() : "");
                cValues.put("numRows", element.getNumRows());
                cValues.put("numColumns", element.getNumColumns());
                cValues.put("titleVisible", element.getTitleVisible());
                cValues.put("colorFilter", element.getColorFilter());
                cValues.put("idJump", element.getIdJump());
                // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails without
                // throwing. The long is narrowed to int because every id in this class is held as
                // an int.
                int rowId = (int) mDb.insert("elements", null, cValues);

                // Types 0 and 1 carry sub elements and type 2 carries actions; any other type
                // stores only its own row. Children are inserted under rowId and take their new
                // row ids.
                if (element.getType() == AppConstants.TYPE_LEVEL || element.getType() == AppConstants.TYPE_LEVEL_HOME)
                {
                    // Children come from the object's list, read by index, so the rows inserted
                    // are exactly those held in memory, not any already stored under the old id.
                    for(int x = 0; x < element.getSubElements().size(); x++)
                    {
                        BJElement subElement = element.getSubElements().get(x);
                        subElement.setIdParent(rowId);
                        subElement.setId(addElement(subElement));
                    }
                }
                else if (element.getType() == AppConstants.TYPE_BUTTON)
                {
                    for(int x = 0; x < element.getActions().size(); x++)
                    {
                        BJAction action = element.getActions().get(x);
                        action.setIdParent(rowId);
                        action.setId(addAction(action));
                    }
                }

                return rowId;
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in addElement: " + ex.getMessage());
            }

            // Reached only when an exception escapes this insert or a child's insertion. Rows
            // already written by earlier steps are not removed.
            return -1;
        }
    }

    /**
     * Loads one element by id together with its subtree: level types get their child elements
     * through readElementsByParent, which recurses, and the button type gets its actions. When no
     * row matches, the empty BJElement built above is returned rather than null; null means an
     * exception was thrown.
     */
    public BJElement readElement(int idElement)
    {
        synchronized(lock)
        {
            Cursor cursor = null;
            BJElement element = new BJElement();

            try
            {
                // idElement is an int, so concatenating it into the SQL can only produce a numeric
                // literal.
                cursor = mDb.rawQuery("SELECT id, title, dateCreated, type, idParent, favorite, displayOrder, " +
                        "favoriteDisplayOrder, visible, backgroundColor, textColor, foregroundColor, imagePath, " +
                        "colorFilter, numRows, numColumns, titleVisible, idJump FROM elements WHERE id = " + idElement, null);

                // At most one row is expected for an exact id match. On a fresh cursor, moveToNext
                // moves to the first row and returns false when there is none.
                if (cursor.moveToNext())
                {
                    // Columns are looked up by name, so their order in the SELECT does not matter.
                    // Every reader in this class maps the same sixteen columns this way.
                    element.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    element.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    element.setDateCreated(cursor.getLong(cursor.getColumnIndex("dateCreated")));
                    element.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    element.setIdParent(cursor.getInt(cursor.getColumnIndex("idParent")));
                    element.setFavourite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    element.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));
                    element.setFavoriteDisplayOrder(cursor.getInt(cursor.getColumnIndex("favoriteDisplayOrder")));
                    element.setVisible(cursor.getInt(cursor.getColumnIndex("visible")));
                    element.setBackgroundColor(cursor.getString(cursor.getColumnIndex("backgroundColor")));
                    element.setImageName(cursor.getString(cursor.getColumnIndex("imagePath")));
                    element.setNumRows(cursor.getInt(cursor.getColumnIndex("numRows")));
                    element.setNumColumns(cursor.getInt(cursor.getColumnIndex("numColumns")));
                    element.setTitleVisible(cursor.getInt(cursor.getColumnIndex("titleVisible")));
                    element.setColorFilter(cursor.getInt(cursor.getColumnIndex("colorFilter")));
                    element.setIdJump(cursor.getInt(cursor.getColumnIndex("idJump")));

                    if (element.getType() == AppConstants.TYPE_LEVEL || element.getType() == AppConstants.TYPE_LEVEL_HOME)
                    {
                        // Recursion stops at elements of other types and at levels with no child
                        // rows.
                        ArrayList<BJElement> subElements = readElementsByParent(element.getId());
                        element.setSubElements(subElements);
                    }
                    else if (element.getType() == AppConstants.TYPE_BUTTON)
                    {
                        ArrayList<BJAction> actions = readActionsByParent(element.getId());
                        element.setActions(actions);
                    }
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in readElement: " + ex.getMessage());
                element = null;
            }
            finally
            {
                // Closing in finally releases the cursor on both the normal path and the error
                // path.
                if (cursor != null) cursor.close();
            }

            return element;
        }

    }

    /**
     * Returns every element row as a flat list. No sub elements or actions are attached, even for
     * levels and buttons, so the call costs one query however deep the tree is. If an exception
     * occurs partway through, the rows read so far are still returned.
     */
    public ArrayList<BJElement> readElementsProperties()
    {
        synchronized(lock)
        {
            Cursor cursor = null;
            ArrayList<BJElement> elements = new ArrayList<BJElement>();

            try
            {
                // SELECT * also returns columns that the other queries leave out. Mapping by
                // column name gives the same fields either way.
                cursor = mDb.rawQuery("SELECT * FROM elements", null);

                while (cursor.moveToNext())
                {
                    BJElement element = new BJElement();
                    element.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    element.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    element.setDateCreated(cursor.getLong(cursor.getColumnIndex("dateCreated")));
                    element.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    element.setIdParent(cursor.getInt(cursor.getColumnIndex("idParent")));
                    element.setFavourite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    element.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));
                    element.setFavoriteDisplayOrder(cursor.getInt(cursor.getColumnIndex("favoriteDisplayOrder")));
                    element.setVisible(cursor.getInt(cursor.getColumnIndex("visible")));
                    element.setBackgroundColor(cursor.getString(cursor.getColumnIndex("backgroundColor")));
                    element.setImageName(cursor.getString(cursor.getColumnIndex("imagePath")));
                    element.setNumRows(cursor.getInt(cursor.getColumnIndex("numRows")));
                    element.setNumColumns(cursor.getInt(cursor.getColumnIndex("numColumns")));
                    element.setTitleVisible(cursor.getInt(cursor.getColumnIndex("titleVisible")));
                    element.setColorFilter(cursor.getInt(cursor.getColumnIndex("colorFilter")));
                    element.setIdJump(cursor.getInt(cursor.getColumnIndex("idJump")));

                    elements.add(element);
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in readElement: " + ex.getMessage());
            }
            finally
            {
                if (cursor != null) cursor.close();
            }
            return elements;
        }

    }

    /**
     * Returns the children of idParent, each with its own subtree loaded, so a single call on the
     * home level rebuilds the whole tree below it. Each nested call opens a new cursor while its
     * caller's cursor is still open, and each one is closed in its own finally block.
     */
    private ArrayList<BJElement> readElementsByParent(int idParent)
    {
        synchronized(lock)
        {
            Cursor cursor = null;
            ArrayList<BJElement> elements = new ArrayList<BJElement>();

            try
            {
                cursor = mDb.rawQuery("SELECT id, title, dateCreated, type, idParent, favorite, displayOrder, " +
                        "favoriteDisplayOrder, visible, backgroundColor, textColor, foregroundColor, imagePath, " +
                        "colorFilter, numRows, numColumns, titleVisible, idJump FROM elements WHERE idParent = " + idParent, null);

                // There is no ORDER BY, so the list follows whatever order SQLite returns.
                // displayOrder is loaded but not used to sort here.
                while (cursor.moveToNext())
                {
                    BJElement element = new BJElement();
                    element.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    element.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    element.setDateCreated(cursor.getLong(cursor.getColumnIndex("dateCreated")));
                    element.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    element.setIdParent(cursor.getInt(cursor.getColumnIndex("idParent")));
                    element.setFavourite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    element.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));
                    element.setFavoriteDisplayOrder(cursor.getInt(cursor.getColumnIndex("favoriteDisplayOrder")));
                    element.setVisible(cursor.getInt(cursor.getColumnIndex("visible")));
                    element.setBackgroundColor(cursor.getString(cursor.getColumnIndex("backgroundColor")));
                    element.setImageName(cursor.getString(cursor.getColumnIndex("imagePath")));
                    element.setNumRows(cursor.getInt(cursor.getColumnIndex("numRows")));
                    element.setNumColumns(cursor.getInt(cursor.getColumnIndex("numColumns")));
                    element.setTitleVisible(cursor.getInt(cursor.getColumnIndex("titleVisible")));
                    element.setColorFilter(cursor.getInt(cursor.getColumnIndex("colorFilter")));
                    element.setIdJump(cursor.getInt(cursor.getColumnIndex("idJump")));

                    // For example, if level 4 holds button 9, the recursive call for 4 returns
                    // button 9 with the actions from readActionsByParent(9), and that list becomes
                    // level 4's sub elements.
                    if (element.getType() == AppConstants.TYPE_LEVEL || element.getType() == AppConstants.TYPE_LEVEL_HOME)
                    {
                        ArrayList<BJElement> subElements = readElementsByParent(element.getId());
                        element.setSubElements(subElements);
                    }
                    else if (element.getType() == AppConstants.TYPE_BUTTON)
                    {
                        ArrayList<BJAction> actions = readActionsByParent(element.getId());
                        element.setActions(actions);
                    }

                    elements.add(element);
                }
            }
            catch(Exception ex)
            {
                // A nested call catches and logs its own errors and returns what it read, so this
                // level still returns its other children.
                Log.e(AppConstants.TAG, "Error in readElementsByParent: " + ex.getMessage());
            }
            finally
            {
                if (cursor != null) cursor.close();
            }

            return elements;
        }
    }

    /**
     * Loads the element of type 0 with its full tree, the same way readElement does. If no such
     * row exists, the returned BJElement is empty rather than null; null means an exception was
     * thrown.
     */
    public BJElement readLevelHome()
    {
        synchronized(lock)
        {
            Cursor cursor = null;
            BJElement rootElement = new BJElement();

            try
            {
                // Read the element of type 0 (Level Home)
                cursor = mDb.rawQuery("SELECT id, title, dateCreated, type, idParent, favorite, displayOrder, " +
                        "favoriteDisplayOrder, visible, backgroundColor, textColor, foregroundColor, imagePath, " +
                        "colorFilter, numRows, numColumns, titleVisible, idJump FROM elements WHERE type = 0", null);

                // There is no ORDER BY, so if several type-0 rows exist, only the first one SQLite
                // returns is used.
                if (cursor.moveToNext())
                {
                    rootElement.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    rootElement.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    rootElement.setDateCreated(cursor.getLong(cursor.getColumnIndex("dateCreated")));
                    rootElement.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    rootElement.setIdParent(cursor.getInt(cursor.getColumnIndex("idParent")));
                    rootElement.setFavourite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    rootElement.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));
                    rootElement.setFavoriteDisplayOrder(cursor.getInt(cursor.getColumnIndex("favoriteDisplayOrder")));
                    rootElement.setVisible(cursor.getInt(cursor.getColumnIndex("visible")));
                    rootElement.setBackgroundColor(cursor.getString(cursor.getColumnIndex("backgroundColor")));
                    rootElement.setImageName(cursor.getString(cursor.getColumnIndex("imagePath")));
                    rootElement.setNumRows(cursor.getInt(cursor.getColumnIndex("numRows")));
                    rootElement.setNumColumns(cursor.getInt(cursor.getColumnIndex("numColumns")));
                    rootElement.setTitleVisible(cursor.getInt(cursor.getColumnIndex("titleVisible")));
                    rootElement.setColorFilter(cursor.getInt(cursor.getColumnIndex("colorFilter")));
                    rootElement.setIdJump(cursor.getInt(cursor.getColumnIndex("idJump")));

                    if (rootElement.getType() == AppConstants.TYPE_LEVEL || rootElement.getType() == AppConstants.TYPE_LEVEL_HOME)
                    {
                        ArrayList<BJElement> subElements = readElementsByParent(rootElement.getId());
                        rootElement.setSubElements(subElements);
                    }
                    else if (rootElement.getType() == AppConstants.TYPE_BUTTON)
                    {
                        ArrayList<BJAction> actions = readActionsByParent(rootElement.getId());
                        rootElement.setActions(actions);
                    }
                }

            }
            catch (Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in readLevelHome: " + ex.getMessage());
                rootElement = null;
            }
            finally
            {
                if (cursor != null) cursor.close();
            }

            return rootElement;
        }
    }

    /**
     * Upserts one element row by id and returns true if a row was updated or a new one was
     * inserted. An update writes only this element's own row, leaving its children and actions as
     * stored. When no row matches, addElement inserts the element with its subtree and the new id
     * serves as the success value, while the element object keeps its old id. After a successful
     * update, the elements that jump to this one get its appearance copied onto them.
     */
    public boolean updateElement(BJElement element)
    {
        synchronized(lock)
        {
            int rowsAffected = 0;

            try
            {
                ContentValues cValues = new ContentValues();
                // textColor and foregroundColor are not in this set, so an update leaves those
                // columns unchanged.
                cValues.put("title", element.getTitle() == null ? "" : element.getTitle());
                cValues.put("dateCreated", element.getDateCreated());
                cValues.put("type", element.getType());
                cValues.put("idParent", element.getIdParent());
                cValues.put("favorite", element.getFavourite());
                cValues.put("displayOrder", element.getDisplayOrder());
                cValues.put("favoriteDisplayOrder", element.getFavoriteDisplayOrder());
                cValues.put("visible", element.getVisible());
                cValues.put("backgroundColor", element.getBackgroundColor());
                cValues.put("imagePath", element.getImageName() == null ? "" : element.getImageName());
                cValues.put("numRows", element.getNumRows());
                cValues.put("numColumns", element.getNumColumns());
                cValues.put("titleVisible", element.getTitleVisible());
                cValues.put("colorFilter", element.getColorFilter());
                cValues.put("idJump", element.getIdJump());
                // The result is the number of rows whose id matched and were rewritten.
                rowsAffected = mDb.update("elements", cValues, "id = " + element.getId(), null);

                if (rowsAffected == 0)
                {
                    // If no row was updated, add the element as new
                    int rowId = addElement(element);
                    // addElement returns -1 when the insert fails, which leaves rowsAffected at 0
                    // and the result false.
                    if (rowId > 0) rowsAffected = rowId;
                }
                else
                {
                    // Update the jumps that point to this element
                    updateJumps(element);
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in updateElement: " + ex.getMessage());
            }

            return rowsAffected > 0;
        }
    }

    /**
     * Returns, as a flat list with no children or actions, every element whose idJump equals
     * idElement, that is, every element pointing at it. updateJumps uses it to refresh those
     * elements and deleteElement uses it to remove them.
     */
    private ArrayList<BJElement> readJumps(int idElement)
    {
        synchronized(lock)
        {
            Cursor cursor = null;
            ArrayList<BJElement> elements = new ArrayList<BJElement>();

            try
            {
                // Query for jumps
                cursor = mDb.rawQuery("SELECT id, title, dateCreated, type, idParent, favorite, displayOrder, " +
                        "favoriteDisplayOrder, visible, backgroundColor, textColor, foregroundColor, imagePath, " +
                        "colorFilter, numRows, numColumns, titleVisible, idJump FROM elements WHERE idJump = " + idElement, null);

                while (cursor.moveToNext())
                {
                    BJElement element = new BJElement();
                    element.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    element.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    element.setDateCreated(cursor.getLong(cursor.getColumnIndex("dateCreated")));
                    element.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    element.setIdParent(cursor.getInt(cursor.getColumnIndex("idParent")));
                    element.setFavourite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    element.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));
                    element.setFavoriteDisplayOrder(cursor.getInt(cursor.getColumnIndex("favoriteDisplayOrder")));
                    element.setVisible(cursor.getInt(cursor.getColumnIndex("visible")));
                    element.setBackgroundColor(cursor.getString(cursor.getColumnIndex("backgroundColor")));
                    element.setImageName(cursor.getString(cursor.getColumnIndex("imagePath")));
                    element.setNumRows(cursor.getInt(cursor.getColumnIndex("numRows")));
                    element.setNumColumns(cursor.getInt(cursor.getColumnIndex("numColumns")));
                    element.setTitleVisible(cursor.getInt(cursor.getColumnIndex("titleVisible")));
                    element.setColorFilter(cursor.getInt(cursor.getColumnIndex("colorFilter")));
                    element.setIdJump(cursor.getInt(cursor.getColumnIndex("idJump")));

                    elements.add(element);
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in readJumps: " + ex.getMessage());
            }
            finally
            {
                if (cursor != null) cursor.close();
            }

            return elements;
        }
    }

    /**
     * Copies the target's visible look onto every element that jumps to it. Title, background
     * color, image path, title visibility and color filter come from element. Each jump keeps its
     * own date, type, parent, favorite flag, both orders, visibility, grid size and idJump.
     * Returns the total rows updated, for example 2 when two buttons point at the edited level;
     * updateElement ignores this count.
     */
    private int updateJumps(BJElement element)
    {
        synchronized(lock)
        {
            int rowsAffected = 0;

            try
            {
                // Get all the references to this specific element;
                ArrayList<BJElement> jumps = readJumps(element.getId());

                for(BJElement x : jumps)
                {
                    ContentValues cValues = new ContentValues();
                    // A null title becomes an empty string, matching how updateElement stores the
                    // target's own title.
                    cValues.put("title", element.getTitle() == null ? "" : element.getTitle());
                    cValues.put("dateCreated", x.getDateCreated());
                    cValues.put("type", x.getType());
                    cValues.put("idParent", x.getIdParent());
                    cValues.put("favorite", x.getFavourite());
                    cValues.put("displayOrder", x.getDisplayOrder());
                    cValues.put("favoriteDisplayOrder", x.getFavoriteDisplayOrder());
                    cValues.put("visible", x.getVisible());
                    cValues.put("backgroundColor", element.getBackgroundColor());
                    cValues.put("imagePath", element.getImageName() == null ? "" : element.getImageName());
                    cValues.put("numRows", x.getNumRows());
                    cValues.put("numColumns", x.getNumColumns());
                    cValues.put("titleVisible", element.getTitleVisible());
                    cValues.put("colorFilter", element.getColorFilter());
                    cValues.put("idJump", x.getIdJump());
                    // Rows are written with mDb.update directly rather than through updateElement,
                    // so elements that jump to a jump are not refreshed in turn.
                    rowsAffected = rowsAffected + mDb.update("elements", cValues, "id = " + x.getId(), null);
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in updateJumps: " + ex.getMessage());
            }

            return rowsAffected;
        }
    }

    /**
     * Writes the element and its whole in-memory subtree. This element's row is updated or
     * inserted, then each sub element is handled the same way, and each action is upserted through
     * updateAction under this element's id. The result reflects only this element's own row;
     * children log their own failures. Unlike updateElement, this method does not refresh the
     * jumps that point at the element.
     */
    public boolean updateElementRecursive(BJElement element)
    {
        synchronized(lock)
        {
            int rowsAffected = 0;

            try
            {
                ContentValues cValues = new ContentValues();
                cValues.put("title", element.getTitle() == null ? "" : element.getTitle());
                cValues.put("dateCreated", element.getDateCreated());
                cValues.put("type", element.getType());
                cValues.put("idParent", element.getIdParent());
                cValues.put("favorite", element.getFavourite());
                cValues.put("displayOrder", element.getDisplayOrder());
                cValues.put("favoriteDisplayOrder", element.getFavoriteDisplayOrder());
                cValues.put("visible", element.getVisible());
                cValues.put("backgroundColor", element.getBackgroundColor());
                cValues.put("imagePath", element.getImageName() == null ? "" : element.getImageName());
                cValues.put("numRows", element.getNumRows());
                cValues.put("numColumns", element.getNumColumns());
                cValues.put("titleVisible", element.getTitleVisible());
                cValues.put("colorFilter", element.getColorFilter());
                cValues.put("idJump", element.getIdJump());
                rowsAffected = mDb.update("elements", cValues, "id = " + element.getId(), null);

                if (rowsAffected == 0)
                {
                    // If no row was updated, add the element as new
                    int rowId = addElement(element);
                    if (rowId > 0) rowsAffected = rowId;
                    // The actions below are saved under the new row's id.
                    element.setId(rowId);
                }

                // When the element was just inserted, addElement already inserted its sub elements
                // and actions and wrote their new ids into the objects, so these loops find those
                // rows and update them instead of adding copies. Sub elements are written with the
                // idParent they already carry; only actions have theirs reset below.
                for(BJElement x : element.getSubElements())
                {
                    updateElementRecursive(x);
                }

                for(BJAction x : element.getActions())
                {
                    x.setIdParent(element.getId());
                    updateAction(x);
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in updateElement: " + ex.getMessage());
            }

            return rowsAffected > 0;
        }
    }

    /**
     * Removes the element's actions and sub elements as held in the object (they are not queried),
     * its image file, its own row, and then every element that jumps to it. Children and actions
     * not loaded into the object stay in the database, so pass an element read with its tree, as
     * readElement returns it. Returns true only if this element's own row was deleted.
     */
    public boolean deleteElement(BJElement element)
    {
        synchronized(lock)
        {
            int rowsDeleted = 0;

            try
            {
                // Delete all Actions
                for (BJAction x : element.getActions())
                {
                    // Each call removes one action row by its id; the result is not checked.
                    deleteAction(x);
                }

                // Delete sub elements
                for(BJElement x : element.getSubElements())
                {
                    // The recursion removes the child's actions, children, image and jumps before
                    // this element's row is deleted.
                    deleteElement(x);
                }

                // Delete Image, unless it is a jump's: that picture is its target level's
                try
                {
                    // A null image path makes the File constructor throw NullPointerException, and
                    // a missing file only makes delete return false. In both cases deletion
                    // carries on.
                    if (element.getType() != AppConstants.TYPE_BUTTON_JUMP)
                        new File(element.getImagePath()).delete();
                }
                catch(Exception ex)
                {
                    // Nothing to do here;
                }

                // Update order of favorites
                if (element.getFavourite() == 1) updateFavoritesPosition(element);

                // Delete element
                rowsDeleted = mDb.delete("elements", "id = " + element.getId() , null);

                // DELETE ALL JUMPS OF THIS ELEMENT
                ArrayList<BJElement> jumps = readJumps(element.getId());
                // The favourites are renumbered before the row is deleted because
                // updateFavoritesPosition reads this element's stored order from its row.
                // readJumps runs after the delete but matches on idJump, so it still finds the
                // elements that point at the deleted id, and each one goes through this same
                // method.
                for (BJElement x : jumps)
                {
                    deleteElement(x);
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in deleteElement: " + ex.getMessage());
            }

            return rowsDeleted > 0;
        }
    }

    /**
     * Closes the gap a removed favourite leaves: every favourite with a larger
     * favoriteDisplayOrder moves down one and is saved through updateElement, which also refreshes
     * its jumps. For example, with favourites at orders 0, 1, 2 and 3 and element at 1, the stored
     * orders become 0, 1, 1, 2 while element still exists, and 0, 1, 2 once deleteElement removes
     * it. Element's own row is skipped because its order equals its own rather than exceeding it.
     * This method takes no lock; each call it makes locks separately.
     */
    public void updateFavoritesPosition(BJElement element)
    {
        // Passing true includes favourites of every type, so the renumbering covers all of them.
        ArrayList<BJElement> elements = readFavoritesElements(true);

        // The stored order counts: deleting a favourite inside element may have shifted it.
        for (BJElement x : elements)
            if (x.getId() == element.getId()) element.setFavoriteDisplayOrder(x.getFavoriteDisplayOrder());

        for (BJElement x : elements)
        {
            if (x.getFavoriteDisplayOrder() > element.getFavoriteDisplayOrder())
            {
                x.setFavoriteDisplayOrder(x.getFavoriteDisplayOrder() - 1);
                updateElement(x);
            }
        }
    }

    /**
     * Returns one past the highest stored favoriteDisplayOrder, or 0 when there are no favourites.
     * For example, orders 0, 2 and 5 give 6, because gaps are not filled. Orders below 0 never
     * push the result above 0.
     */
    public int getNextFavoritePosition()
    {
        int newPosition = 0;

        ArrayList<BJElement> elements = readFavoritesElements(true);

        for (BJElement x : elements)
        {
            if (x.getFavoriteDisplayOrder() >= newPosition) newPosition = x.getFavoriteDisplayOrder() + 1;
        }

        return newPosition;
    }

    /**
     * Returns every element flagged favorite = 1, each with its sub elements or actions loaded as
     * in readElement. The rows come back in no defined order; favoriteDisplayOrder is loaded but
     * not used to sort.
     */
    public ArrayList<BJElement> readFavoritesElements(boolean showSystemsAndLevels)
    {
        synchronized(lock)
        {
            Cursor cursor = null;
            ArrayList<BJElement> lite_elements = new ArrayList<BJElement>();

            try
            {
                String sql = "SELECT id, title, dateCreated, type, idParent, favorite, displayOrder, " +
                        "favoriteDisplayOrder, visible, backgroundColor, textColor, foregroundColor, imagePath, " +
                        "colorFilter, numRows, numColumns, titleVisible, idJump FROM elements WHERE favorite = 1";

                // Otherwise leave out elements of type 3
                if (!showSystemsAndLevels) sql += " AND type <> 3";
                cursor = mDb.rawQuery(sql, null);

                while (cursor.moveToNext())
                {
                    BJElement element = new BJElement();
                    element.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    element.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    element.setDateCreated(cursor.getLong(cursor.getColumnIndex("dateCreated")));
                    element.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    element.setIdParent(cursor.getInt(cursor.getColumnIndex("idParent")));
                    element.setFavourite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    element.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));
                    element.setFavoriteDisplayOrder(cursor.getInt(cursor.getColumnIndex("favoriteDisplayOrder")));
                    element.setVisible(cursor.getInt(cursor.getColumnIndex("visible")));
                    element.setBackgroundColor(cursor.getString(cursor.getColumnIndex("backgroundColor")));
                    element.setImageName(cursor.getString(cursor.getColumnIndex("imagePath")));
                    element.setNumRows(cursor.getInt(cursor.getColumnIndex("numRows")));
                    element.setNumColumns(cursor.getInt(cursor.getColumnIndex("numColumns")));
                    element.setTitleVisible(cursor.getInt(cursor.getColumnIndex("titleVisible")));
                    element.setColorFilter(cursor.getInt(cursor.getColumnIndex("colorFilter")));
                    element.setIdJump(cursor.getInt(cursor.getColumnIndex("idJump")));

                    if (element.getType() == AppConstants.TYPE_LEVEL || element.getType() == AppConstants.TYPE_LEVEL_HOME)
                    {
                        ArrayList<BJElement> subElements = readElementsByParent(element.getId());
                        element.setSubElements(subElements);
                    }
                    else if (element.getType() == AppConstants.TYPE_BUTTON)
                    {
                        ArrayList<BJAction> actions = readActionsByParent(element.getId());
                        element.setActions(actions);
                    }

                    lite_elements.add(element);
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in readFavoritesElements: " + ex.getMessage());
            }
            finally
            {
                if (cursor != null) cursor.close();
            }

            return lite_elements;
        }
    }

    /**
     * Finds elements, other than type 3, whose title contains filter anywhere, and returns them as
     * a flat list. filter is bound as a query argument rather than spliced into the SQL, and it is
     * wrapped in %, so an empty filter matches every non-null title and any % or _ inside it acts
     * as a LIKE wildcard. For example, "KIT" becomes "%KIT%" and matches the upper-cased title "MY
     * KITCHEN". A null filter becomes the text "%null%".
     */
    public ArrayList<BJElement> readElementsByFilter(String filter)
    {
        synchronized(lock)
        {
            Cursor cursor = null;
            ArrayList<BJElement> elements = new ArrayList<BJElement>();

            try
            {
                cursor = mDb.rawQuery("SELECT id, title, dateCreated, type, idParent, favorite, displayOrder, " +
                        "favoriteDisplayOrder, visible, backgroundColor, textColor, foregroundColor, imagePath, " +
                        "colorFilter, numRows, numColumns, titleVisible, idJump FROM elements " +
                        "WHERE UPPER(title) LIKE ? AND type <> 3", new String[] { "%" + filter + "%" });

                while (cursor.moveToNext())
                {
                    BJElement element = new BJElement();
                    element.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    element.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    element.setDateCreated(cursor.getLong(cursor.getColumnIndex("dateCreated")));
                    element.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    element.setIdParent(cursor.getInt(cursor.getColumnIndex("idParent")));
                    element.setFavourite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    element.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));
                    element.setFavoriteDisplayOrder(cursor.getInt(cursor.getColumnIndex("favoriteDisplayOrder")));
                    element.setVisible(cursor.getInt(cursor.getColumnIndex("visible")));
                    element.setBackgroundColor(cursor.getString(cursor.getColumnIndex("backgroundColor")));
                    element.setImageName(cursor.getString(cursor.getColumnIndex("imagePath")));
                    element.setNumRows(cursor.getInt(cursor.getColumnIndex("numRows")));
                    element.setNumColumns(cursor.getInt(cursor.getColumnIndex("numColumns")));
                    element.setTitleVisible(cursor.getInt(cursor.getColumnIndex("titleVisible")));
                    element.setColorFilter(cursor.getInt(cursor.getColumnIndex("colorFilter")));
                    element.setIdJump(cursor.getInt(cursor.getColumnIndex("idJump")));

                    elements.add(element);
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in readElementsByFilter: " + ex.getMessage());
            }
            finally
            {
                if (cursor != null) cursor.close();
            }

            return elements;
        }
    }

    /**
     * Uses the same contains-search on title as readElementsByFilter, limited to rows of type 0 or
     * 1, and returns a flat list without children.
     */
    public ArrayList<BJElement> readLevelsByFilter(String filter)
    {
        synchronized(lock)
        {
            Cursor cursor = null;
            ArrayList<BJElement> elements = new ArrayList<BJElement>();

            try
            {
                cursor = mDb.rawQuery("SELECT id, title, dateCreated, type, idParent, favorite, displayOrder, " +
                        "favoriteDisplayOrder, visible, backgroundColor, textColor, foregroundColor, imagePath, " +
                        "colorFilter, numRows, numColumns, titleVisible, idJump FROM elements " +
                        "WHERE UPPER(title) LIKE ? AND (type = 1 OR type = 0)", new String[] { "%" + filter + "%" });

                while (cursor.moveToNext())
                {
                    BJElement element = new BJElement();
                    element.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    element.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    element.setDateCreated(cursor.getLong(cursor.getColumnIndex("dateCreated")));
                    element.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    element.setIdParent(cursor.getInt(cursor.getColumnIndex("idParent")));
                    element.setFavourite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    element.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));
                    element.setFavoriteDisplayOrder(cursor.getInt(cursor.getColumnIndex("favoriteDisplayOrder")));
                    element.setVisible(cursor.getInt(cursor.getColumnIndex("visible")));
                    element.setBackgroundColor(cursor.getString(cursor.getColumnIndex("backgroundColor")));
                    element.setImageName(cursor.getString(cursor.getColumnIndex("imagePath")));
                    element.setNumRows(cursor.getInt(cursor.getColumnIndex("numRows")));
                    element.setNumColumns(cursor.getInt(cursor.getColumnIndex("numColumns")));
                    element.setTitleVisible(cursor.getInt(cursor.getColumnIndex("titleVisible")));
                    element.setColorFilter(cursor.getInt(cursor.getColumnIndex("colorFilter")));
                    element.setIdJump(cursor.getInt(cursor.getColumnIndex("idJump")));

                    elements.add(element);
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in readLevelsByFilter: " + ex.getMessage());
            }
            finally
            {
                if (cursor != null) cursor.close();
            }

            return elements;
        }
    }

    /**
     * Returns, as a flat list, each type-2 element whose title contains filter, plus each element
     * of any type that owns an action whose name contains filter. The LEFT JOIN keeps elements
     * that have no actions; their AC.name is NULL and never matches the second test. GROUP BY
     * EL.id folds an element with several matching actions into one row: a button with actions
     * "ON" and "OFF" and the filter "O" yields one row, not two.
     */
    public ArrayList<BJElement> readButtonsByFilter(String filter)
    {
        synchronized(lock)
        {
            Cursor cursor = null;
            ArrayList<BJElement> elements = new ArrayList<BJElement>();

            try
            {
                // The same pattern is bound twice, in order, once for each LIKE placeholder.
                String pattern = "%" + filter + "%";
                cursor = mDb.rawQuery("SELECT EL.*, AC.name FROM elements AS EL LEFT JOIN actions AS AC ON AC.idParent=EL.id " +
                            "WHERE (UPPER(EL.title) LIKE ? AND EL.type = 2) OR (UPPER(AC.name) LIKE ?) GROUP BY EL.id",
                            new String[] { pattern, pattern });

                while (cursor.moveToNext())
                {
                    BJElement element = new BJElement();
                    // Only AC.name is taken from actions, so names such as id, type and idParent
                    // here resolve to the element's own columns.
                    element.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    element.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    element.setDateCreated(cursor.getLong(cursor.getColumnIndex("dateCreated")));
                    element.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    element.setIdParent(cursor.getInt(cursor.getColumnIndex("idParent")));
                    element.setFavourite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    element.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));
                    element.setFavoriteDisplayOrder(cursor.getInt(cursor.getColumnIndex("favoriteDisplayOrder")));
                    element.setVisible(cursor.getInt(cursor.getColumnIndex("visible")));
                    element.setBackgroundColor(cursor.getString(cursor.getColumnIndex("backgroundColor")));
                    element.setImageName(cursor.getString(cursor.getColumnIndex("imagePath")));
                    element.setNumRows(cursor.getInt(cursor.getColumnIndex("numRows")));
                    element.setNumColumns(cursor.getInt(cursor.getColumnIndex("numColumns")));
                    element.setTitleVisible(cursor.getInt(cursor.getColumnIndex("titleVisible")));
                    element.setColorFilter(cursor.getInt(cursor.getColumnIndex("colorFilter")));
                    element.setIdJump(cursor.getInt(cursor.getColumnIndex("idJump")));

                    elements.add(element);
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in readButtonsByFilter: " + ex.getMessage());
            }
            finally
            {
                if (cursor != null) cursor.close();
            }

            return elements;
        }
    }

    /**
     * Inserts one action row and returns its new id, or -1 on an exception; insert also returns -1
     * when it fails without throwing. The action object is not changed, so callers set the id
     * themselves.
     */
    public int addAction(BJAction action)
    {
        synchronized(lock)
        {
            try
            {
                ContentValues cValues = new ContentValues();
                cValues.put("name", action.getName());
                cValues.put("dateCreated", action.getDateCreated());
                cValues.put("idParent", action.getIdParent());
                cValues.put("displayOrder", action.getDisplayOrder());
                cValues.put("type", action.getType());
                cValues.put("enabler", action.getEnabler());
                cValues.put("selector", action.getSelector());
                cValues.put("function", action.getFunction());
                cValues.put("execution", action.getExecution());
                cValues.put("execution_time", action.getExecution_time());
                cValues.put("idCode", action.getIdCode());
                cValues.put("switcher", action.getSwitcher());
                // rf is packed into one integer from its first four bytes, most significant first.
                // An rf array shorter than four throws, and the action is then not inserted.
                cValues.put("rf", byteArrayToInt(action.getRf()));

                // In the stored format the entries are separated by commas, so {7, 12, 5} becomes
                // "7,12,5", and the readers split that back into {7, 12, 5}. An empty piece, as in
                // ",12,5" stored by earlier versions, leaves its slot at 0.
                StringBuilder irCodes = new StringBuilder();
                for(int x = 0; x < action.getIr().length; x++)
                {
                    irCodes.append((x > 0 ? "," : "") + action.getIr()[x]);
                }
                cValues.put("ir", irCodes.toString());

                StringBuilder irCodes2 = new StringBuilder();
                // ir2 is written in the same comma format as ir. An empty array on either stores
                // the empty string.
                for(int x = 0; x < action.getIr2().length; x++)
                {
                    irCodes2.append((x > 0 ? "," : "") + action.getIr2()[x]);
                }
                cValues.put("ir2", irCodes2.toString());
                cValues.put("conPin", action.getConPin());
                cValues.put("conTemp", action.getConTemp());

                long rowId = mDb.insert("actions", null, cValues);
                return (int)rowId;

            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in addAction: " + ex.getMessage());
                return -1;
            }
        }
    }

    /**
     * Loads one action by id, rebuilding rf from its stored integer and ir and ir2 from their
     * comma lists. Returns an empty BJAction when no row matches, and null when a value fails to
     * parse or the query throws.
     */
    public BJAction readAction(int id)
    {
        synchronized(lock)
        {
            Cursor cursor = null;
            BJAction action = new BJAction();

            try
            {
                cursor = mDb.rawQuery("SELECT id, dateCreated, type, idParent, displayOrder, selector, function, " +
                        "execution, execution_time, idCode, enabler, switcher, name, rf, ir, ir2, conPin, conTemp " +
                        "FROM actions WHERE id = " + id, null);

                if (cursor.moveToNext())
                {
                    action.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    action.setName(cursor.getString(cursor.getColumnIndex("name")));
                    action.setDateCreated(cursor.getLong(cursor.getColumnIndex("dateCreated")));
                    action.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    action.setIdParent(cursor.getInt(cursor.getColumnIndex("idParent")));
                    action.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));
                    action.setEnabler(cursor.getInt(cursor.getColumnIndex("enabler")));
                    action.setSelector(cursor.getInt(cursor.getColumnIndex("selector")));
                    action.setFunction(cursor.getInt(cursor.getColumnIndex("function")));
                    action.setExecution(cursor.getInt(cursor.getColumnIndex("execution")));
                    action.setExecution_time(cursor.getInt(cursor.getColumnIndex("execution_time")));
                    action.setIdCode(cursor.getInt(cursor.getColumnIndex("idCode")));
                    action.setSwitcher(cursor.getInt(cursor.getColumnIndex("switcher")));

                    // intToByteArray reverses the packing done on write, so four stored bytes
                    // round-trip exactly: 16909060 comes back as {1, 2, 3, 4}.
                    int intRf = cursor.getInt(cursor.getColumnIndex("rf"));
                    byte[] rfCode = intToByteArray(intRf);
                    action.setRf(rfCode);

                    String irCode = cursor.getString(cursor.getColumnIndex("ir"));
                    // An empty piece, such as the leading comma of earlier versions gives, leaves
                    // its slot at 0, and the length matches what was written. An empty column reads
                    // back as the one-slot array {0}. A NULL column throws here, and the whole read
                    // fails.
                    String[] irCodes = irCode.split(",");
                    action.setIr(new int[irCodes.length]);
                    for(int x = 0; x < irCodes.length; x++)
                    {
                        if (!irCodes[x].isEmpty())
                        {
                            // Integer.valueOf throws NumberFormatException on any piece that is
                            // not a decimal int, and that aborts the whole read.
                            action.getIr()[x] = Integer.valueOf(irCodes[x]);
                        }
                    }

                    String irCode2 = cursor.getString(cursor.getColumnIndex("ir2"));
                    // String.split drops trailing empty pieces, so "7,12," would give {7, 12},
                    // while ",12" keeps its leading slot and gives {0, 12}.
                    String[] irCodes2 = irCode2.split(",");
                    action.setIr2(new int[irCodes2.length]);
                    for(int x = 0; x < irCodes2.length; x++)
                    {
                        if (!irCodes2[x].isEmpty())
                        {
                            action.getIr2()[x] = Integer.valueOf(irCodes2[x]);
                        }
                    }

                    action.setConPin(cursor.getInt(cursor.getColumnIndex("conPin")));
                    action.setConTemp(cursor.getInt(cursor.getColumnIndex("conTemp")));
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in readAction: " + ex.getMessage());
                action = null;
            }
            finally
            {
                if (cursor != null) cursor.close();
            }

            return action;
        }
    }

    /**
     * Loads every action row in one flat pass, decoding rf, ir and ir2 as readAction does. A row
     * that fails to decode stops the loop, and the actions read before it are still returned.
     */
    public ArrayList<BJAction> readActions()
    {
        synchronized(lock)
        {
            ArrayList<BJAction> actions = new ArrayList<BJAction>();
            Cursor cursor = null;

            try
            {
                cursor = mDb.rawQuery("SELECT * FROM actions", null);
                while (cursor.moveToNext())
                {
                    BJAction action = new BJAction();
                    action.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    action.setName(cursor.getString(cursor.getColumnIndex("name")));
                    action.setDateCreated(cursor.getLong(cursor.getColumnIndex("dateCreated")));
                    action.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    action.setIdParent(cursor.getInt(cursor.getColumnIndex("idParent")));
                    action.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));
                    action.setEnabler(cursor.getInt(cursor.getColumnIndex("enabler")));
                    action.setSelector(cursor.getInt(cursor.getColumnIndex("selector")));
                    action.setFunction(cursor.getInt(cursor.getColumnIndex("function")));
                    action.setExecution(cursor.getInt(cursor.getColumnIndex("execution")));
                    action.setExecution_time(cursor.getInt(cursor.getColumnIndex("execution_time")));
                    action.setIdCode(cursor.getInt(cursor.getColumnIndex("idCode")));
                    action.setSwitcher(cursor.getInt(cursor.getColumnIndex("switcher")));

                    int intRf = cursor.getInt(cursor.getColumnIndex("rf"));
                    byte[] rfCode = intToByteArray(intRf);
                    action.setRf(rfCode);

                    String irCode = cursor.getString(cursor.getColumnIndex("ir"));
                    String[] irCodes = irCode.split(",");
                    action.setIr(new int[irCodes.length]);
                    for(int x = 0; x < irCodes.length; x++)
                    {
                        if (!irCodes[x].isEmpty())
                        {
                            action.getIr()[x] = Integer.valueOf(irCodes[x]);
                        }
                    }

                    String irCode2 = cursor.getString(cursor.getColumnIndex("ir2"));
                    String[] irCodes2 = irCode2.split(",");
                    action.setIr2(new int[irCodes2.length]);
                    for(int x = 0; x < irCodes2.length; x++)
                    {
                        if (!irCodes2[x].isEmpty())
                        {
                            action.getIr2()[x] = Integer.valueOf(irCodes2[x]);
                        }
                    }

                    action.setConPin(cursor.getInt(cursor.getColumnIndex("conPin")));
                    action.setConTemp(cursor.getInt(cursor.getColumnIndex("conTemp")));
                    actions.add(action);
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in readAction: " + ex.getMessage());
            }
            finally
            {
                if (cursor != null) cursor.close();
            }

            return actions;
        }
    }

    /**
     * Loads the actions whose idParent matches, decoded as in readAction; this is how readElement
     * and the other tree readers attach actions to buttons. On an error, the actions read so far
     * are returned, so a button can come back with only part of its list.
     */
    public ArrayList<BJAction> readActionsByParent(int idParent)
    {
        synchronized(lock)
        {
            Cursor cursor = null;
            ArrayList<BJAction> actions = new ArrayList<BJAction>();

            try
            {
                cursor = mDb.rawQuery("SELECT id, dateCreated, type, idParent, displayOrder, selector, function, " +
                        "execution, execution_time, idCode, enabler, switcher, name, rf, ir, ir2, conPin, conTemp " +
                        "FROM actions WHERE idParent = " + idParent , null);

                // There is no ORDER BY, so displayOrder is loaded but the list follows SQLite's
                // order.
                while (cursor.moveToNext())
                {
                    BJAction action = new BJAction();
                    action.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    action.setName(cursor.getString(cursor.getColumnIndex("name")));
                    action.setDateCreated(cursor.getLong(cursor.getColumnIndex("dateCreated")));
                    action.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    action.setIdParent(cursor.getInt(cursor.getColumnIndex("idParent")));
                    action.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));
                    action.setEnabler(cursor.getInt(cursor.getColumnIndex("enabler")));
                    action.setSelector(cursor.getInt(cursor.getColumnIndex("selector")));
                    action.setFunction(cursor.getInt(cursor.getColumnIndex("function")));
                    action.setExecution(cursor.getInt(cursor.getColumnIndex("execution")));
                    action.setExecution_time(cursor.getInt(cursor.getColumnIndex("execution_time")));
                    action.setIdCode(cursor.getInt(cursor.getColumnIndex("idCode")));
                    action.setSwitcher(cursor.getInt(cursor.getColumnIndex("switcher")));

                    int intRf = cursor.getInt(cursor.getColumnIndex("rf"));
                    byte[] rfCode = intToByteArray(intRf);
                    action.setRf(rfCode);

                    String irCode = cursor.getString(cursor.getColumnIndex("ir"));
                    String[] irCodes = irCode.split(",");
                    action.setIr(new int[irCodes.length]);
                    for(int x = 0; x < irCodes.length; x++)
                    {
                        if (!irCodes[x].isEmpty())
                        {
                            action.getIr()[x] = Integer.valueOf(irCodes[x]);
                        }
                    }

                    String irCode2 = cursor.getString(cursor.getColumnIndex("ir2"));
                    String[] irCodes2 = irCode2.split(",");
                    action.setIr2(new int[irCodes2.length]);
                    for(int x = 0; x < irCodes2.length; x++)
                    {
                        if (!irCodes2[x].isEmpty())
                        {
                            action.getIr2()[x] = Integer.valueOf(irCodes2[x]);
                        }
                    }

                    action.setConPin(cursor.getInt(cursor.getColumnIndex("conPin")));
                    action.setConTemp(cursor.getInt(cursor.getColumnIndex("conTemp")));
                    actions.add(action);
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in readActionsByParent: " + ex.getMessage());
            }
            finally
            {
                if (cursor != null) cursor.close();
            }

            return actions;
        }
    }

    /**
     * Upserts an action by id, writing every column, including the packed rf and the ir and ir2
     * strings. When no row matches, addAction inserts the action and its positive new id counts as
     * success, while the action object keeps its old id.
     */
    public boolean updateAction(BJAction action)
    {
        synchronized(lock)
        {
            int rowsAffected = 0;

            try
            {
                ContentValues cValues = new ContentValues();
                cValues.put("name", action.getName());
                cValues.put("dateCreated", action.getDateCreated());
                cValues.put("idParent", action.getIdParent());
                cValues.put("displayOrder", action.getDisplayOrder());
                cValues.put("type", action.getType());
                cValues.put("enabler", action.getEnabler());
                cValues.put("selector", action.getSelector());
                cValues.put("function", action.getFunction());
                cValues.put("execution", action.getExecution());
                cValues.put("execution_time", action.getExecution_time());
                cValues.put("idCode", action.getIdCode());
                cValues.put("switcher", action.getSwitcher());
                cValues.put("rf", byteArrayToInt(action.getRf()));

                StringBuilder irCodes = new StringBuilder();
                for(int x = 0; x < action.getIr().length; x++)
                {
                    irCodes.append((x > 0 ? "," : "") + action.getIr()[x]);
                }
                cValues.put("ir", irCodes.toString());

                StringBuilder irCodes2 = new StringBuilder();
                for(int x = 0; x < action.getIr2().length; x++)
                {
                    irCodes2.append((x > 0 ? "," : "") + action.getIr2()[x]);
                }
                cValues.put("ir2", irCodes2.toString());
                cValues.put("conPin", action.getConPin());
                cValues.put("conTemp", action.getConTemp());

                rowsAffected = mDb.update("actions", cValues, "id = " + action.getId(), null);
                if (rowsAffected == 0)
                {
                    // If no row was updated, add the action as new
                    int rowId = addAction(action);
                    if (rowId > 0) rowsAffected = rowId;
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in updateAction: " + ex.getMessage());
            }

            return rowsAffected > 0;
        }
    }

    /**
     * Deletes the action row matching the action's id and returns true if a row was removed.
     */
    public boolean deleteAction(BJAction action)
    {
        synchronized(lock)
        {
            int rowsDeleted = 0;

            try
            {
                rowsDeleted = mDb.delete("actions", "id = " + action.getId() , null);
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in deleteAction: " + ex.getMessage());
            }

            return rowsDeleted > 0;
        }
    }

    /**
     * Looks up an idCode in the codes table for an enabler, matching only the columns that enabler
     * uses. Alarm matches selector; phone A and B match function; socket matches selector and
     * function; bed and every enabler not listed match all four values. Returns -1 when nothing
     * matches or on an error, and the last row read when several rows match. For example, for the
     * socket enabler execution is ignored, so calls with execution 0 and 1 return the same code.
     */
    public int readCode(int enabler, int selector, int function, int execution)
    {
        synchronized(lock)
        {
            Cursor cursor = null;
            int codeID = -1;

            try
            {
                // All four values are ints, so concatenating them into the SQL can only produce
                // numeric literals.
                switch(enabler)
                {
                    case AppConstants.ENABLER_ALARM:
                        cursor = mDb.rawQuery("SELECT idCode FROM codes WHERE enabler = " + enabler +
                                " AND selector = " + selector , null);
                        break;
                    case AppConstants.ENABLER_BED:
                        cursor = mDb.rawQuery("SELECT idCode FROM codes WHERE enabler = " + enabler +
                                " AND selector = " + selector +
                                " AND function = " + function +
                                " AND execution = " + execution , null);
                        break;
                    case AppConstants.ENABLER_PHONE_A:
                    case AppConstants.ENABLER_PHONE_B:
                        cursor = mDb.rawQuery("SELECT idCode FROM codes WHERE enabler = " + enabler +
                                        " AND function = " + function
                                , null);
                        break;
                    case AppConstants.ENABLER_SOCKET:
                        cursor = mDb.rawQuery("SELECT idCode FROM codes WHERE enabler = " + enabler +
                                " AND selector = " + selector +
                                " AND function = " + function, null);
                        break;
                    default:
                        cursor = mDb.rawQuery("SELECT idCode FROM codes WHERE enabler = " + enabler +
                                " AND selector = " + selector +
                                " AND function = " + function +
                                " AND execution = " + execution, null);
                        break;
                }

                while (cursor.moveToNext())
                {
                    codeID = cursor.getInt(cursor.getColumnIndex("idCode"));
                }
            }
            catch(Exception ex)
            {
                Log.e(AppConstants.TAG, "Error in readCode: " + ex.getMessage());
            }
            finally
            {
                if (cursor != null) cursor.close();
            }

            return codeID;
        }

    }

    /**
     * Packs b[0] to b[3], most significant first, into one int. Bytes past index 3 are ignored,
     * and a shorter array throws ArrayIndexOutOfBoundsException. Masking with 0xFF stops sign
     * extension: {0, 0, 0, (byte) 0xFF} gives 255, not -1, and {1, 2, 3, 4} gives 0x01020304,
     * which is 16909060.
     */
    public static int byteArrayToInt(byte[] b)
    {
        return b[3] & 0xFF | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16 | (b[0] & 0xFF) << 24;
    }

    /**
     * Reverses byteArrayToInt by splitting a into four bytes, most significant first. For example,
     * 16909060 gives {1, 2, 3, 4}, and -1 gives four bytes of 0xFF, each of which Java shows as
     * -1.
     */
    public static byte[] intToByteArray(int a)
    {
        return new byte[] {
                (byte) ((a >> 24) & 0xFF),
                (byte) ((a >> 16) & 0xFF),
                (byte) ((a >> 8) & 0xFF),
                (byte) (a & 0xFF)
        };
    }

    /**
     * Replaces the stored elements and actions with those in bjExport. The rows are wiped, each
     * exported element is inserted and its old id is mapped to its new one, parent and jump links
     * are then rewritten through that map, and finally actions are inserted under their parents'
     * new ids. For example, an exported level with id 5 that is inserted as row 12 makes a button
     * with idParent 5 get idParent 12. This method takes no lock of its own, and an error in the
     * wipe reaches the caller.
     */
    public void importData(BJExport bjExport)
    {
        HashMap<Integer, Integer> hshElementsIds = new HashMap<Integer, Integer>();

        // Clean database (Levels and Actions)
        mDb.execSQL("DELETE FROM elements WHERE id > 0");
        // Only rows with an id above 0 are removed, so any row with id 0 or lower stays.
        mDb.execSQL("DELETE FROM actions WHERE id > 0");

        // First import elements
        for (BJElement element : bjExport.getElementList())
        {
            // Elements are first written with the idParent and idJump they had in the export,
            // because their new targets may not exist yet; the second loop corrects them.
            importElement(hshElementsIds, element);
        }

        // A separate pass is needed because a child can come before its parent in the list, when
        // the parent's new id is not yet in the map. An idParent with no entry, such as one
        // outside the export, is left as it is.
        for(BJElement element : bjExport.getElementList())
        {
            // Check Element Parent
            if (hshElementsIds.get(element.getIdParent()) != null)
            {
                element.setIdParent(hshElementsIds.get(element.getIdParent()));
                // importElement already set the element's id to its new row, so this update finds
                // that row instead of inserting another one.
                updateElement(element);
            }

            // Check Element jump
            if (element.getType() == AppConstants.TYPE_BUTTON_JUMP &&
                hshElementsIds.get(element.getIdJump()) != null)
            {
                // Only jump-type elements have idJump remapped; other types keep the exported
                // value. An element can be written twice in this loop, once for each link.
                element.setIdJump(hshElementsIds.get(element.getIdJump()));
                updateElement(element);
            }
        }

        // Import actions
        for(BJAction action : bjExport.getActionList())
        {
            // Actions are imported last so that every parent already has its new id.
            importAction(hshElementsIds, action);
        }
    }

    /**
     * Looks up the action's new parent id in the map. On a hit, the action is inserted and the
     * object takes the new id, which is -1 if the insert failed. Actions whose old parent has no
     * entry are dropped without a log entry.
     */
    private void importAction(HashMap<Integer, Integer> hshElementsIds, BJAction action)
    {
        try
        {
            Integer newParentId = hshElementsIds.get(action.getIdParent());

            if (newParentId != null)
            {
                action.setIdParent(newParentId);

                // Create action in database
                int newActionId = addAction(action);
                action.setId(newActionId);
            }
        }
        catch(Exception ex)
        {
            Log.e(AppConstants.TAG, ex.getMessage());
        }
    }

    /**
     * The old id is read as the map key before setId overwrites it, so these steps must stay in
     * this order. A failed insert maps the old id to -1. Only this element's id is recorded; sub
     * elements that addElement inserts from the object get no map entries.
     */
    private void importElement(HashMap<Integer, Integer> hshElementsIds, BJElement element)
    {
        int newElementId = addElement(element);
        hshElementsIds.put(element.getId(), newElementId);
        element.setId(newElementId);
    }
}
