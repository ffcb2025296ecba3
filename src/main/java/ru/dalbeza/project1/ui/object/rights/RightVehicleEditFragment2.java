/*
 * Lets the user view and change which rights one operator holds on one vehicle, sending each
 * change to the server. On start, loader 143 fetches the list of grantable rights, which becomes
 * listRightVehicle with every value false. Loader 140 then fetches the accesses, and
 * showRightInFragment copies the allow flags of the operator and vehicle given in the arguments. A
 * checkbox tap or the complete button gathers the entries flagged as changed into
 * listRightsForSave. These are sent one at a time through loader 141 (grant) or 142 (revoke), and
 * each reply starts the next request. When no right is left allowed, the operator's access is
 * removed and the fragment closes.
 */
package ru.dalbeza.project1.ui.object.rights;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.AccessesVehicleEditLoader;
import ru.dalbeza.project1.controller.loader.AccessesVehicleLoader;
import ru.dalbeza.project1.controller.loader.AccessibleRightsLoader;
import ru.dalbeza.project1.models.AccessesVehicle;
import ru.dalbeza.project1.models.AccessibleVehicleRight;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.EnumerationRightVehicle;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.BaseFragment;
import ru.dalbeza.project1.ui.object.VehicleActivity;

/**
 * Implements the adapter's RightSwitchFragment callback so checkbox taps in the list come back to
 * setClickCheckBoxPositionRight with the row position.
 */
public class RightVehicleEditFragment2 extends BaseFragment implements Observer, LoaderManager.LoaderCallbacks, ItemRightFragmentRightVehicleEdit2Adapter.RightSwitchFragment {

    private Vehicle vehicleToRight;
    private TextView tvNameOperatorId;
    private TextView titleRightEditVehicle;
    private ImageView btnBack;
    private ImageView btnComplete;
    private Bundle bundleFragmentBefore;
    private View viewRightVehicleEditFragment;
    /**
     * Set from the attaching activity, then replaced in onCreateView by the application context,
     * which is later used for resources, toasts and loader construction.
     */
    private Context context;
    Activity activity;

    private ListView lvListRight;
    private ItemRightFragmentRightVehicleEdit2Adapter itemRightFragmentRightVehicleEdit2Adapter;

    /**
     * Backs the list adapter and is mutated in place by every handler below, so it must stay the
     * same instance for the adapter to show changes after notifyDataSetChanged.
     */
    private ArrayList<ObjectRightForSave> listRightVehicle;

    /**
     * Last loader arguments read in onCreateLoader; they stay as fields, so a revoke loader reuses
     * the allowedBundle left by the previous grant request.
     */
    String vehicleIdBundle = null;
    String operatorIdBundle = null;
    String rightBundle = null;
    String allowedBundle = null;
    String requestMessageIdBundle = null;

    /**
     * Both stay -1 when the fragment arguments lack the key; request helpers only issue loads for
     * a positive vehicleIdToRight.
     */
    private int vehicleIdToRight = -1;
    private int IdOperator = -1;

    /**
     * Loader ids; onCreateLoader and onLoadFinished switch on the literal values 140 to 143, so
     * changing one here also requires changing the matching case labels.
     */
    private int API_LOADER_ACCESSES_VEHICLE = 140;
    private int API_LOADER_EDIT_ACCESS_VEHICLE = 141;
    private int API_LOADER_DEL_ACCESS_VEHICLE = 142;
    private int API_LOADER_ALL_ACCESSIBLE_RIGHTS_ON_VEHICLE = 143;

    /**
     * Overwritten from the arguments in onCreateView, where a missing key yields -1 rather than
     * this default.
     */
    private int number_fragment_call_from = 1;

