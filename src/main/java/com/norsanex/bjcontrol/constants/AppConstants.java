/*
 * Shared compile-time constants for the app: database and folder names, request codes, element
 * type codes, context-menu choices, display modes, import and export results, selector and
 * function codes, execution modes and grid limits. Each group is a set of plain int or String
 * values with no behaviour, compared directly against the fields of model objects such as
 * BJAction. The int values inside a group are matched by equality, so values within one group must
 * stay distinct while values in different groups may repeat.
 */
package com.norsanex.bjcontrol.constants;

public class AppConstants {


    public static final String DATABASE_NAME = "BjControl.db";

    /**
     * Request codes; these and GALLERY_REQUEST together take the values 101 to 110 with no
     * repeats, so a new code must avoid all of them to keep results apart.
     */
    public static final int REQUEST_PREFERENCES = 101;
    public static final int REQUEST_ADD_ELEMENT = 102;
    public static final int REQUEST_CONTEXT_MENU = 103;
    public static final int REQUEST_SELECT_IMAGE = 104;
    public static final int REQUEST_SEARCH_ELEMENTS = 105;
    public static final int REQUEST_DUPLICATE_ELEMENT = 106;
    public static final int REQUEST_ADD_JUMP = 107;
    public static final int REQUEST_ENABLE_BT = 109;
    public static final int REQUEST_SCAN = 110;

    /**
     * Element type codes held in BJAction.type; Play and Stop only act on the TYPE_ACTION_*
     * values, and every other type falls through to their default branch.
     */
    public static final int TYPE_LEVEL_HOME = 0;
    public static final int TYPE_LEVEL = 1;
    public static final int TYPE_BUTTON = 2;
    public static final int TYPE_BUTTON_NEXT = 3;
    public static final int TYPE_BUTTON_JUMP = 4;
    public static final int TYPE_ACTION_WAIT = 5;
    public static final int TYPE_ACTION_REMOTE = 6;
    public static final int TYPE_ACTION_ENABLER = 7;
    public static final int TYPE_ACTION_SWITCH = 8;

    public static final String IMAGES_FOLDER = "images";
    public static final String IMAGES_EXPORT_FOLDER = "imagesExport";
    /**
     * Numbers kept as given; their unit depends on the code that reads them.
     */
    public static final int IMAGE_TIMEOUT = 30000;


    public static final String TAG = "Control+";
    public static final String PICTURES_CACHE = "Control/picturesCache";

    /**
     * Context-menu choices; the value 3 is not used in this group.
     */
    public static final int CONTEXT_ADD_ACTION = 0;
    public static final int CONTEXT_ADD_LEVEL = 1;
    public static final int CONTEXT_ADD_JUMP = 2;
    public static final int CONTEXT_ADD_WAIT = 4;
    public static final int CONTEXT_ADD_REMOTE = 5;
    public static final int CONTEXT_ADD_ENABLER = 6;
    public static final int CONTEXT_ADD_SWITCH = 7;

    public static final String EXPORT_FOLDER = "BJLive!";
    /**
     * A date pattern in the SimpleDateFormat style; its output is meant for the %s slot of
     * EXPORT_FILE, producing a name of the form Control-<stamp>.zip.
     */
    public static final String EXPORT_FILE_DATEFORMAT = "yyyyMMdd-HHmmss";
    public static final String EXPORT_FILE = "Control-%s.zip";


    public static final String IMPORT_ELEMENTS = "com.norsanex.bjcontrol.broadcast.import";
    public static final String IMPORT_FOLDER = ".BjControl-import";
    /**
     * DISPLAY_PLAYER is -1, set apart from the edit modes, which count up from 0.
     */
    public static final int DISPLAY_PLAYER = -1;
    public static final int DISPLAY_EDIT_PLAYER = 0;
    public static final int DISPLAY_EDIT_LEVEL = 1;
    public static final int DISPLAY_EDIT_BUTTON = 2;

    public static final int ELEMENT_EVENT_CLICK = 0;
    public static final int ELEMENT_EVENT_DOWN = 1;
    public static final int ELEMENT_EVENT_UP = 2;


    /**
     * Import and export results use 0 for success and negative values for errors.
     */
    public static final int IMPORT_OK = 0;
    public static final int IMPORT_UNKNOWN_ERROR = -1;
    public static final int IMPORT_FILE_ERROR = -2;

    public static final int EXPORT_OK = 0;
    public static final int EXPORT_UNKNOWN_ERROR = -1;
    public static final int VOCABULARY_EXPORT = 0;
    public static final int VOCABULARY_IMPORT = 1;


