/*
 * Sends two kinds of server requests per phone number: asking a person for access, and adding
 * access for a vehicle. Each request runs as an AsyncTask on the thread pool. A running set per
 * kind blocks a second request for the same number, and a results map per kind keeps the last
 * outcome. When a task finishes, on the main thread, its flag is cleared, its result is stored,
 * and the first registered observer is given the phone number. Result codes are turned into text
 * through string resources named "access_person_" plus the code.
 */
package ru.dalbeza.project1.controller;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.util.Utils;

/**
 * Класс для работы с друзьями
 */

public class FriendsManager {

    /**
     * The application context is kept and used only for string resources.
     */
    private Context context;
    /**
     * Keyed by cleaned phone number and holding the last finished result. ConcurrentHashMap lets
     * readers on other threads see it.
     */
    private Map<String, AsyncResult<String>> askAccessResults;
    /**
     * A number is added when a request starts and removed in onPostExecute.
     */
    private Set<String> askAccessRunningPhones;
    private Map<String, AsyncResult<String>> addAccessResults;
    private Set<String> addAccessRunningPhones;

    private static volatile FriendsManager instance;
    private static final Object lock = new Object();
    /**
     * Static, so every instance path notifies the same observers.
     */
    private static Set<FriendsObserver> observers = new HashSet<FriendsObserver>();

    /**
     * Приватный конструктор
     * Инициализирует структуры, заводит контекст приложения
     */
    private FriendsManager() {

        askAccessResults = new ConcurrentHashMap<String, AsyncResult<String>>();
        askAccessRunningPhones = new HashSet<String>();
        this.addAccessResults = new ConcurrentHashMap<String, AsyncResult<String>>();
        this.addAccessRunningPhones = new HashSet<String>();
        context = App.getInstance().getApplicationContext();
    }

