package com.norsanex.bjcontrol.model;

import java.util.ArrayList;

/**
 * Clase BJExport
 * Se utiliza para almacenar las listas de elementos y acciones a importar o exportar
 *
 */
public class BJExport {

    //Atributos
    private ArrayList<BJElement> elementList;
    /**
     * Neither list is created here, and both stay null until their setter is called. FirstRun puts
     * Next and Home at the head of elementList.
     */
    private ArrayList<BJAction> actionList;

    /**
     * Metodo getter y setter de elementList
     */
    public ArrayList<BJElement> getElementList() {
        return elementList;
    }
    public void setElementList(ArrayList<BJElement> elementList) {
        this.elementList = elementList;
    }

    /**
     * Metodo getter y setter de actionList
     */
    public ArrayList<BJAction> getActionList() {
        return actionList;
    }
    public void setActionList(ArrayList<BJAction> actionList) {
        this.actionList = actionList;
    }

}