    /**
     * Only this overload stores the host; the deprecated Activity overload below just forwards to
     * super.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Runs before onCreateView, which relies on activity already being set to derive the
     * application context.
     */
    protected void onAttachToContext(Context context) {

        this.context = context;
        // The cast requires the host context to be an Activity; later code additionally casts it
        // to AppCompatActivity, BaseActivity and VehicleActivity.
        activity = (Activity) context;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.item_right_fragment_right_vehicle_edit_2;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance here, before onCreateView hands it to the adapter, so
        // view recreation keeps the same list.
        listRightVehicle = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRightVehicleEditFragment = inflater.inflate(R.layout.f_right_vehicle_edit_2, container, false);

        // Swaps the stored context for the application context; the adapter, loaders and toasts
        // all receive this one.
        context = activity.getApplicationContext();

        initView(viewRightVehicleEditFragment);

        //Получим bundle с информцией переданной при вызове эти фрагмента
        bundleFragmentBefore = getArguments();
        if (bundleFragmentBefore != null) {
            vehicleIdToRight = bundleFragmentBefore.getInt("vehicle_id", -1);
            IdOperator = bundleFragmentBefore.getInt("operator_vehicle_id", -1);

            number_fragment_call_from = bundleFragmentBefore.getInt("bundle_type_fragment_from", -1);

        }

        // Looks the vehicle up locally by the id from the arguments; its name fills the title and
        // its id drives the accesses request.
        vehicleToRight = Vehicle.get(activity.getContentResolver(), vehicleIdToRight);

        titleRightEditVehicle = (TextView) viewRightVehicleEditFragment.findViewById(R.id.title_right_edit_vehicle);
        btnBack = (ImageView) viewRightVehicleEditFragment.findViewById(R.id.btn_back);
        btnComplete = (ImageView) viewRightVehicleEditFragment.findViewById(R.id.btn_complete);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBackFragmentCloseCurrent();
            }
        });

        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves any entries still flagged as changed, e.g. ones left after a failed
                // request; if none are flagged, it only clears wait mode and re-enables the
                // buttons.
                prepareDataToSave(listRightVehicle);
            }
        });

        titleRightEditVehicle.setText(vehicleToRight.getName("Vehicle"));

        itemRightFragmentRightVehicleEdit2Adapter = new ItemRightFragmentRightVehicleEdit2Adapter(context, listRightVehicle, this);
        lvListRight.setAdapter(itemRightFragmentRightVehicleEdit2Adapter);

        return viewRightVehicleEditFragment;
    }

    private void initView(View view) {
        tvNameOperatorId = (TextView) view.findViewById(R.id.tv_name_operator_id);
        lvListRight = (ListView) view.findViewById(R.id.lv_list_right);

    }

    /**
     * Each start reloads both lists, so listRightVehicle is rebuilt from the server with every
     * value false before the accesses request fills it in again, dropping local edits that were
     * not saved.
     */
    @Override
    public void onStart() {
        super.onStart();

        createLoaderAccessibleRightsOnVehicle();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows the support action bar again when the fragment stops; this assumes the host is an
     * AppCompatActivity with an action bar.
     */
    @Override
    public void onStop() {
        super.onStop();

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object arg) {
    }

    ArrayList<ObjectRightForSave> listRights;

    /**
     * Finds the entry whose id equals IdOperator, puts its name in the header, and copies allow
     * flags for the first vehicle-rights entry into matching rows. Scanning stops at the first
     * operator match. The adapter is notified even when nothing matched, leaving every row false.
     * Seven right codes are handled; any other code, CommandAccess included, keeps its value from
     * construction.
     */
    public void showRightInFragment(ArrayList<AccessesVehicle> listRights, ArrayList<ObjectRightForSave> listRightVehicle) {
        for (int i = 0; i < listRights.size(); i++) {
            if (listRights.get(i).getId() == IdOperator) {

                AccessesVehicle accesses = listRights.get(i);

                String nameOperatorRightVehicle = context.getResources().getString(R.string.right_vehicle_operator) + " " + accesses.getName();

                tvNameOperatorId.setText(nameOperatorRightVehicle);

                // Only element 0 of the vehicle-rights list is read, and only when its id equals
                // the vehicle being edited; other elements are never examined.
                if (listRights.get(i).getAccessesVehicleRightses().size() > 0) {
                    if (vehicleIdToRight == listRights.get(i).getAccessesVehicleRightses().get(0).getId()) { //проверка ИД машины для которой пришли права

                        for (int j = 0; j < listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().size(); j++) {

                            if (listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().get(j).getRight().
                                    equals(EnumerationRightVehicle.VehicleAccess.toString())) {
                                ObjectRightForSave vehicleAccess = new ObjectRightForSave();
                                vehicleAccess.setKey(EnumerationRightVehicle.VehicleAccess.toString());
                                vehicleAccess.setValue(listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().get(j).isAllow());
                                // The helper updates the element in place and returns the same
                                // list, so this reassignment only rebinds the local parameter,
                                // which already refers to the field list.
                                listRightVehicle = prepareListRightVehicleAfterDownloadRight(vehicleAccess, listRightVehicle);
                            } else if (listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().get(j).getRight().
                                    equals(EnumerationRightVehicle.PathAccess.toString())) {
                                ObjectRightForSave pathAccess = new ObjectRightForSave();
                                pathAccess.setKey(EnumerationRightVehicle.PathAccess.toString());
                                pathAccess.setValue(listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().get(j).isAllow());
                                listRightVehicle = prepareListRightVehicleAfterDownloadRight(pathAccess, listRightVehicle);
                            } else if (listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().get(j).getRight().
                                    equals(EnumerationRightVehicle.EditVehicles.toString())) {
                                ObjectRightForSave editVehicle = new ObjectRightForSave();
                                editVehicle.setKey(EnumerationRightVehicle.EditVehicles.toString());
                                editVehicle.setValue(listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().get(j).isAllow());
                                listRightVehicle = prepareListRightVehicleAfterDownloadRight(editVehicle, listRightVehicle);
                            } else if (listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().get(j).getRight().
                                    equals(EnumerationRightVehicle.ViewControllerPhone.toString())) {
                                ObjectRightForSave controllerPhone = new ObjectRightForSave();
                                controllerPhone.setKey(EnumerationRightVehicle.ViewControllerPhone.toString());
                                controllerPhone.setValue(listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().get(j).isAllow());
                                listRightVehicle = prepareListRightVehicleAfterDownloadRight(controllerPhone, listRightVehicle);
                            } else if (listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().get(j).getRight().
                                    equals(EnumerationRightVehicle.ViewControllerDeviceID.toString())) {
                                ObjectRightForSave controllerDeviceId = new ObjectRightForSave();
                                controllerDeviceId.setKey(EnumerationRightVehicle.ViewControllerDeviceID.toString());
                                controllerDeviceId.setValue(listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().get(j).isAllow());
                                listRightVehicle = prepareListRightVehicleAfterDownloadRight(controllerDeviceId, listRightVehicle);
                            } else if (listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().get(j).getRight().
                                    equals(EnumerationRightVehicle.Immobilization.toString())) {
                                ObjectRightForSave controllerDeviceId = new ObjectRightForSave();
                                controllerDeviceId.setKey(EnumerationRightVehicle.Immobilization.toString());
                                controllerDeviceId.setValue(listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().get(j).isAllow());
                                listRightVehicle = prepareListRightVehicleAfterDownloadRight(controllerDeviceId, listRightVehicle);
                            } else if (listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().get(j).getRight().
                                    equals(EnumerationRightVehicle.ChangeDeviceConfigBySMS.toString())) {
                                ObjectRightForSave controllerDeviceId = new ObjectRightForSave();
                                controllerDeviceId.setKey(EnumerationRightVehicle.ChangeDeviceConfigBySMS.toString());
                                controllerDeviceId.setValue(listRights.get(i).getAccessesVehicleRightses().get(0).getVehicleRightses().get(j).isAllow());
                                listRightVehicle = prepareListRightVehicleAfterDownloadRight(controllerDeviceId, listRightVehicle);
                            }
                        }
                    }
                }
                break;
            }
        }

        itemRightFragmentRightVehicleEdit2Adapter.notifyDataSetChanged();
    }

    //обновляю список прав для ИД машины и доступов определенного пользователя
    private ArrayList<ObjectRightForSave> prepareListRightVehicleAfterDownloadRight(ObjectRightForSave right, ArrayList<ObjectRightForSave> listRightVehicle) {
        for (int i = 0; i < listRightVehicle.size(); i++) {
            if (right.getKey().equals(listRightVehicle.get(i).getKey())) {
                listRightVehicle.get(i).setValue(right.getValue());
                break;
            }
        }

        return listRightVehicle;
    }

    //Проверяем нужно ли что то проверять на сервере и если нужно то устанавливаем либо удаляем право
    ArrayList<ObjectRightForSave> listRightsForSave;

    /**
     * Collects the rows with changeValue true into a new listRightsForSave, replacing any list
     * from an earlier pass. When at least one row is collected, it enters wait mode and locks both
     * buttons until the request chain ends. Otherwise it just unlocks them.
     */
    private void prepareDataToSave(ArrayList<ObjectRightForSave> listRightVehicle) {
        listRightsForSave = new ArrayList<>();

        for (int i = 0; i < listRightVehicle.size(); i++) {
            if (listRightVehicle.get(i).getChangeValue()) {
                listRightsForSave.add(listRightVehicle.get(i));
            }
        }

        if (listRightsForSave != null && listRightsForSave.size() > 0) {
            //start procedure of save
            startWaitMode();

            btnComplete.setEnabled(false);
            btnBack.setEnabled(false);

            startSetDelRight(listRightsForSave);
        } else {
            stopWaitMode();
            btnComplete.setEnabled(true);
            btnBack.setEnabled(true);
        }
    }

    /**
     * Only the head of the list is sent. Its value picks a grant request (true) or a revoke
     * request (false). The rest is sent one by one as handlerSuccessSaveLoaderFinish removes each
     * confirmed entry, so at most one request is in flight.
     */
    private void startSetDelRight(ArrayList<ObjectRightForSave> listRightsForSave) {
        if (listRightsForSave != null && listRightsForSave.size() > 0) {
            if (listRightsForSave.get(0).getValue()) { //устанавливаем
                startSetRight(listRightsForSave);
            } else {
                startDelRight(listRightsForSave);
            }
        }
    }

    private void startSetRight(ArrayList<ObjectRightForSave> listRightsForSave) {
        if (listRightsForSave != null && listRightsForSave.size() > 0) {
            // The request message id is always null from this path.
            setAccessesVehicleLoader(vehicleIdToRight, IdOperator, listRightsForSave.get(0).getKey(), listRightsForSave.get(0).getValue(), null);
        }
    }

    private void startDelRight(ArrayList<ObjectRightForSave> listRightsForSave) {
        if (listRightsForSave != null && listRightsForSave.size() > 0) {
            // Argument order here is operator then vehicle, matching the parameter order of
            // delAccessesVehicleLoader rather than that of setAccessesVehicleLoader.
            delAccessesVehicleLoader(IdOperator, vehicleIdToRight, listRightsForSave.get(0).getKey(), null);
        }
    }

    //Проверка ответа от сервера на запрос по сохранению прав
    private boolean checkServerAnswer(String answer) {
        if (answer.equals(EnumerationRightVehicle.VehicleAccess.toString())
                || answer.equals(EnumerationRightVehicle.PathAccess.toString())
                || answer.equals(EnumerationRightVehicle.EditVehicles.toString())
                || answer.equals(EnumerationRightVehicle.ViewControllerPhone.toString())
                || answer.equals(EnumerationRightVehicle.ViewControllerDeviceID.toString())
                || answer.equals(EnumerationRightVehicle.Immobilization.toString())
                || answer.equals(EnumerationRightVehicle.CommandAccess.toString())
                || answer.equals(EnumerationRightVehicle.ChangeDeviceConfigBySMS.toString())) {

            return true;
        } else if (answer.equals("Forbidden")) {
            String message = context.getResources().getString(R.string.right_save_to_server_forbidden);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return false;
        } else if (answer.equals("False")) {
            String message = context.getResources().getString(R.string.right_save_to_server_error);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return false;
        }

        return false;
    }

    /**
     * Removes the first pending entry whose key equals the reply and sends the next one. When the
     * list empties, it ends wait mode and decides the outcome from the full listRightVehicle. If
     * some right is still allowed, the changed flags are cleared. Otherwise the operator's access
     * is dropped.
     */
    private void handlerSuccessSaveLoaderFinish(String answer, ArrayList<ObjectRightForSave> listRightsForSave) {
        if (listRightsForSave != null) {
            if (listRightsForSave.size() > 0) {
                for (int i = 0; i < listRightsForSave.size(); i++) {
                    if (listRightsForSave.get(i).getKey().equals(answer)) {
                        listRightsForSave.remove(i);
                        // Re-points the field at the shortened list; the parameter already refers
                        // to the field list in both handler paths, so this keeps them the same
                        // object.
                        this.listRightsForSave = listRightsForSave;
                        break;
                    }
                }

                if (listRightsForSave.size() > 0) {
                    startSetDelRight(listRightsForSave);
                } else { //все права отправлены на сервер
                    // выключаю спинер и показываю toast с информацией что все прошло хорошо
                    stopWaitMode();
                    btnComplete.setEnabled(true);
                    btnBack.setEnabled(true);

                    // True once any row is allowed. For example, after revoking VehicleAccess and
                    // PathAccess with nothing else set, it stays false and the branch below
                    // removes the operator.
                    boolean pSmthTOd = false;
                    for (int i = 0; i < listRightVehicle.size(); i++) {
                        if (listRightVehicle.get(i).getValue()) {//если установлен хотя бы 1 из прав, значит сам оператор может управлять машиной
                            pSmthTOd = true;
                            break;
                        }
                    }
                    if (pSmthTOd) {
                        String message = context.getResources().getString(R.string.right_save_to_server_ok);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        // Clearing the change flags is what stops the next prepareDataToSave from
                        // resending rights that the server already accepted.
                        this.listRightsForSave = null;

                        //снимаем признак того что значение права изменилось
                        for (int i = 0; i < listRightVehicle.size(); i++) {
                            if (listRightVehicle.get(i).getChangeValue()) {
                                listRightVehicle.get(i).setChangeValue(false);
                            }
                        }

                    } else { //если выключены все права тогда удаляю доступ для оператора на управление машиной
                        // The Handler is built on the current thread, the UI thread via
                        // runOnUiThread, so message 1 runs on a later pass of its loop. That is
                        // after this loader callback has returned. Only then does it call the
                        // host's removeAccessOperator and close the fragment. The host must be a
                        // VehicleActivity.
                        Handler handler = new Handler() {
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case 1: {
                                        ((VehicleActivity) activity).removeAccessOperator(IdOperator);
                                        getBackFragmentCloseCurrent();
                                        break;
                                    }
                                }
                            }
                        };
                        handler.sendEmptyMessage(1);
                    }
                }
            } else {
                stopWaitMode();
                btnComplete.setEnabled(true);
                btnBack.setEnabled(true);
            }
        } else {
            stopWaitMode();
            btnComplete.setEnabled(true);
            btnBack.setEnabled(true);
        }
    }

    /**
     * The guard tests the field vehicleIdToRight, not the argument; the same applies to the two
     * helpers below.
     */
    private void getAccessesVehicleLoader(int vehicleId) {
        if (vehicleIdToRight > 0) {
            createLoaderGetAccessesVehicleRights(vehicleId);
        }
    }

    private void setAccessesVehicleLoader(int vehicleId, int operatorId, String right, boolean allowed, String requestMessageId) {
        if (vehicleIdToRight > 0) {
            createLoaderSetAccessesVehicleRights(vehicleId, operatorId, right, allowed, requestMessageId);
        }
    }

    private void delAccessesVehicleLoader(int operatorId, int vehicleId, String right, String requestMessageId) {
        if (vehicleIdToRight > 0) {
            createLoaderDelAccessesVehicleRights(operatorId, vehicleId, right, requestMessageId);
        }
    }

    //возврат в предыдущий фрагмент
    private void getBackFragmentCloseCurrent() {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commit();
    }

    @Override
    public void setClickCheckBoxPositionRight(int position, ObjectRightForSave objectRightForSave) {

        listRightVehicle.get(position).setChangeValue(objectRightForSave.getChangeValue());
        listRightVehicle.get(position).setValue(objectRightForSave.getValue());

        if (objectRightForSave.getKey().equals(EnumerationRightVehicle.VehicleAccess.toString())) {
            // Unchecking VehicleAccess also unchecks every other allowed right and flags it
            // changed. For example, with VehicleAccess and PathAccess true, tapping off
            // VehicleAccess leaves both false. VehicleAccess carries the adapter's flag, and
            // PathAccess is flagged by this loop. Both are then revoked.
            if (!objectRightForSave.getValue()) {//если запрещаем доступ к машине то сразу и всем остальным записям правам сбрасываем галочки
                for (int i = 0; i < listRightVehicle.size(); i++) {
                    if (listRightVehicle.get(i).getValue()) {
                        listRightVehicle.get(i).setChangeValue(true);
                        listRightVehicle.get(i).setValue(false);
                    }
                }
            }
        }
        // Every tap starts a save straight away, so the complete button only matters for entries
        // left flagged after a failure.
        prepareDataToSave(listRightVehicle);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        String vehicle;

        switch (id) {
            case 140: // LOADER_ACCESSES_VEHICLE
                vehicle = args.getString("loader_vehicle_rights_accesses_vehicle");
                loader = new AccessesVehicleLoader(context, vehicle);
                break;

            case 141: // LOADER_EDIT_ACCESSES_VEHICLE
                vehicleIdBundle = args.getString("loader_vehicle_rights_accesses_vehicle");
                operatorIdBundle = args.getString("loader_operator_rights_accesses_vehicle");
                rightBundle = args.getString("loader_right_rights_accesses_vehicle");
                allowedBundle = args.getString("loader_allowed_rights_accesses_vehicle");
                requestMessageIdBundle = args.getString("loader_request_message_id_rights_accesses_vehicle");

                loader = new AccessesVehicleEditLoader(context, vehicleIdBundle, operatorIdBundle, rightBundle, allowedBundle, requestMessageIdBundle, 2);
                break;

            case 142: //LOADER_DEL_ACCESSES_VEHICLE
                vehicleIdBundle = args.getString("loader_vehicle_rights_accesses_vehicle");
                operatorIdBundle = args.getString("loader_operator_rights_accesses_vehicle");
                rightBundle = args.getString("loader_right_rights_accesses_vehicle");
                requestMessageIdBundle = args.getString("loader_request_message_id_rights_accesses_vehicle");

                loader = new AccessesVehicleEditLoader(context, vehicleIdBundle, operatorIdBundle, rightBundle, allowedBundle, requestMessageIdBundle, 1);
                break;

            case 143://LOADER_ALL_ACCESSIBLE_RIGHTS_ON_VEHICLE

                // Takes no arguments; restartLoader passes a null bundle for this id.
                loader = new AccessibleRightsLoader(context);
                break;
        }

        return loader;
    }

    /**
     * Wait mode started here stays on through the rights request and ends in
     * handelFinishGetAccessesVehicleRights, or earlier if the list is empty or missing.
     */
    void createLoaderAccessibleRightsOnVehicle() {
        startWaitMode();
        // restartLoader discards any running loader with the same id and starts over, so each call
        // issues a fresh request with the new arguments.
        getLoaderManager().restartLoader(API_LOADER_ALL_ACCESSIBLE_RIGHTS_ON_VEHICLE, null, this);
    }

    void createLoaderGetAccessesVehicleRights(int vehicle) {
        startWaitMode();

        Bundle args = new Bundle();
        // Ids travel as strings because onCreateLoader reads every argument with getString.
        args.putString("loader_vehicle_rights_accesses_vehicle", "" + vehicle);

        getLoaderManager().restartLoader(API_LOADER_ACCESSES_VEHICLE, args, this);
    }

    /**
     * Booleans are sent as "true" or "false". A null request message id is stored as null, and any
     * other value is copied through string concatenation.
     */
    void createLoaderSetAccessesVehicleRights(int vehicle, int operator, String right, boolean allow, String requestMessageIdAccessesVehicle) {
        Bundle args = new Bundle();
        args.putString("loader_vehicle_rights_accesses_vehicle", operator + "");
        args.putString("loader_operator_rights_accesses_vehicle", vehicle + "");
        args.putString("loader_right_rights_accesses_vehicle", right + "");
        args.putString("loader_allowed_rights_accesses_vehicle", allow + "");

        String requestMessageIdAccessesVehicleGet = null;
        if (requestMessageIdAccessesVehicle != null) {
            requestMessageIdAccessesVehicleGet = requestMessageIdAccessesVehicle + "";
        }

        args.putString("loader_request_message_id_rights_accesses_vehicle", requestMessageIdAccessesVehicleGet);

        getLoaderManager().restartLoader(API_LOADER_EDIT_ACCESS_VEHICLE, args, this);
    }

    void createLoaderDelAccessesVehicleRights(int vehicle, int operator, String right, String requestMessageIdAccessesVehicle) {
        Bundle args = new Bundle();
        args.putString("loader_vehicle_rights_accesses_vehicle", vehicle + "");
        args.putString("loader_operator_rights_accesses_vehicle", operator + "");
        args.putString("loader_right_rights_accesses_vehicle", right + "");
        // String concatenation turns a null id into a non-null string here.
        args.putString("loader_request_message_id_rights_accesses_vehicle", requestMessageIdAccessesVehicle + "");

        getLoaderManager().restartLoader(API_LOADER_DEL_ACCESS_VEHICLE, args, this);
    }

    @Override
    public void onLoadFinished(Loader loader, final Object data) {
        int id = loader.getId();

        switch (id) {
            case 140:
                activity.runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handelFinishGetAccessesVehicleRights(data);
                    }
                }));

                break;
            case 141:
                activity.runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handelFinishSetAccessesVehicleRights(data);
                    }
                }));
                break;
            case 142:
                activity.runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handelFinishDelAccessesVehicleRights(data);
                    }
                }));
                break;
            case 143:
                activity.runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handelFinishAccessibleRightsOnVehicle(data);
                    }
                }));
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Rebuilds listRightVehicle from the grantable rights, each with code, name and value false.
     * If the list arrives, it then asks for the current accesses of the vehicle. A null or empty
     * result ends wait mode with the list left as it was or cleared.
     */
    private void handelFinishAccessibleRightsOnVehicle(Object data) {
        AsyncResult result = (AsyncResult) data;


        if (result.getData() != null) {
            listRightVehicle.clear();
            ArrayList<AccessibleVehicleRight> listRightVehicleSever = (ArrayList<AccessibleVehicleRight>) result.getData();

            if (listRightVehicleSever.size() > 0) {
                for (int i = 0; i < listRightVehicleSever.size(); i++) {
                    AccessibleVehicleRight accessibleVehicleRight = (AccessibleVehicleRight) listRightVehicleSever.get(i);

                    ObjectRightForSave objectRightForSave = new ObjectRightForSave();
                    objectRightForSave.setKey(accessibleVehicleRight.code);
                    objectRightForSave.setName(accessibleVehicleRight.name);
                    listRightVehicle.add(objectRightForSave);
                }

                itemRightFragmentRightVehicleEdit2Adapter.notifyDataSetChanged();
                //запрос на получение ограничений
                getAccessesVehicleLoader(vehicleToRight.getId());
            } else {
                stopWaitMode();
            }
        } else {
            stopWaitMode();
        }
    }

    /**
     * The reply must be a String. A null result or reply, or a rejected reply, ends the chain by
     * leaving wait mode and re-enabling the buttons. The failed entry and the ones after it stay
     * flagged in listRightVehicle.
     */
    private void handelFinishSetAccessesVehicleRights(Object data) {
        AsyncResult result = (AsyncResult) data;
        String reply = null;

        if (result != null) {
            reply = (String) result.getData();

            if (reply != null) {
                if (checkServerAnswer(reply)) {
                    //выполняем задачу пока весть список прав не будет отправлен на сервер
                    handlerSuccessSaveLoaderFinish(reply, listRightsForSave);
                } else {
                    stopWaitMode();
                    btnComplete.setEnabled(true);
                    btnBack.setEnabled(true);
                }
            }
        }

        if (result == null || reply == null) {
            stopWaitMode();
            btnComplete.setEnabled(true);
            btnBack.setEnabled(true);
        }
    }

    /**
     * Same flow as the grant handler; both share handlerSuccessSaveLoaderFinish to move to the
     * next pending right.
     */
    private void handelFinishDelAccessesVehicleRights(Object data) {
        AsyncResult result = (AsyncResult) data;
        String reply = null;

        if (result != null) {
            reply = (String) result.getData();

            if (reply != null) {
                if (checkServerAnswer(reply)) {
                    //выполняем задачу пока весть список прав не будет отправлен на сервер
                    handlerSuccessSaveLoaderFinish(reply, listRightsForSave);
                } else {
                    stopWaitMode();
                    btnComplete.setEnabled(true);
                    btnBack.setEnabled(true);
                }
            }
        }

        if (result == null || reply == null) {
            stopWaitMode();
            btnComplete.setEnabled(true);
            btnBack.setEnabled(true);
        }
    }

    /**
     * Wait mode ends here whether or not data arrived, which closes the load started in onStart.
     */
    private void handelFinishGetAccessesVehicleRights(Object data) {
        AsyncResult result = (AsyncResult) data;

        if (result.getData() != null) {
            ArrayList<AccessesVehicle> accesses = (ArrayList<AccessesVehicle>) result.getData();

            //получение данных для показа в фрагменте и проставления признака включено/выключено для check и switch
            showRightInFragment(accesses, listRightVehicle);
        }

        stopWaitMode();
    }

    /**
     * One row of the rights list. key is the server's right code, name is the label, value is
     * whether the right is allowed, and changeValue marks an edit not yet confirmed by the server.
     */
    public static class ObjectRightForSave {

        private String key;
        private String name;
        private Boolean value;
        private Boolean changeValue;


        /**
         * Both flags start false so callers can unbox them in if tests without a null check.
         */
        ObjectRightForSave() {
            value = false;
            changeValue = false;
        }

        ObjectRightForSave(String key, Boolean value) {
            this.key = key;
            this.value = value;
            changeValue = false;
        }

        @Override
        public String toString() {
            return "ObjectRightForSave{" +
                    "key='" + key + '\'' +
                    ", value=" + value +
                    ", changeValue=" + changeValue +
                    '}';
        }

        public Boolean getChangeValue() {
            return changeValue;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public Boolean getValue() {
            return value;
        }

        public void setChangeValue(Boolean changeValue) {
            this.changeValue = changeValue;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(Boolean value) {
            this.value = value;
        }
    }

    /**
     * Requires the host activity to be a BaseActivity; it pairs with stopWaitMode, which every end
     * of a request chain calls.
     */
    private void startWaitMode() {
        ((BaseActivity) getActivity()).showProgressDialog();
    }

    private void stopWaitMode() {
        ((BaseActivity) getActivity()).hideProgressDialog();
    }
}
