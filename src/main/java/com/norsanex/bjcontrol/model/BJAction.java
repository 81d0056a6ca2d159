/*
 * Holds one action element and can send it to hardware through the BjBLE singleton. It is
 * Parcelable, so it can be passed between Android components, it has a field-by-field copy
 * constructor, and it sorts by displayOrder. Play and Stop are a pair: Play only starts actions
 * whose execution mode is EXECUTION_WHILE, while Stop sends the remaining commands, waits where a
 * time is set and ends the action. Stop calls Thread.sleep, so it blocks its calling thread.
 * Remote actions with a nonzero switcher alternate between two IR code sets through a static flag
 * shared by all instances.
 */
package com.norsanex.bjcontrol.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norsanex.bjble.BjBLE;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class BJAction implements Comparable<BJAction>,Parcelable {




    /**
     * This flag is static, so the ir/ir2 alternation moves forward on every call made through any
     * BJAction, not per action.
     */
    private static Boolean isPar=true;
    /**
     * Returns the current parity and then flips it: the first call gives true, the second false,
     * the third true again.
     */
    private static Boolean CheckIsPar ()
    {
        if(isPar)
        {
            isPar=false;
            return true;
        }
        else
        {
            isPar = true;
            return false;
        }
    }

    /**
     * Enabler codes at or above this value are sent as a held signal and later ended with RfStop;
     * codes from 1 to 127 are sent once from Stop.
     */
    public static final int BJ_RF_MANTENER = 128;

    private int id;
    private long dateCreated;
    private int type;
    private String name;
    private int idParent;
    private int displayOrder;

    /**
     * With the -1 defaults, an enabler with no code does nothing in Play or Stop, because both
     * need an idCode greater than 0.
     */
    private int enabler=-1;
    private int selector=-1;
    private int function=-1;

    private int execution=-1;
    private int execution_time=-1;
    private int idCode=-1;
    private int switcher=-1;
    /**
     * The Parcel constructor reads rf into its array in place, which fails unless the written
     * length matches, so rf must stay 4 bytes long. ir and ir2 are read as new arrays of the
     * written length.
     */
    private byte[] rf=new byte[4];
    private int[] ir=new int[1];
    private int[] ir2=new int[1];

    /**
     * conPin and conTemp are only copied and parcelled here; Play and Stop never read them.
     */
    private int conPin;
    private int conTemp;
    public BJAction() {

    }

    /**
     * The fields must be read in exactly the order writeToParcel writes them, so any added field
     * has to go into both methods at the same position.
     */
    private BJAction(Parcel in) {
        id = in.readInt();
        dateCreated = in.readLong();
        type = in.readInt();
        name = in.readString();
        idParent = in.readInt();
        displayOrder = in.readInt();
        enabler = in.readInt();
        selector = in.readInt();
        function = in.readInt();
        execution = in.readInt();
        execution_time = in.readInt();
        idCode = in.readInt();
        switcher = in.readInt();
        in.readByteArray(rf);
        ir = in.createIntArray();
        ir2 = in.createIntArray();
        conPin = in.readInt();
        conTemp = in.readInt();
    }

    /**
     * The arrays are shared with the source object, not copied, so changing the contents of rf, ir
     * or ir2 in the copy also changes the original.
     */
    public BJAction(BJAction actionInEdition) {

        id = actionInEdition.getId();
        dateCreated = actionInEdition.getDateCreated();
        type = actionInEdition.getType();
        name = actionInEdition.getName();
        idParent = actionInEdition.getIdParent();
        displayOrder = actionInEdition.getDisplayOrder();
        enabler = actionInEdition.getEnabler();
        selector = actionInEdition.getSelector();
        function = actionInEdition.getFunction();
        execution = actionInEdition.getExecution();
        execution_time = actionInEdition.getExecution_time();
        idCode = actionInEdition.getIdCode();
        switcher = actionInEdition.getSwitcher();
        rf=actionInEdition.getRf();
        ir=actionInEdition.getIr();
        ir2=actionInEdition.getIr2();
        conPin=actionInEdition.getConPin();
        conTemp=actionInEdition.getConTemp();

    }

    /**
     * Android needs this public static CREATOR to rebuild objects from a Parcel.
     */
    public static final Creator<BJAction> CREATOR = new Creator<BJAction>() {
        @Override
        public BJAction createFromParcel(Parcel in) {
            return new BJAction(in);
        }

        @Override
        public BJAction[] newArray(int size) {
            return new BJAction[size];
        }
    };

    /**
     * Sorts ascending by displayOrder; for example, order 2 against order 5 gives -1, and equal
     * orders give 0 whatever the ids are.
     */
    @Override
    public int compareTo(BJAction another) {

       if(getDisplayOrder()<another.getDisplayOrder())
           return -1;
        else if(getDisplayOrder()>another.getDisplayOrder())
            return 1;
        else
           return 0;
    }

    public void Play ()
    {

        // Only the while mode starts here; for every other mode the whole command goes out in
        // Stop.
        switch (getType()) {

            case AppConstants.TYPE_ACTION_SWITCH:
                if(getExecution()==AppConstants.EXECUTION_WHILE) {
                    BjBLE.INSTANCE.ToyBox(getSwitcher(),true);
                }
                break;
            case AppConstants.TYPE_ACTION_ENABLER:


                // An enabler is sent only when idCode is 128 or more; for example, code 40 does
                // nothing here and is sent once by Stop.
                if (getIdCode() > 0) {
                    if (getIdCode() >= BJ_RF_MANTENER) {
                        if (getExecution()== AppConstants.EXECUTION_WHILE) {
                            BjBLE.INSTANCE.Rf(getIdCode());
                        }

                    }

                }

                break;
            default:
                break;
        }
    }
    public void Stop ()
    {

        // A wait action just sleeps for execution_time; the default of -1 makes Thread.sleep
        // throw, the exception is swallowed, and there is no pause.
        switch (getType()) {
            case AppConstants.TYPE_ACTION_WAIT:
                try {
                    Thread.sleep(getExecution_time());
                } catch (Exception ex) {

                }
                break;
                // For modes other than while, the switch is turned on here, because Play did not
                // do it.
                case AppConstants.TYPE_ACTION_SWITCH:
                    if(getExecution()!=AppConstants.EXECUTION_WHILE) {
                        BjBLE.INSTANCE.ToyBox(getSwitcher(),true);
                    }
                try {
                    // CHANGE_STATE holds the switch on for 1000 ms and TIME_N holds it for
                    // execution_time ms before the switch is turned off.
                    if(getExecution()==AppConstants.EXECUTION_CHANGE_STATE)
                    {
                        Thread.sleep(1000);
                    }
                    else if(getExecution()==AppConstants.EXECUTION_TIME_N)
                    {
                        Thread.sleep(getExecution_time());
                    }

                } catch (Exception ex) {

                }
                        // Runs for every mode, so each switch action ends in the off state.
                        BjBLE.INSTANCE.ToyBox(getSwitcher(),false);
                break;
            case AppConstants.TYPE_ACTION_ENABLER:


                // For held codes (128 or more), the code is sent here unless Play already sent it
                // in while mode, then there is an optional timed wait, then RfStop; for lower
                // codes only one Rf call is made.
                if (getIdCode() > 0) {
                    if (getIdCode() >= BJ_RF_MANTENER) {
                        if (getExecution()!= AppConstants.EXECUTION_WHILE) {
                            BjBLE.INSTANCE.Rf(getIdCode());
                        }
                        // The execution_time check skips the sleep when no time is set, for
                        // example at the default of -1.
                        if (getExecution() == AppConstants.EXECUTION_TIME_N && getExecution_time()>0) {
                            try {
                                Thread.sleep(getExecution_time());
                            } catch (Exception ex) {

                            }
                        }
                        BjBLE.INSTANCE.RfStop();
                    }
                    else
                    {
                        BjBLE.INSTANCE.Rf(getIdCode());
                    }

                }

                break;
            case AppConstants.TYPE_ACTION_REMOTE:
                List<Integer> params = new ArrayList<Integer>();
               // With switcher 0, ir is always sent under getAppId(); otherwise calls alternate,
               // so the first sends ir under getAppId() and the next sends ir2 under getAppId()+1.
               if(switcher==0) {
                   // A null or empty ir still leads to an Ir call, with an empty parameter list.
                   if (ir != null && ir.length > 0) {
                       for (int param : ir) {
                           params.add(param);
                       }
                   }
                   BjBLE.INSTANCE.Ir(PreferenceUtil.getAppId(), id, params, PreferenceUtil.getSlowIr());
               }
               else{
                   // alternate between the two IR codes on each call
                   if(CheckIsPar()) {
                       if (ir != null && ir.length > 0) {
                           for (int param : ir) {
                               params.add(param);
                           }
                       }
                       BjBLE.INSTANCE.Ir(PreferenceUtil.getAppId(), id, params, PreferenceUtil.getSlowIr());

                   }
                   else
                   {
                       if (ir2 != null && ir2.length > 0) {
                           for (int param : ir2) {
                               params.add(param);
                           }
                       }
                       BjBLE.INSTANCE.Ir(PreferenceUtil.getAppId()+1, id, params, PreferenceUtil.getSlowIr());

                   }

               }

                break;
            default:
                break;
        }
    }

    // *** getters(), setters() ***

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public int getEnabler() {
        return enabler;
    }

    public void setEnabler(int enabler) {
        this.enabler = enabler;
    }

    public int getSelector() {
        return selector;
    }

    public void setSelector(int selector) {
        this.selector = selector;
    }

    public int getFunction() {
        return function;
    }

    public void setFunction(int function) {
        this.function = function;
    }

    public int getExecution() {
        return execution;
    }

    public void setExecution(int execution) {
        this.execution = execution;
    }

    public int getExecution_time() {    return execution_time;    }

    public void setExecution_time(int execution_time) {
        this.execution_time=execution_time;
    }

    public int getIdCode() {
        return idCode;
    }

    public void setIdCode(int idCode) {
        this.idCode = idCode;
    }



    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Trims non-empty names, so "  a " becomes "a" and "   " becomes ""; null and "" are
        // stored as given.
        if(name !=null && !name.isEmpty())
            this.name = name.trim();
        else
         this.name = name;
    }

    public int getSwitcher() {
        return switcher;
    }

    public void setSwitcher( int switcher) {
        this.switcher = switcher;
    }

    /**
     * Returns the live array, so changes the caller makes to it change this action.
     */
    public byte[] getRf() {
        return rf;
    }

    public void setRf(byte[] rf) {
        this.rf = rf;
    }

    public int[] getIr() {
        return ir;
    }

    public void setIr(int[] ir) {
        this.ir = ir;
    }
    public int[] getIr2() {
        return ir2;
    }

    public void setIr2(int[] ir2) {
        this.ir2 = ir2;
    }

    public int getConPin() {
        return conPin;
    }

    public void setConPin(int conPin) {
        this.conPin = conPin;
    }

    public int getConTemp() {
        return conTemp;
    }

    public void setConTemp(int conTemp) {
        this.conTemp = conTemp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order of the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(id);
        dest.writeLong(dateCreated);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeInt(idParent);
        dest.writeInt(displayOrder);
        dest.writeInt(enabler);
        dest.writeInt(selector);
        dest.writeInt(function);
        dest.writeInt(execution);
        dest.writeInt(execution_time);
        dest.writeInt(idCode);
        dest.writeInt(switcher);
        // writeByteArray stores the length too; the in-place read on the other side needs that
        // length to be 4.
        dest.writeByteArray(rf);
        dest.writeIntArray(ir);
        dest.writeIntArray(ir2);
        dest.writeInt(conPin);
        dest.writeInt(conTemp);
    }
}