    /**
     * @return возвращает инстанс
     */
    public static FriendsManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new FriendsManager();
            }
        }
        return instance;
    }

    /**
     * Метод запускает AskAccessAsyncTask, который посылает на сервер запрос на разрешение получения callback со статусом запроса
     *
     * @param phoneNumber телефон
     */
    public void executeAskPersonAccess(String phoneNumber) {
        // The number is cleaned so that the same number written differently counts as one request.
        phoneNumber = Utils.getCleanedPhoneNumber(phoneNumber);

        // A request for the same number that is already running is ignored.
        if (askAccessRunningPhones.contains(phoneNumber)) {
            return;
        }

        askAccessRunningPhones.add(phoneNumber);
        // THREAD_POOL_EXECUTOR lets requests for different numbers run in parallel instead of in
        // sequence.
        new AskAccessAsyncTask(phoneNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Метод запускает AddAccessAsyncTask, посылает запрос на добавление в друзья
     *
     * @param phoneNumber телефон, id автомобиля
     */
    public void executeAddPersonAccess(String phoneNumber, int vehicleId) {
        phoneNumber = Utils.getCleanedPhoneNumber(phoneNumber);

        if (addAccessRunningPhones.contains(phoneNumber)) {
            return;
        }

        addAccessRunningPhones.add(phoneNumber);
        // The number must be in ContactsManager's map, because the display name is read from the
        // returned contact.
        String displayName = ContactsManager.getInstance().getContactByPhone(phoneNumber).name;
        new AddAccessAsyncTask(phoneNumber, displayName, vehicleId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Сбрасывает список друзей, которых отправляли авто
     */
    public void clearAddingAccessCache() {
        // A task that is still running will still store its result when it finishes.
        addAccessResults.clear();
        addAccessRunningPhones.clear();
    }

    /**
     * @param phoneNumber телефон
     * @return выполняется ли сейчас запрос
     */
    public boolean isAskAccessProcessed(String phoneNumber) {
        phoneNumber = Utils.getCleanedPhoneNumber(phoneNumber);

        // Stays true from the execute call until onPostExecute of the task.
        return askAccessRunningPhones.contains(phoneNumber);
    }

    /**
     * @param phoneNumber телефон
     * @return выполняется ли сейчас запрос на отправку автомобиля другу
     */
    public boolean isAddAccessProcessed(String phoneNumber) {
        phoneNumber = Utils.getCleanedPhoneNumber(phoneNumber);

        return addAccessRunningPhones.contains(phoneNumber);
    }

    /**
     * @param phoneNumber телефон
     * @return результат AsyncResult
     */
    public AsyncResult<String> getAskingResultByPhone(String phoneNumber) {
        phoneNumber = Utils.getCleanedPhoneNumber(phoneNumber);

        // Returns null until a request for this number has finished.
        return askAccessResults.get(phoneNumber);
    }

    /**
     * @param phoneNumber телефон
     * @return результат AsyncResult
     */
    public AsyncResult<String> getAddingResultByPhone(String phoneNumber) {
        phoneNumber = Utils.getCleanedPhoneNumber(phoneNumber);
        return addAccessResults.get(phoneNumber);
    }

    /**
     * @param phoneNumber телефон
     * @return возвращает состояние execute-метода (error или успех)
     */
    public String getAskingResultMessageByPhone(String phoneNumber) {
        // Requires a finished result for the number. getData holds the server's status code.
        String code = getAskingResultByPhone(phoneNumber).getData();
        int id = getResourceId(code);

        // An id of 0 means there is no matching resource. For example, code "x" looks for
        // access_person_x and, if that is missing, shows the unknown-error text followed by " x".
        if (id == 0) {
            return context.getString(R.string.unknown_error_code) + " " + code;
        }

        return context.getString(id);
    }

    /**
     * @param phoneNumber телефон
     * @return возвращает состояние execute-метода (error или успех) get
     */
    public String getAddingResultMessageByPhone(String phoneNumber) {
        String code = getAddingResultByPhone(phoneNumber).getData();
        int id = getResourceId(code);

        if (id == 0) {
            return context.getString(R.string.unknown_error_code) + " " + code;
        }

        return context.getString(id);
    }

    /**
     * Получает ид для values
     *
     * @param statusName состояние
     * @return id
     */
    private int getResourceId(String statusName) {
        // getIdentifier looks the string up by name in this package and returns 0 when it is not
        // found.
        return context.getResources().getIdentifier("access_person_" + statusName, "string", context.getPackageName());
    }

    /**
     * Поток для запроса
     */
    private class AskAccessAsyncTask extends AsyncTask<Void, Void, Void> {
        private String mPhoneNumber;
        /**
         * Holds either the server's answer or the ApiException.
         */
        private AsyncResult<String> response = new AsyncResult<String>();

        private AskAccessAsyncTask(String phoneNumber) {
            mPhoneNumber = phoneNumber;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The display name is read on the background thread, so the number must still be
                // in the contact map at that time.
                String answer = ApiManager.askPersonAccess(mPhoneNumber, ContactsManager.getInstance().getContactByPhone(mPhoneNumber).name);
                response.setData(answer);

            } catch (ApiException ex) {
                response.setException(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The flag is cleared and the result stored before notifying, so an observer sees the
            // new result and "not processing".
            askAccessRunningPhones.remove(mPhoneNumber);
            askAccessResults.put(mPhoneNumber, response);
            notifyObservers(mPhoneNumber);
        }
    }

    /**
     * Поток для отправки авто
     */
    private class AddAccessAsyncTask extends AsyncTask<Void, Void, Void> {

        private String mPhoneNumber;
        private String mContactName;
        private int mVehicleId;

        private AsyncResult<String> response = new AsyncResult<String>();

        private AddAccessAsyncTask(String phoneNumber, String contactName, int vehicleId) {
            mPhoneNumber = phoneNumber;
            mContactName = contactName;
            mVehicleId = vehicleId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String answer = ApiManager.addAccess(mPhoneNumber, mContactName, mVehicleId);
                response.setData(answer);

            } catch (ApiException ex) {
                response.setException(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            addAccessRunningPhones.remove(mPhoneNumber);
            addAccessResults.put(mPhoneNumber, response);
            notifyObservers(mPhoneNumber);
        }
    }

    //*************************************************работа с обсерверами***************************************************************//

    public interface FriendsObserver {
        /**
         * The argument receives the phone number whose request finished.
         */
        void update(String status);
    }

    /**
     * Регистрация обсервера
     *
     * @param friendsObserver обсервер
     */
    public static void registerObserver(FriendsObserver friendsObserver) {
        // The set ignores an observer that is already registered.
        observers.add(friendsObserver);
    }

    /**
     * Отемна регистрации
     *
     * @param friendsObserver обсервер
     */
    public static void unregisterObserver(FriendsObserver friendsObserver) {
        observers.remove(friendsObserver);
    }

    /**
     * Нотификация (уведомляется только первый обсервер)
     *
     * @param str телефон
     */
    synchronized private void notifyObservers(String str) {

        // Only the first observer in the set's order is called. HashSet gives no fixed order, so
        // with several observers the one called is not defined.
        for (FriendsObserver o : observers) {
            o.update(str);
            break;
        }
    }
}
