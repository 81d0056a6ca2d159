package com.norsanex.bjcontrol.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.norsanex.bjcontrol.BJApplication;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJAction;
import com.norsanex.bjcontrol.model.BJElement;
import com.norsanex.bjcontrol.model.BJExport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Clase FirstRun
 * Realiza labores varias de forma estática.
 * El método ImportDefaultContent se utiliza para importar el contenido por defecto
 * El método CheckSlowIR se utiliza para determinar que móviles van más lentos en infrarrojos
 *
 * @see com.norsanex.bjcontrol.model.BJElement
 * @see com.norsanex.bjcontrol.model.BJAction
 */
public class FirstRun {

    /**
     * Private constructor; the class has only static methods.
     */
    private FirstRun(){

    }

    /**
     * Importa el contenido por defecto indicado en el asset default.xml (o su variante del idioma actual)
     * @param context Contexto a pasar al DBManager para acceder a la BDD
     */
    public static void ImportDefaultContent(Context context) {
        //Importamos la definición a XML a través de un fichero
        ArrayList<BJElement> elements = new ArrayList<>();
        ArrayList<BJAction> actions = new ArrayList<>();
        BJElement cElement = null;
        BJAction cAction = null;
        //Carpeta de imágenes
        File imgDir = new File(BJApplication.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + AppConstants.IMAGES_FOLDER);
        // mkdir creates only the last folder and its result is ignored, so an existing folder is
        // fine.
        imgDir.mkdir();
        //Intentamos primero con el idioma específico
        String def = copyDefaultsToCache("default." + Locale.getDefault().getLanguage() + ".xml");
        if (def == null) //Si no lo encuentra utilizamos el por defecto sin especificar idioma
            def = copyDefaultsToCache("default.xml");
        // If both copies fail, def is null and new File throws. The outer catch logs it and
        // nothing is imported.
        try {
            File importFile = new File(def);
            if (importFile.exists()) {
                XmlPullParser parser = Xml.newPullParser();

                FileInputStream in = new FileInputStream(importFile);
                parser.setInput(in, null);
                int eventType = parser.getEventType();
                boolean done = false;
                // Flat state machine. An element or action start tag opens a current object, any
                // other start tag is read as a field of the open object, and the matching end tag
                // adds it to its list. An open action takes precedence, so field tags go to the
                // action even while an element is open. Tags outside any open object are ignored.
                while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                    String name;
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            Log.i(AppConstants.TAG, "Importing tag: " + name);
                            if (name.equalsIgnoreCase("element")) {
                                cElement = new BJElement();
                            } else if (name.equalsIgnoreCase("action")) {
                                cAction = new BJAction();
                            } else if (cAction != null) {
                                // The treat methods consume the field text with nextText, leaving
                                // the parser on the field's end tag. That end tag then matches
                                // neither branch below.
                                treatAction(parser, cAction, name);
                            } else if (cElement != null) {
                                treatElement(parser, cElement, name);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            name = parser.getName();
                            // A closing tag is accepted only while its object is open, so a stray
                            // closing element or action tag is ignored.
                            if (name.equalsIgnoreCase("element") && cElement != null) {
                                elements.add(cElement);
                                cElement = null;
                            } else if (name.equalsIgnoreCase("action") && cAction != null) {
                                actions.add(cAction);
                                cAction = null;
                            }
                            break;
                    }
                    eventType = parser.next();
                }
                in.close();

                /* Ahora importamos todo lo creado en la base de datos de la app */
                BJExport export = FirstRun.importAllElements(elements, actions);
                // The database is opened only after parsing finishes, and closed in finally
                // whether importData succeeds or throws. Import errors are logged, not rethrown.
                DBManager db = new DBManager(context);
                try {
                    //Importamos todo
                    db.importData(export);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("FirstRun", e.toString());
                } finally {
                    db.close();
                }
            }
        } catch (Exception e) {
            Log.e("FirstRun", e.toString());
        }
    }


    /**
     * Determina que móviles van lentos
     * La información la recoge de AppConstants.SLOW_IR_DEVICES que consiste en un array
     * El formato del array es "marca|modelo"
     */
    public static void CheckSlowIR() {
        //DeviceID
        String deviceName = Build.MODEL;
        String deviceMan = Build.MANUFACTURER;
        // The key is "manufacturer|model" in lower case, e.g. "Foo" and "Bar 2" give "foo|bar 2".
        // It matches only an identical entry in SLOW_IR_DEVICES.
        boolean isSlow = Arrays.asList(AppConstants.SLOW_IR_DEVICES).contains(deviceMan.toLowerCase() + "|" + deviceName.toLowerCase());
        PreferenceUtil.setSlowIr(isSlow);
        Log.i(AppConstants.TAG, "DeviceID: " + deviceMan.toLowerCase() + "|" + deviceName.toLowerCase());
        Log.i(AppConstants.TAG, "SlowIR: " + String.valueOf(isSlow));
    }
    /**
     * Convierte las listas elements y actions en un BJExport para poder importarlas a la BBDD
     * @param elements Lista disponible en el método ImportDefaultContent
     * @param actions Lista disponible en el método ImportDefaultContent
     * @return BJExport listo para importar
     */
    private static BJExport importAllElements(ArrayList<BJElement> elements, ArrayList<BJAction> actions) {
        // Elementos de tipo Next/Home se colocan al principio (no reestructurar los IDs)
        HashMap<Integer, BJElement> hshElements = new HashMap<>();
        // These are placeholders. If the file has no type 0 or type 3 element, a default BJElement
        // takes its place, so the list always starts with two entries.
        BJElement elementNext = new BJElement();
        BJElement elementHome = new BJElement();
        BJExport export = new BJExport();

        // Types 0 and 3 are held apart, and every other type is keyed by id. For a repeated id, or
        // a repeated type 0 or 3, only the last one read is kept.
        for (BJElement element : elements) {
            if (element.getType() == AppConstants.TYPE_LEVEL) {
                hshElements.put(element.getId(), element);
            } else if (element.getType() == AppConstants.TYPE_LEVEL_HOME) { //HOME
                elementHome = element;
            } else if (element.getType() == AppConstants.TYPE_BUTTON_NEXT) { //NEXT
                elementNext = element;
            } else
                hshElements.put(element.getId(), element);
        }

        //El export debe contener en el siguiente orden Next, Home, elementos
        export.setElementList(new ArrayList<>(hshElements.values()));
        // Inserting at 0 and then at 1 leaves Next at index 0 and Home at index 1.
        export.getElementList().add(0, elementNext);
        export.getElementList().add(1, elementHome);
        //Asigno la lista de acciones
        export.setActionList(actions);
        return export;
    }

    /**
     * Importar los atributos del tag del elemento actual a BJElement
     * @param parser Parser de XMLPull Parser
     * @param cElement Elemento actual
     * @param name Nombre leido en el tag
     * @throws XmlPullParserException
     * @throws IOException
     */
    private static void treatElement(XmlPullParser parser, BJElement cElement, String name) throws XmlPullParserException, IOException {
        // Numeric fields go through parseInt, so non-numeric text throws and ends the whole import
        // in the caller's catch. Unknown tag names are ignored and their text is skipped by the
        // main loop.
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
            cElement.setBackgroundColor(parser.nextText());
        } else if (name.equalsIgnoreCase("imagePath")) {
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

    /**
     * Importar los atributos del tag de la acción actual a BJAction
     * @param parser Parser de XMLPull Parser
     * @param cAction Acción actual
     * @param name Nombre leido en el tag
     * @throws XmlPullParserException
     * @throws IOException
     */
    private static void treatAction(XmlPullParser parser, BJAction cAction, String name) throws XmlPullParserException, IOException {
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
            // The value arrives as one decimal int and is converted with
            // ImportUtil.intToByteArray.
            cAction.setRf(ImportUtil.intToByteArray(Integer.parseInt(parser.nextText())));
        } else if (name.equalsIgnoreCase("ir")) {
            // The text is a comma-separated list of ints, e.g. "10,20,30" gives three entries.
            // Empty tokens leave 0, so "1,,3" gives {1,0,3}. split drops trailing empties, so
            // "1,2," has length 2, and empty text gives {0}. Tokens are not trimmed, so "1, 2"
            // throws.
            String[] tokens = parser.nextText().split(",");
            cAction.setIr(new int[tokens.length]);
            for (int i = 0; i < tokens.length; i++) {
                if (!tokens[i].isEmpty()) cAction.getIr()[i] = Integer.valueOf(tokens[i]);
            }
        } else if (name.equalsIgnoreCase("ir2")) {
            // Same parsing rules as ir.
            String[] tokens = parser.nextText().split(",");
            cAction.setIr2(new int[tokens.length]);
            for (int i = 0; i < tokens.length; i++) {
                if (!tokens[i].isEmpty()) cAction.getIr2()[i] = Integer.valueOf(tokens[i]);
            }
        } else if (name.equalsIgnoreCase("conPin")) {
            cAction.setConPin(Integer.parseInt(parser.nextText()));
        } else if (name.equalsIgnoreCase("conTemp")) {
            cAction.setConTemp(Integer.parseInt(parser.nextText()));
        }

    }

    /**
     * Copia un fichero de los assets a un fichero temporal en la caché, exclusivamente para el método ImportDefaultContent
     * @param filename Nombre del fichero en los assets
     * @return Ruta del fichero copiado, o null si no se ha podido copiar
     */
    private static String copyDefaultsToCache(String filename){

        String result = null;
        Context ctx =  BJApplication.getInstance().getApplicationContext();
        try{

            // A missing asset or any IOException yields null, which the caller uses to fall back
            // to the generic file. Each call creates a new temp file in the cache directory.
            InputStream inputStream = ctx.getAssets().open(filename);

            File file = File.createTempFile("defaults", null, ctx.getCacheDir());
            result = file.getPath();
            OutputStream outputStream = new FileOutputStream(file);
            copyFile(inputStream, outputStream);
            inputStream.close();
            outputStream.close();
        }catch (IOException ioe) {}
        return result;
    }

    /**
     * Método para copiar el contenido de un Inputstream a un Outputstream
     * @param in Stream de origen
     * @param out Stream de destino
     * @throws IOException
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. Neither stream is closed here.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