    /**
     * Sixteen selector codes, with the suffixes 0 to 9 and A to F matching the values 0 to 15.
     */
    public static final int SELECTOR_0 = 0;
    public static final int SELECTOR_1 = 1;
    public static final int SELECTOR_2 = 2;
    public static final int SELECTOR_3 = 3;
    public static final int SELECTOR_4 = 4;
    public static final int SELECTOR_5 = 5;
    public static final int SELECTOR_6 = 6;
    public static final int SELECTOR_7 = 7;
    public static final int SELECTOR_8 = 8;
    public static final int SELECTOR_9 = 9;
    public static final int SELECTOR_A = 10;
    public static final int SELECTOR_B = 11;
    public static final int SELECTOR_C = 12;
    public static final int SELECTOR_D = 13;
    public static final int SELECTOR_E = 14;
    public static final int SELECTOR_F = 15;

    /**
     * Function codes fall into bands by thousands: 1000 to 1022 for memory and key functions, 2000
     * to 2002 for on, off and toggle, and 3000 to 3005 for head, feet and extra functions.
     */
    public static final int FUNCTION_MEMORY_0 = 1000;
    public static final int FUNCTION_MEMORY_1 = 1001;
    public static final int FUNCTION_MEMORY_2 = 1002;
    public static final int FUNCTION_MEMORY_3 = 1003;
    public static final int FUNCTION_MEMORY_4 = 1004;
    public static final int FUNCTION_MEMORY_5 = 1005;
    public static final int FUNCTION_MEMORY_6 = 1006;
    public static final int FUNCTION_MEMORY_7 = 1007;
    public static final int FUNCTION_MEMORY_8 = 1008;
    public static final int FUNCTION_MEMORY_9 = 1009;
    public static final int FUNCTION_KEY_0 = 1010;
    public static final int FUNCTION_KEY_1 = 1011;
    public static final int FUNCTION_KEY_2 = 1012;
    public static final int FUNCTION_KEY_3 = 1013;
    public static final int FUNCTION_KEY_4 = 1014;
    public static final int FUNCTION_KEY_5 = 1015;
    public static final int FUNCTION_KEY_6 = 1016;
    public static final int FUNCTION_KEY_7 = 1017;
    public static final int FUNCTION_KEY_8 = 1018;
    public static final int FUNCTION_KEY_9 = 1019;
    public static final int FUNCTION_HANDSFREE = 1020;
    public static final int FUNCTION_KEY_AST = 1021;
    public static final int FUNCTION_KEY_ALM = 1022;

    public static final int FUNCTION_ON = 2000;
    public static final int FUNCTION_OFF = 2001;
    public static final int FUNCTION_TOGGLE = 2002;
    public static final int FUNCTION_DOWN_HEAD = 3001;
    /**
     * UP_HEAD is 3000 and DOWN_HEAD is 3001, so the declaration order here is not the value order.
     */
    public static final int FUNCTION_UP_HEAD = 3000;
    public static final int FUNCTION_UP_FEET = 3002;
    public static final int FUNCTION_DOWN_FEET = 3003;
    public static final int FUNCTION_EXTRA_1 = 3004;
    public static final int FUNCTION_EXTRA_2 = 3005;
    public static final int ENABLER_ALARM = 0;
    public static final int ENABLER_BED = 1;
    public static final int ENABLER_PHONE_A = 2;
    public static final int ENABLER_PHONE_B = 3;
    public static final int ENABLER_SOCKET = 4;
    public static final int ENABLER_OTHER = 5;
    /**
     * Grid limits: the column count runs from 1 to 8, and both columns and rows start at 3.
     */
    public static final int MAX_PAGES_GRID = 10;
    public static final int COLUMNS_DEFAULT_VALUE = 3;
    public static final int ROWS_DEFAULT_VALUE = 3;
    public static final int COLUMN_MIN_VALUE = 1;
    public static final int COLUMN_MAX_VALUE = 8;

    /**
     * Execution modes stored in BJAction.execution; Play acts only for EXECUTION_WHILE, and Stop
     * does the sending and waiting for the other modes.
     */
    public static final int EXECUTION_WHILE = 0;
    public static final int EXECUTION_THREE_SECONDS = 1;
    public static final int EXECUTION_TIME_N = 2;
    public static final int EXECUTION_CHANGE_STATE = 3;

    public static final int GALLERY_REQUEST = 108;

    public static final int BLE_CONNECTION_TIMEOUT = 4000;

    /**
     * Device names written as lowercased brand|model pairs; each literal is lowercased here, so
     * any lookup must lowercase its own key before comparing.
     */
    public static final String SLOW_IR_DEVICES[] = {"bq|Aquaris E5".toLowerCase(),
           "bq|Aquaris M5".toLowerCase(),
           "samsung|SM-T550".toLowerCase(),
            "samsung|SM-T230".toLowerCase()};
}
