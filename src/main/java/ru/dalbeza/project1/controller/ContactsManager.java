/*
 * Keeps an in-memory copy of the device phone book, keyed by cleaned phone numbers, so that other
 * code can check a number or fetch its contact. readContactBook queries the contacts provider on a
 * new thread and hands the cursor to fillContacts, which rebuilds the map. A content observer
 * registered in the constructor reruns readContactBook whenever contacts change. Every method that
 * reads or writes the map is synchronized, so a lookup sees either the whole old map or the whole
 * new one. The single instance is created lazily by getInstance with double-checked locking.
 */
package ru.dalbeza.project1.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.models.DeviceContact;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.NetworkUtils;
import ru.dalbeza.project1.util.Utils;

/**
 * Класс для работы с контактами
 */

public class ContactsManager implements NetworkUtils.InternetObserver {

    /**
     * Volatile, so a thread that reads the field outside the lock sees a fully constructed object.
     */
    private static volatile ContactsManager instance;
    // ключи - очищенные номера телефонов
    private Map<String, DeviceContact> contactsData = new LinkedHashMap<String, DeviceContact>();;
    private ContactsDataObserver observer;

    private static boolean needSyncBook;
    private static boolean isSyncingBookWithServer;

    /**
     * Guards only instance creation in getInstance; the map is guarded by the instance's own
     * monitor.
     */
    private static final Object lock = new Object();

    /**
     * приватный конструктор
     * регистрирует контент обсервер и NetworkUtils
     */
    private ContactsManager() {
        // If registering the content observer throws SecurityException, the NetworkUtils
        // registration after it is skipped, but the instance is still created.
        try {
            observer = new ContactsDataObserver();
            App.getInstance().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
            NetworkUtils.getInstance().registerObserver(this);
        } catch (SecurityException ex) {
            Log.e("Permissions", "No contacts permission");
        }
    }

    /**
     * @return инстанс
     */
    public static ContactsManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ContactsManager();
                }
            }
        }

        return instance;
    }

    /**
     * Проверяет возможность доступа к телефоннйо книге
     *
     * @return boolean
     */
    private boolean hasContactPermission(Context context) {
        // READ_CONTACTS is a runtime permission, so it is checked on each read instead of once.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Считывает данные телефонной книги в отдельном потоке
     *
     * @param context контекст приложения
     */
    public void readContactBook(final Context context) {

        // Without permission it returns silently, and the map keeps whatever it held before.
        if (!hasContactPermission(context)) {
            return;
        }

        final String[] fields = new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DATA1,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        };

        // Each call starts its own thread. Several change notifications can overlap, and since
        // fillContacts is synchronized they fill in turn; the last one to finish decides the map.
        Thread thread = new Thread(new Runnable() {
            Cursor cursor;

            @Override
            public void run() {
                try {

                    // Keeps only rows whose number text is longer than 9 characters, sorted by
                    // display name. For example, "+7 999 123" (10 characters) is kept and "12345"
                    // is dropped.
                    cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, fields, "LENGTH (" + ContactsContract.CommonDataKinds.Phone.DATA1 + ")>9"
                            , null, ContactsContract.Contacts.DISPLAY_NAME);

                    fillContacts(cursor);

                } catch (SecurityException ex) {
                    Log.e("Permissions", "No contacts permission");
                } finally {
                    // Closed in finally so the cursor is released even when fillContacts throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Заполняет данные для листа из полученного from readContactBook cursor
     *
     * @param cursor курсор, содержащий телефонную книгу
     */
    synchronized private void fillContacts(Cursor cursor) {

        // Cleared first so that contacts removed from the phone book also disappear from the map.
        contactsData.clear();

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // getColumnIndex returns -1 for a missing column; Math.max turns that into column
                // 0 instead of an invalid index.
                String name = cursor.getString(Math.max(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME), 0));
                String id = cursor.getString(Math.max(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID), 0));
                String phone = cursor.getString(Math.max(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1), 0));
                String photo = cursor.getString(Math.max(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI), 0));

                // The raw number is kept in the contact, and its cleaned form is the key that
                // lookups must match.
                contactsData.put(Utils.getCleanedPhoneNumber(phone), new DeviceContact(id, name, phone, photo));
            }
        }
    }

    /**
     * Проверяет наличие в телефонной книге введенного номера
     *
     * @param phoneNumber
     * @return boolean
     */
    synchronized public boolean hasContact(String phoneNumber) {
        // Null is answered before cleaning, so the cleaner never receives null from here.
        if (phoneNumber == null) {
            return false;
        }

        // Cleaned the same way as the keys, so numbers written in different formats still match.
        phoneNumber = Utils.getCleanedPhoneNumber(phoneNumber);
        return contactsData.containsKey(phoneNumber);
    }

    /**
     * Возвращает контакт для заданного номера
     *
     * @param phoneNumber
     * @return DeviceContact
     */
    synchronized public DeviceContact getContactByPhone(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }

        phoneNumber = Utils.getCleanedPhoneNumber(phoneNumber);

        // Returns null when the number is not in the map.
        return contactsData.get(phoneNumber);
    }

    /**
     * Контент обсервер, который будет отлавливать изменение телефонной книги
     */
    private class ContactsDataObserver extends ContentObserver {

        public ContactsDataObserver() {
            // No Handler is given, so onChange runs on the thread that delivers the notification,
            // not the main thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Rereads the whole book rather than applying the single change.
            readContactBook(App.getInstance().getApplicationContext());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Also reacts to changes this app makes to contacts itself.
            return true;
        }
    }


    //**************************************************фильтр для контактов**********************************************************//

    /**
     * Возвращает мап для контактов. Предполагается использование для фильтрации
     */
    synchronized public Map<String, DeviceContact> getContactsWithFilter() {

        // An empty map only starts an asynchronous reload. A copy of the current contents is
        // returned at once, still empty; later calls see the result of the reload.
        if (contactsData == null || contactsData.size() == 0)
            readContactBook(App.getInstance().getApplicationContext());

        // A copy is returned so callers can filter it without holding the lock or altering the
        // shared map.
        return new LinkedHashMap<String, DeviceContact>(contactsData);
    }


    /**
     * Реакция на изменение состояния интернета
     */

    public void internetStatusChanged() {
        // Acts only while a sync is pending and a user is signed in.
        if (needSyncBook && Account.isSignIn()) {
            NetworkUtils.getInstance().isInternetAvailable();
        }
    }
}
