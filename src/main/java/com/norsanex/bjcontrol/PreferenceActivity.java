/*
 * Runs the settings screen for a Bluetooth LE controller: it shows the stored device, keeps three
 * on/off preferences, opens the import, export and advanced screens, and hosts a dialog that sends
 * one "switch input" code to the device. Choosing a device starts ScanActivity with request code
 * 0, and onActivityResult stores or clears the address and name. In the switch-input dialog,
 * pickers, steppers and radio buttons write into the shared value* fields. On OK,
 * attemptSaveEnabler checks those fields, saveActionEnabler turns them into a BJAction, and
 * sendActionForSwitchInput passes it to BjBLE on a background task. If the check fails, the dialog
 * is built again from the values entered so far. The auto-repeat flags mAutoIncrement and
 * mAutoDecrement are shared by the code stepper and the timer stepper.
 */
package com.norsanex.bjcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norsanex.bjble.BjBLE;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJAction;
import com.norsanex.bjcontrol.utils.ImportUtil;
import com.norsanex.bjcontrol.utils.PreferenceUtil;

import java.util.Calendar;

/**
 * The activity is the only owner of the dialog state below; every dialog, picker and stepper reads
 * and writes these fields on the main thread.
 */
public class PreferenceActivity extends AppCompatActivity {

    /**
     * Rows and switches of the settings layout, bound once in onCreate after setContentView.
     */
    private View viewPreferenceBjcbleMac;
    private View viewPreferenceSwitchInput;
    private SwitchCompat swFavoriteValued;
    private SwitchCompat swScrollValued;
    private SwitchCompat swTTSValued;
    private TextView tvBjcBle;
    private View viewPreferenceImportLevels, viewPreferenceExportLevels;
    private View viewPreferenceAdvanced;
    /**
     * Widgets of the switch-input dialog. They stay null until initDialogEnablerListeners first
     * runs, which is why hideSoftInput and resetValuesEnablers check them for null, and each new
     * dialog rebinds them to its own views.
     */
    private TextView selectEnablerName;
    private EditText edtSelectEnablerName, edtSelectEnablerDevice, edtSelectEnablerSelector, edtSelectEnablerFunction;
    private TextView edtEnablerCodeValue;
    private View viewEnablerSelector, viewEnablerFunction, viewEnablerExecution, viewEnablerCode;
    private LinearLayout viewEnablerCodeMinus, viewEnablerCodePlus;
    private RadioGroup radioEnablerExecution;
    private AppCompatRadioButton radioEnablerSelectExecutionWhile, radioEnablerSelectExecutionPulse, radioEnablerSelectExecutionTime;
    private boolean isTextColorSelected = false;
    /**
     * While true, the repeating runnable of the code stepper or the timer stepper keeps stepping
     * every 100 ms. It is set by a long press and cleared by the touch listener on ACTION_UP or
     * ACTION_CANCEL, and both steppers use the same flag.
     */
    boolean mAutoIncrement= false;
    boolean mAutoDecrement= false;
    /**
     * Name typed into the dialog's name field; that field is hidden, so for a new action this
     * stays the empty string set in showDialogEnabler.
     */
    private String valueName;
    /**
     * Current dialog selection, where -1 means nothing is chosen. valueExecutionTime is in seconds
     * and is multiplied by 1000 when copied into a BJAction, then divided by 1000 when read back.
     */
    private int valueTimer, valueCode = -1, valueExecution = -1, valueExecutionTime = -1, valueDevice = -1, valueSelector = -1, valueFunction = -1;

    /**
     * Binds the settings rows, fills them from PreferenceUtil and attaches the listeners; the
     * layout must be set before any findViewById call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_activity);

        // The same base color is used for the action bar and the navigation bar; only the status
        // bar gets a darker shade.
        int color = getResources().getColor(R.color.bar_primary);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bar_primary)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // a slightly darker color than in the app
            int newColor = color;
            // The color is darkened by scaling its HSV value by 0.8 while hue and saturation stay
            // the same, so a value of 1.0 becomes 0.8.
            float[] hsv = new float[3];
            Color.colorToHSV(newColor, hsv);
            hsv[2] *= 0.8f;
            newColor = Color.HSVToColor(hsv);
            window.setStatusBarColor(newColor);
            window.setNavigationBarColor(color);
        }

        // The up arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Opciones de prefrencias
        this.viewPreferenceBjcbleMac = findViewById(R.id.viewPreferenceBjcbleMac);
        this.viewPreferenceSwitchInput = findViewById(R.id.viewPreferenceSwitchInput);
        this.swFavoriteValued = (SwitchCompat) findViewById(R.id.swFavoriteValued);
        this.swScrollValued = (SwitchCompat) findViewById(R.id.swScrollValued);
        this.swTTSValued = (SwitchCompat) findViewById(R.id.swTTSValued);
        this.tvBjcBle = (TextView) findViewById(R.id.tvBjcBle);
        this.viewPreferenceImportLevels = findViewById(R.id.viewPreferenceImportLevels);
        this.viewPreferenceExportLevels = findViewById(R.id.viewPreferenceExportLevels);
        this.viewPreferenceAdvanced = findViewById(R.id.viewPreferenceAdvanced);

        //Setear valores de preferencias
        String bjcble = PreferenceUtil.getBjcbleName() != null ? PreferenceUtil.getBjcbleName() + " (" : getResources().getString(R.string.device_name) + " (";
        if (PreferenceUtil.getBjcbleMac() != null) {
            bjcble += PreferenceUtil.getBjcbleMac() + ")";
            tvBjcBle.setText(bjcble);
        }
        // The switches are set before their listeners are attached, so these initial values are
        // not written back to PreferenceUtil.
        swFavoriteValued.setChecked(PreferenceUtil.getFavoritePositionBottom());
        swScrollValued.setChecked(PreferenceUtil.getScrollState());
        swTTSValued.setChecked(PreferenceUtil.getTtsState());


        this.viewPreferenceBjcbleMac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ScanActivity.class);
                // Request code 0 is the value onActivityResult checks to recognise a scan result.
                startActivityForResult(intent, 0);
            }
        });

        this.viewPreferenceSwitchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetupSwitchInput();
            }
        });

        // Each toggle writes its preference at once; the screen has no separate save step.
        this.swFavoriteValued.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtil.setFavoritePositionBottom(isChecked);
            }
        });

        this.swScrollValued.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtil.setScrollState(isChecked);
            }
        });

        this.swTTSValued.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtil.setTtsState(isChecked);
            }
        });

        this.viewPreferenceExportLevels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExport();
            }
        });

        this.viewPreferenceImportLevels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImport();
            }
        });


        this.viewPreferenceAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvanced();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item behaves like the back button; every other item goes to the default
        // handling.
        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                ret = true;
                break;
            default:
                ret =  super.onOptionsItemSelected(item);
                break;
        }

        return ret;

    }

    // Metodo para mostrar la actividad de importacion
    private void showImport(){
        try {

            // Configuramos el Intent para llamar al activity que se va a abrir
            Intent i = new Intent(this, ImportActivity.class);
            startActivity(i);

        } catch (Exception e) {
            Log.e(AppConstants.TAG, "Show export error: " + e.getMessage());
        }
    }

    // Metodo para mostrar la actividad que nos permite configurar opciones avanzadas
    private void showAvanced(){
        try {

            // Configuramos el Intent para llamar al activity que se va a abrir
            Intent i = new Intent(this, AdvancedActivity.class);
            // Opens the advanced settings screen; a failure is only logged.
            startActivity(i);

        } catch (Exception e) {
            Log.e(AppConstants.TAG, "Show advaced settings error: " + e.getMessage());
        }
    }

    /**
     * Verificar si se puede escribir en el almacenamiento externo y de ser asi exportar
     */
    private void showExport() {
        try {

            // Export only runs when the storage state is MEDIA_MOUNTED; any other state shows the
            // permission message instead.
            if (isExternalStorageWritable()) {

                // The target folder is the external storage root followed by "/" and
                // AppConstants.EXPORT_FOLDER. ImportUtil.checkAndExport receives it together with
                // this activity as context.
                String dir = Environment.getExternalStorageDirectory() + "/" + AppConstants.EXPORT_FOLDER;

                ImportUtil.checkAndExport(dir, this);

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.ttl_export_file_exists));
                builder.setMessage(getResources().getString(R.string.msg_import_error_file_permission));
                builder.setCancelable(true);
                // The OK button has no listener, so it only closes the dialog.
                builder.setPositiveButton(getResources().getString(android.R.string.ok), null);
                builder.create().show();

            }

        } catch (Exception e) {
            Log.e(AppConstants.TAG, "Show import error: " + e.getMessage());
        }
    }


    /**
     * Returns true only for MEDIA_MOUNTED; states such as read-only mounted or removed give false.
     */
    public boolean isExternalStorageWritable() {
        boolean ret;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Solo el resultado del escaneo de dispositivos trae un dispositivo
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // The "DEVICE" key must match the extra that ScanActivity puts into its result.
            final BluetoothDevice device = data.getParcelableExtra("DEVICE");
            if (device != null) {
                PreferenceUtil.setBjcbleMac(device.getAddress());
                // The device name may be null; the label below then shows the device_name string
                // in its place.
                PreferenceUtil.setBjcbleName(device.getName());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvBjcBle.setText((device.getName() == null ? getResources().getString(R.string.device_name) : device.getName()) + " (" + device.getAddress() + ")");
                        Snackbar.make(viewPreferenceBjcbleMac, R.string.new_device, Snackbar.LENGTH_LONG).show();
                    }
                });
            } else {
                // An OK result without a device clears the stored address and name, and the label
                // goes back to its description text.
                PreferenceUtil.setBjcbleMac(null);
                PreferenceUtil.setBjcbleName(null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvBjcBle.setText(getResources().getText(R.string.list_pref_bjcblemac_desc));
                    }
                });
            }
        }
        // super is called for every request, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void SetupSwitchInput() {
        // Passing null opens the dialog empty, as for a new action.
        showDialogEnabler(null);
    }

    /**
     * Builds and shows the switch-input dialog. actionInEdition is null for a new dialog; after a
     * failed OK it holds the values entered so far, so the fields can be filled again.
     */
    private void showDialogEnabler(final BJAction actionInEdition) {

        // The selection is cleared each time the dialog is built; the edited action's values, if
        // any, are loaded further down.
        valueName = "";
        // No device is picked yet in this dialog.
        valueDevice = -1;

        // On the first call the dialog widgets are still null, so only the fields are reset. Later
        // calls reset the widgets of the previous dialog.
        resetValuesEnablers();

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.switch_input_dialog_title))
                .customView(R.layout.dialog_select_enabler, true)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        // OK without a picked device falls back to index 0 of the enablers list,
                        // so attemptSaveEnabler never sees -1 from this path.
                        if (valueDevice == -1) {
                            valueDevice = 0;
                        }

                        //verificar si debemos guardar
                        //si valor esta en -1, no realizar accion y seguir en dialog
                        if (attemptSaveEnabler()) {
                            saveActionEnabler();
                        } else {
                            Snackbar.make(viewPreferenceBjcbleMac, R.string.error_invalid_values, Snackbar.LENGTH_SHORT)
                                    .show();
                            // A new action gets display order 0, the current time, parent 0 and
                            // the enabler type; an edited one is copied so its other fields are
                            // kept. The current selection is then written over it.
                            BJAction action = new BJAction();

                            //recargamos valor de edición si es que hay
                            if (actionInEdition != null) {
                                action = new BJAction(actionInEdition);
                            } else {
                                action.setDisplayOrder(0);
                                action.setDateCreated(Calendar.getInstance().getTimeInMillis());
                                action.setIdParent(0);
                                action.setType(AppConstants.TYPE_ACTION_ENABLER);
                            }

                            action.setName(valueName);
                            action.setEnabler(valueDevice);
                            action.setSelector(valueSelector);
                            action.setFunction(valueFunction);
                            action.setExecution(valueExecution);
                            // Seconds become milliseconds, for example 5 gives 5000. An unset -1
                            // gives -1000, which the reload divides back to -1, so "not set"
                            // survives the round trip.
                            action.setExecution_time(valueExecutionTime * 1000);
                            action.setIdCode(valueCode);

                            showDialogEnabler(action);
                        }
                    }

                    // Checks the selection for each device type. Alarm needs a selector. Bed needs
                    // selector, function and execution, plus a time when valueFunction is 2.
                    // Phones need a function, socket needs selector and function. Other fails only
                    // when the code is above 127 and the execution, or the time for
                    // EXECUTION_TIME_N, is missing. An unlisted device index passes.
                    private boolean attemptSaveEnabler() {
                        boolean ret;
                        if (valueDevice >= 0) {
                            switch (valueDevice) {
                                case AppConstants.ENABLER_ALARM:
                                    ret = valueSelector > -1;
                                    break;
                                case AppConstants.ENABLER_BED:
                                    ret = valueSelector != -1 && valueFunction != -1 && valueExecution != -1 && (!(valueFunction == 2) || !(valueExecutionTime == -1));
                                    break;
                                case AppConstants.ENABLER_PHONE_A:
                                case AppConstants.ENABLER_PHONE_B:
                                    ret = valueFunction > -1;
                                    break;
                                case AppConstants.ENABLER_SOCKET:
                                    ret = valueSelector != -1 && valueFunction != -1;
                                    break;
                                case AppConstants.ENABLER_OTHER:
                                    // For example, code 24 passes whatever the execution is. Code
                                    // 200 with EXECUTION_TIME_N and time -1 fails.
                                    ret = !(valueCode > 127 && (valueExecution == -1 || (valueExecution == AppConstants.EXECUTION_TIME_N && valueExecutionTime == -1)));
                                    break;
                                default:
                                    ret = true;
                                    break;
                            }

                        } else {
                            ret = false;
                        }
                        return ret;
                    }

                    // Builds the final BJAction and hands it to sendActionForSwitchInput;
                    // DBManager is only used here to look up the code.
                    private void saveActionEnabler() {
                        BJAction action = new BJAction();

                        DBManager db = new DBManager(PreferenceActivity.this);
                        try {
                            //Salvo en el dispositivo 5, el codigo se lee de la base de datos
                            if (valueDevice != AppConstants.ENABLER_OTHER) {
                                valueCode = db.readCode(valueDevice, valueSelector, valueFunction, valueExecution);
                            }

                            // A new action takes only the selection fields and the creation time.
                            // An edited one is copied first, so fields such as display order and
                            // parent keep their values.
                            if (actionInEdition == null) {
                                action.setDateCreated(Calendar.getInstance().getTimeInMillis());
                                action.setType(AppConstants.TYPE_ACTION_ENABLER);
                                action.setName(valueName);
                                action.setEnabler(valueDevice);
                                action.setSelector(valueSelector);
                                action.setFunction(valueFunction);
                                action.setExecution(valueExecution);
                                action.setExecution_time(valueExecutionTime * 1000);
                                action.setIdCode(valueCode);

                            } else {
                                ///EDITANDO una acción
                                action = new BJAction(actionInEdition);
                                action.setName(valueName);
                                action.setEnabler(valueDevice);
                                action.setSelector(valueSelector);
                                action.setFunction(valueFunction);
                                action.setExecution(valueExecution);
                                action.setExecution_time(valueExecutionTime * 1000);
                                action.setIdCode(valueCode);
                            }

                            // enviamos el evento al dispositivo
                            sendActionForSwitchInput(action);

                        } catch (Exception e) {
                            Log.e(AppConstants.TAG, "Error insert/update enabler action: " + e.getMessage());
                        } finally {
                            db.close();
                        }

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build();

        // LISTENERS DEL VIEW
        initDialogEnablerListeners(dialog);

        // The time option is labelled with "X" until a time is chosen or loaded.
        radioEnablerSelectExecutionTime.setText(String.format(getString(R.string.enabler_execution_time), "X"));
        // Pulse is checked by default, matching the execution value 1 that resetValuesEnablers
        // sets.
        radioEnablerSelectExecutionPulse.setChecked(true);


        //seteamos los valores de la accion en edicion
        if (actionInEdition != null) {
            valueName = actionInEdition.getName();
            edtSelectEnablerName.setText(valueName);
            valueDevice = actionInEdition.getEnabler();
            // selectDevice runs before the code is read from the action. For device type Other it
            // sets the default code 24, which the edited code at valueCode below then replaces.
            selectDevice();
            // The stored device index is the position in the enablers array, the same position
            // picked in showDialogDevices.
            edtSelectEnablerDevice.setText(getResources().getStringArray(R.array.enablers)[valueDevice]);
            valueSelector = actionInEdition.getSelector();
            if (valueSelector != -1) {
                edtSelectEnablerSelector.setText(getResources().getStringArray(R.array.selectors)[valueSelector]);
            }
            valueFunction = actionInEdition.getFunction();
            // obtenemos la función, por cada dispositivo
            int functionPos = valueFunction - 1000;
            String[] array = getResources().getStringArray(R.array.functions);

            if (valueDevice == AppConstants.ENABLER_BED) {
                functionPos -= 2000;
                array = getResources().getStringArray(R.array.functions_bed);
            } else if (valueDevice == AppConstants.ENABLER_SOCKET) {
                functionPos -= 1000;
                array = getResources().getStringArray(R.array.functions_socket);
            }

            // Only -1 is skipped; for -1 the computed position would be negative.
            if (valueFunction != -1) {
                edtSelectEnablerFunction.setText(array[functionPos]);
            }

            valueCode = actionInEdition.getIdCode();
            if (valueCode != -1) {
                edtEnablerCodeValue.setText("" + valueCode);
            }
            valueExecution = actionInEdition.getExecution();
            // Milliseconds back to seconds, for example 5000 becomes 5.
            valueExecutionTime = actionInEdition.getExecution_time() / 1000;

            if (valueExecution != -1) {
                switch (valueExecution) {
                    case AppConstants.EXECUTION_WHILE:
                        radioEnablerSelectExecutionWhile.setChecked(true);
                        break;
                    // Execution value 1 is pulse, the same value the radio group listener sets for
                    // the pulse button.
                    case 1:
                        radioEnablerSelectExecutionPulse.setChecked(true);
                        break;
                    case AppConstants.EXECUTION_TIME_N:
                        radioEnablerSelectExecutionTime.setChecked(true);
                        radioEnablerSelectExecutionTime.setText(String.format(getString(R.string.enabler_execution_time), "" + valueExecutionTime));
                        break;
                    default:
                        break;
                }
            }
        }

        // The name row is hidden, so the name only ever comes from an action being edited.
        edtSelectEnablerName.setVisibility(View.GONE);
        selectEnablerName.setVisibility(View.GONE);

        // Run last so the execution radios reflect the final code: they are enabled only for codes
        // above 127.
        checkExecution();

        dialog.show();

    }

    /**
     * Looks up every dialog widget in the newly built dialog and attaches its listeners. It runs
     * once per dialog, so the fields always point at the newest dialog's views.
     */
    private void initDialogEnablerListeners(MaterialDialog dialog) {
        selectEnablerName = (TextView) dialog.findViewById(R.id.selectEnablerName);
        edtSelectEnablerName = (EditText) dialog.findViewById(R.id.edtSelectEnablerName);
        edtSelectEnablerDevice = (EditText) dialog.findViewById(R.id.edtSelectEnablerDevice);

        viewEnablerSelector = dialog.findViewById(R.id.viewEnablerSelector);
        edtSelectEnablerSelector = (EditText) dialog.findViewById(R.id.edtSelectEnablerSelector);
        viewEnablerFunction = dialog.findViewById(R.id.viewEnablerFunction);
        edtSelectEnablerFunction = (EditText) dialog.findViewById(R.id.edtSelectEnablerFunction);

        viewEnablerExecution = dialog.findViewById(R.id.viewEnablerExecution);
        View selectEnablerExecution = dialog.findViewById(R.id.selectEnablerExecution);
        radioEnablerExecution = (RadioGroup) dialog.findViewById(R.id.radioEnablerExecution);
        radioEnablerSelectExecutionPulse = (AppCompatRadioButton) dialog.findViewById(R.id.radioEnablerSelectExecutionPulse);
        radioEnablerSelectExecutionTime = (AppCompatRadioButton) dialog.findViewById(R.id.radioEnablerSelectExecutionTime);
        radioEnablerSelectExecutionWhile = (AppCompatRadioButton) dialog.findViewById(R.id.radioEnablerSelectExecutionWhile);
        //Ocultamos por defecto los items selecores de ejecucion
        radioEnablerExecution.setVisibility(View.GONE);
        selectEnablerExecution.setVisibility(View.GONE);

        viewEnablerCode = dialog.findViewById(R.id.viewEnablerCode);
        viewEnablerCodeMinus = (LinearLayout) dialog.findViewById(R.id.viewEnablerCodeMinus);
        viewEnablerCodePlus = (LinearLayout) dialog.findViewById(R.id.viewEnablerCodePlus);
        edtEnablerCodeValue = (EditText) dialog.findViewById(R.id.edtEnablerCodeValue);


        edtSelectEnablerName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies the typed name into valueName after every edit.
                valueName = s.toString();
            }
        });

        edtSelectEnablerDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogDevices(getResources().getStringArray(R.array.enablers));
            }
        });

        edtSelectEnablerSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] arrayTemp = getResources().getStringArray(R.array.selectors);
                String[] array;

                // The selector list is cut for some devices: alarm offers the first 4 entries, bed
                // the first 2, every other device the full list. Because the list is only cut at
                // the end, positions still match the SELECTOR constants in showDialogSelectors.
                switch (valueDevice) {
                    case AppConstants.ENABLER_ALARM:
                        array = new String[4];
                        for (int i = 0; i < 4; i++) {
                            array[i] = arrayTemp[i];
                        }
                        break;
                    case AppConstants.ENABLER_BED:
                        array = new String[2];
                        for (int i = 0; i < 2; i++) {
                            array[i] = arrayTemp[i];
                        }
                        break;
                    default:
                        array = arrayTemp;
                        break;
                }


                showDialogSelectors(array);
            }
        });

        edtSelectEnablerFunction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The function list depends on the device; the picked position is turned into a
                // value in showDialogFunction.
                String[] array;
                switch (valueDevice) {
                    case AppConstants.ENABLER_BED:
                        array = getResources().getStringArray(R.array.functions_bed);
                        break;
                    case AppConstants.ENABLER_SOCKET:
                        array = getResources().getStringArray(R.array.functions_socket);
                        break;
                    default:
                        array = getResources().getStringArray(R.array.functions);
                        break;
                }

                showDialogFunction(array);
            }
        });

        // Choosing the time option opens a stepper for the seconds. OK sets the execution to
        // EXECUTION_TIME_N and shows the seconds on the radio label. Cancel unchecks the time
        // option and re-checks the radio of the previous execution.
        radioEnablerSelectExecutionTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The steppers change valueExecutionTime directly, so a value stepped before
                // Cancel stays in the field.
                MaterialDialog dialog = new MaterialDialog.Builder(PreferenceActivity.this)
                        .title(getString(R.string.dialog_execution_time_title))
                        .customView(R.layout.dialog_select_execution_timer, true)
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                valueExecution = AppConstants.EXECUTION_TIME_N;
                                radioEnablerSelectExecutionTime.setText(String.format(getString(R.string.enabler_execution_time), valueExecutionTime));
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                radioEnablerSelectExecutionTime.setChecked(false);
                                switch (valueExecution) {
                                    case AppConstants.EXECUTION_WHILE:
                                        radioEnablerSelectExecutionWhile.setChecked(true);
                                        break;
                                    case 1:
                                        radioEnablerSelectExecutionPulse.setChecked(true);
                                        break;
                                    case AppConstants.EXECUTION_TIME_N:
                                        radioEnablerSelectExecutionTime.setChecked(true);
                                        break;
                                    default:
                                        break;
                                }

                                dialog.dismiss();
                            }
                        })
                        .build();

                LinearLayout viewDialogMinus = (LinearLayout) dialog.findViewById(R.id.viewDialogMinus);
                LinearLayout viewDialogPlus = (LinearLayout) dialog.findViewById(R.id.viewDialogPlus);
                final TextView txtDialogTimer = (TextView) dialog.findViewById(R.id.txtTimerValue);

                // An unset time of -1 is shown as 0.
                txtDialogTimer.setText((valueExecutionTime > -1 ? valueExecutionTime : 0) + getString(R.string.timer_value_seconds));

                viewDialogMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A single tap on minus never goes below 1. From an unset -1, plus gives 0
                        // and then 1.
                        if (valueExecutionTime > 1) {
                            valueExecutionTime--;
                            txtDialogTimer.setText(valueExecutionTime + getString(R.string.timer_value_seconds));
                        }
                    }
                });

                viewDialogPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Plus has no upper limit.
                        valueExecutionTime++;
                        txtDialogTimer.setText(valueExecutionTime + getString(R.string.timer_value_seconds));
                    }
                });


                // The Handler is created on the main thread, so the runnable may update the text.
                // It reposts itself every 100 ms while its flag is set, and decrementing stops at
                // 1.
                final Handler repeatUpdateHandler = new Handler();
                final Runnable RptUpdater = new Runnable() {
                    public void run() {
                        if(mAutoIncrement) {
                            valueExecutionTime++;
                            txtDialogTimer.setText(valueExecutionTime + getString(R.string.timer_value_seconds));
                            repeatUpdateHandler.postDelayed(this, 100);
                        } else if(mAutoDecrement) {
                            if (valueExecutionTime > 1) {
                                valueExecutionTime--;
                                txtDialogTimer.setText(valueExecutionTime + getString(R.string.timer_value_seconds));
                                repeatUpdateHandler.postDelayed(this, 100);
                            }
                        }
                    }
                };

                // A long press sets the flag and starts the repeat. Returning false leaves the
                // press unconsumed, so the click listener may also run once on release.
                viewDialogPlus.setOnLongClickListener(
                        new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View arg0) {
                                mAutoIncrement = true;
                                repeatUpdateHandler.post( RptUpdater );
                                return false;
                            }
                        }
                );

                // Releasing or cancelling the touch clears the flag, so the next run of the
                // runnable does not repost itself. Returning false lets the click and long-press
                // handling still receive the event.
                viewDialogPlus.setOnTouchListener(
                        new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                                        && mAutoIncrement) {
                                    mAutoIncrement = false;
                                }
                                return false;
                            }
                        }
                );

                viewDialogMinus.setOnLongClickListener(
                        new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View arg0) {
                                mAutoDecrement = true;
                                repeatUpdateHandler.post( RptUpdater );
                                return false;
                            }
                        }
                );

                viewDialogMinus.setOnTouchListener(
                        new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                        && mAutoDecrement ) {
                                    mAutoDecrement = false;
                                }
                                return false;
                            }
                        }
                );
                // Show dialog
                dialog.show();


            }
        });

        // Typed codes are limited to 0..254: for example, 300 is replaced by "254" and valueCode
        // becomes 254. The setText call runs this listener again, and the second pass is already
        // in range, so the loop stops.
        edtEnablerCodeValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Empty or non-numeric text throws here; the exception is printed and
                    // valueCode keeps its previous value.
                    int value = Integer.parseInt(s.toString());
                    if (value < 0) {
                        edtEnablerCodeValue.setText("0");
                        value = 0;
                    } else if (value > 254) {
                        edtEnablerCodeValue.setText("254");
                        value = 254;
                    }
                    valueCode = value;
                    checkExecution();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Only while and pulse are handled here; the time option sets its value only when its own
        // timer dialog is confirmed.
        radioEnablerExecution.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioEnablerSelectExecutionWhile:
                        valueExecution = AppConstants.EXECUTION_WHILE;
                        break;
                    case R.id.radioEnablerSelectExecutionPulse:
                        valueExecution = 1;
                        break;
                    default:
                        break;
                }
            }
        });

        viewEnablerCodeMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on minus stops at 1 and a tap on plus stops at 254. checkExecution runs
                // after each tap so the radios follow the 127/128 boundary.
                if (valueCode > 1) {
                    valueCode--;
                    edtEnablerCodeValue.setText("" + valueCode);
                }
                checkExecution();
            }
        });
        viewEnablerCodePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (valueCode < 254) {
                    valueCode++;
                    edtEnablerCodeValue.setText("" + valueCode);
                }
                checkExecution();
            }
        });
        final Handler repeatUpdateHandler = new Handler();
        // Holding plus repeats up to 254. Holding minus repeats only while the code is above 128,
        // so starting from 130 it gives 129, then 128, then stops. From 24 it does nothing.
        final Runnable RptUpdater = new Runnable() {
            public void run() {
                if(mAutoIncrement){
                    if (valueCode < 254) {
                        valueCode++;
                        edtEnablerCodeValue.setText("" + valueCode);
                        repeatUpdateHandler.postDelayed( this, 100 );
                    }
                }
                else if( mAutoDecrement){
                    if (valueCode > 128) {
                        valueCode--;
                        edtEnablerCodeValue.setText("" + valueCode);
                        repeatUpdateHandler.postDelayed( this, 100 );
                    }
                }
            }
        };

        // Uses the same flags as the timer stepper; each flag is cleared by the touch listener on
        // the same button.
        viewEnablerCodePlus.setOnLongClickListener(
                new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View arg0) {
                        mAutoIncrement = true;
                        repeatUpdateHandler.post( RptUpdater );
                        return false;
                    }
                }
        );

        viewEnablerCodePlus.setOnTouchListener(
                new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                && mAutoIncrement ){
                            mAutoIncrement = false;
                        }
                        return false;
                    }
                }
        );

        viewEnablerCodeMinus.setOnLongClickListener(
                new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View arg0) {
                        mAutoDecrement = true;
                        repeatUpdateHandler.post( RptUpdater );
                        return false;
                    }
                }
        );

        viewEnablerCodeMinus.setOnTouchListener(
                new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                                && mAutoDecrement ){
                            mAutoDecrement = false;
                        }
                        return false;
                    }
                }
        );
    }


    /**
     * The picked position becomes valueDevice. The earlier selector, function and code are cleared
     * before selectDevice shows the rows for the new device.
     */
    public void showDialogDevices(final CharSequence[] items) {
        hideSoftInput();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String selected = items[item].toString();
                valueDevice = item;
                edtSelectEnablerDevice.setText(selected);
                resetValuesEnablers();
                selectDevice();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Maps the picked position 0..15 to SELECTOR_0 through SELECTOR_F; any other position leaves
     * valueSelector unchanged.
     */
    public void showDialogSelectors(final CharSequence[] items) {
        hideSoftInput();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                String selected = items[item].toString();
                edtSelectEnablerSelector.setText(selected);
                switch (item) {
                    case 0:
                        valueSelector = AppConstants.SELECTOR_0;
                        break;
                    case 1:
                        valueSelector = AppConstants.SELECTOR_1;
                        break;
                    case 2:
                        valueSelector = AppConstants.SELECTOR_2;
                        break;
                    case 3:
                        valueSelector = AppConstants.SELECTOR_3;
                        break;
                    case 4:
                        valueSelector = AppConstants.SELECTOR_4;
                        break;
                    case 5:
                        valueSelector = AppConstants.SELECTOR_5;
                        break;
                    case 6:
                        valueSelector = AppConstants.SELECTOR_6;
                        break;
                    case 7:
                        valueSelector = AppConstants.SELECTOR_7;
                        break;
                    case 8:
                        valueSelector = AppConstants.SELECTOR_8;
                        break;
                    case 9:
                        valueSelector = AppConstants.SELECTOR_9;
                        break;
                    case 10:
                        valueSelector = AppConstants.SELECTOR_A;
                        break;
                    case 11:
                        valueSelector = AppConstants.SELECTOR_B;
                        break;
                    case 12:
                        valueSelector = AppConstants.SELECTOR_C;
                        break;
                    case 13:
                        valueSelector = AppConstants.SELECTOR_D;
                        break;
                    case 14:
                        valueSelector = AppConstants.SELECTOR_E;
                        break;
                    case 15:
                        valueSelector = AppConstants.SELECTOR_F;
                        break;
                    default:
                        break;
                }

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Maps the picked position, together with the current device, to a FUNCTION constant.
     * Positions 0..5 depend on the device, and for socket only 0..2. For alarm or Other they
     * change nothing. Positions 6..22 map to the memory and key constants whatever the device.
     */
    public void showDialogFunction(final CharSequence[] items) {

        hideSoftInput();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                String selected = items[item].toString();
                edtSelectEnablerFunction.setText(selected);

                // El codigo de la funcion depende del dispositivo: 3000+ (1), 1000+ (2 y 3), 2000+ (4)
                switch (item) {
                    case 0:
                        switch (valueDevice) {
                            case AppConstants.ENABLER_BED:
                                valueFunction = AppConstants.FUNCTION_UP_HEAD;
                                break;
                            case AppConstants.ENABLER_PHONE_A:
                            case AppConstants.ENABLER_PHONE_B:
                                valueFunction = AppConstants.FUNCTION_MEMORY_0;
                                break;
                            case AppConstants.ENABLER_SOCKET:
                                valueFunction = AppConstants.FUNCTION_ON;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (valueDevice) {
                            case AppConstants.ENABLER_BED:
                                valueFunction = AppConstants.FUNCTION_DOWN_HEAD;
                                break;
                            case AppConstants.ENABLER_PHONE_A:
                            case AppConstants.ENABLER_PHONE_B:
                                valueFunction = AppConstants.FUNCTION_MEMORY_1;
                                break;
                            case AppConstants.ENABLER_SOCKET:
                                valueFunction = AppConstants.FUNCTION_OFF;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (valueDevice) {
                            case AppConstants.ENABLER_BED:
                                valueFunction = AppConstants.FUNCTION_UP_FEET;
                                break;
                            case AppConstants.ENABLER_PHONE_A:
                            case AppConstants.ENABLER_PHONE_B:
                                valueFunction = AppConstants.FUNCTION_MEMORY_2;
                                break;
                            case AppConstants.ENABLER_SOCKET:
                                valueFunction = AppConstants.FUNCTION_TOGGLE;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (valueDevice) {
                            case AppConstants.ENABLER_BED:
                                valueFunction = AppConstants.FUNCTION_DOWN_FEET;
                                break;
                            case AppConstants.ENABLER_PHONE_A:
                            case AppConstants.ENABLER_PHONE_B:
                                valueFunction = AppConstants.FUNCTION_MEMORY_3;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (valueDevice) {
                            case AppConstants.ENABLER_BED:
                                valueFunction = AppConstants.FUNCTION_EXTRA_1;
                                break;
                            case AppConstants.ENABLER_PHONE_A:
                            case AppConstants.ENABLER_PHONE_B:
                                valueFunction = AppConstants.FUNCTION_MEMORY_4;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (valueDevice) {
                            case AppConstants.ENABLER_BED:
                                valueFunction = AppConstants.FUNCTION_EXTRA_2;
                                break;
                            case AppConstants.ENABLER_PHONE_A:
                            case AppConstants.ENABLER_PHONE_B:
                                valueFunction = AppConstants.FUNCTION_MEMORY_5;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        valueFunction = AppConstants.FUNCTION_MEMORY_6;
                        break;
                    case 7:
                        valueFunction = AppConstants.FUNCTION_MEMORY_7;
                        break;
                    case 8:
                        valueFunction = AppConstants.FUNCTION_MEMORY_8;
                        break;
                    case 9:
                        valueFunction = AppConstants.FUNCTION_MEMORY_9;
                        break;
                    case 10:
                        valueFunction = AppConstants.FUNCTION_KEY_0;
                        break;
                    case 11:
                        valueFunction = AppConstants.FUNCTION_KEY_1;
                        break;
                    case 12:
                        valueFunction = AppConstants.FUNCTION_KEY_2;
                        break;
                    case 13:
                        valueFunction = AppConstants.FUNCTION_KEY_3;
                        break;
                    case 14:
                        valueFunction = AppConstants.FUNCTION_KEY_4;
                        break;
                    case 15:
                        valueFunction = AppConstants.FUNCTION_KEY_5;
                        break;
                    case 16:
                        valueFunction = AppConstants.FUNCTION_KEY_6;
                        break;
                    case 17:
                        valueFunction = AppConstants.FUNCTION_KEY_7;
                        break;
                    case 18:
                        valueFunction = AppConstants.FUNCTION_KEY_8;
                        break;
                    case 19:
                        valueFunction = AppConstants.FUNCTION_KEY_9;
                        break;
                    case 20:
                        valueFunction = AppConstants.FUNCTION_HANDSFREE;
                        break;
                    case 21:
                        valueFunction = AppConstants.FUNCTION_KEY_AST;
                        break;
                    case 22:
                        valueFunction = AppConstants.FUNCTION_KEY_ALM;
                        break;

                    default:
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The execution radios are usable only for codes 128..254: code 24 disables them, code 200
     * enables them. This is the same threshold attemptSaveEnabler uses for device type Other.
     */
    private void checkExecution() {
        radioEnablerExecution.setEnabled(valueCode > 127);
        radioEnablerSelectExecutionPulse.setEnabled(valueCode > 127);
        radioEnablerSelectExecutionTime.setEnabled(valueCode > 127);
        radioEnablerSelectExecutionWhile.setEnabled(valueCode > 127);
    }

    /**
     * Hides the keyboard using the name field's window before a picker opens; before the first
     * dialog exists there is nothing to hide.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (edtSelectEnablerName != null) {
            imm.hideSoftInputFromWindow(edtSelectEnablerName.getWindowToken(), 0);
        }
    }

    /**
     * Clears the selection and sets the execution to 1, the pulse value. When the code field
     * exists, setText("0") runs its watcher, which parses the text and leaves valueCode at 0
     * rather than -1.
     */
    private void resetValuesEnablers() {
        valueFunction = -1;
        valueCode = -1;
        valueSelector = -1;
        valueExecution = 1;
        valueExecutionTime = -1;
        if (edtSelectEnablerFunction != null) {
            edtSelectEnablerFunction.setText("");
        }
        if (edtSelectEnablerSelector != null) {
            edtSelectEnablerSelector.setText("");
        }
        if (edtEnablerCodeValue != null) {
            edtEnablerCodeValue.setText("0");
        }
    }

    /**
     * Shows only the rows the chosen device uses. Bed hides the time option and enables pulse and
     * while, and Other shows the time option.
     */
    private void selectDevice() {
        switch (valueDevice) {
            case AppConstants.ENABLER_ALARM:
                viewEnablerSelector.setVisibility(View.VISIBLE);
                viewEnablerFunction.setVisibility(View.GONE);
                viewEnablerCode.setVisibility(View.GONE);
                viewEnablerExecution.setVisibility(View.GONE);
                break;
            case AppConstants.ENABLER_BED:
                viewEnablerSelector.setVisibility(View.VISIBLE);
                viewEnablerFunction.setVisibility(View.VISIBLE);
                viewEnablerCode.setVisibility(View.GONE);
                viewEnablerExecution.setVisibility(View.VISIBLE);
                radioEnablerSelectExecutionPulse.setEnabled(true);
                radioEnablerSelectExecutionWhile.setEnabled(true);
                radioEnablerSelectExecutionTime.setVisibility(View.GONE);
                break;
            case AppConstants.ENABLER_PHONE_A:
            case AppConstants.ENABLER_PHONE_B:
                viewEnablerSelector.setVisibility(View.GONE);
                viewEnablerFunction.setVisibility(View.VISIBLE);
                viewEnablerCode.setVisibility(View.GONE);
                viewEnablerExecution.setVisibility(View.GONE);
                break;
            case AppConstants.ENABLER_SOCKET:
                viewEnablerSelector.setVisibility(View.VISIBLE);
                viewEnablerFunction.setVisibility(View.VISIBLE);
                viewEnablerCode.setVisibility(View.GONE);
                viewEnablerExecution.setVisibility(View.GONE);
                break;
            case AppConstants.ENABLER_OTHER:
                viewEnablerSelector.setVisibility(View.GONE);
                viewEnablerFunction.setVisibility(View.GONE);
                viewEnablerCode.setVisibility(View.VISIBLE);
                viewEnablerExecution.setVisibility(View.VISIBLE);
                radioEnablerSelectExecutionTime.setVisibility(View.VISIBLE);
                // Other starts with code 24. setText runs the code watcher, which stores 24 again,
                // and checkExecution then disables the radios because 24 is not above 127.
                valueCode = 24;
                edtEnablerCodeValue.setText("" + valueCode);
                checkExecution();
                break;
            default:

                break;

        }
    }

    /**
     * Sends only actions of the enabler type. Each check in turn—BLE supported, initialised,
     * enabled, then connected—shows its own snackbar and stops on failure. The connection uses the
     * stored device address and firmware version.
     */
    private void sendActionForSwitchInput(final BJAction action) {
        if (action.getType() == AppConstants.TYPE_ACTION_ENABLER) {
            // Verifica Dispositivo BLE
            if (!BjBLE.INSTANCE.IsBleSupported(this)) {
                Snackbar.make(findViewById(R.id.viewPreferenceBjcbleMac), R.string.ble_unsopported, Snackbar.LENGTH_LONG).show();
            } else if (!BjBLE.INSTANCE.Init(this, null)) {
                Snackbar.make(findViewById(R.id.viewPreferenceBjcbleMac), R.string.ble_no_init, Snackbar.LENGTH_LONG).show();
            } else if (!BjBLE.INSTANCE.IsBleEnabled()) {
                // The snackbar action asks the system to turn Bluetooth on under
                // REQUEST_ENABLE_BT. onActivityResult passes that result to super without handling
                // it.
                Snackbar.make(findViewById(R.id.viewPreferenceBjcbleMac), R.string.ble_disabled, Snackbar.LENGTH_LONG).setAction(R.string.ble_action_enable, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, AppConstants.REQUEST_ENABLE_BT);
                    }
                }).show();
                //Conecta con el dispositivo
            } else if (!BjBLE.INSTANCE.Connect(PreferenceUtil.getBjcbleMac(), PreferenceUtil.getFwVersion())) {
                Snackbar.make(findViewById(R.id.viewPreferenceBjcbleMac), R.string.ble_disconnected, Snackbar.LENGTH_LONG).show();
            } else {
                // The progress dialog cannot be dismissed by back or outside touches; it closes in
                // onPostExecute.
                final MaterialDialog dialog = new MaterialDialog.Builder(PreferenceActivity.this)
                        .title("Switch Input: " + "Sending action")
                        .content("Please wait...")
                        .progress(true, 0)
                        .cancelable(false)
                        .negativeText(android.R.string.cancel)
                        .build();
                dialog.show();

                // The waits and BLE calls run off the main thread. The task waits 2 s, sends the
                // action's code, waits 1 s, then closes the connection. An interrupted wait is
                // ignored, and the result is always true.
                new AsyncTask<BJAction, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(BJAction... params) {
                        //Pequeño delay antes de enviar
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                        }
                        BjBLE.INSTANCE.SwitchInput(action.getIdCode());

                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }// wait for received

                        // Close BLE
                        BjBLE.INSTANCE.Close();

                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        super.onPostExecute(aBoolean);
                        dialog.dismiss();
                        Snackbar.make(viewPreferenceBjcbleMac, "Action sent", Snackbar.LENGTH_LONG).show();
                    }
                }.execute(action);

            }
        }
    }
}
