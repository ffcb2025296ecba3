/*
 * Keeps the app's HTTP cookies across restarts. The constructor installs a process-wide
 * CookieManager that accepts all cookies, then loads any cookies saved earlier into its store
 * under the API URI. writeCookies serializes the store's cookies for that URI to the "cookies"
 * file in the app directory, readCookies reads that file back, and deleteCookies removes it.
 * Because writeCookies uses the static manager set in the constructor, getInstance must run before
 * any cookies are written.
 */
package ru.dalbeza.project1.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.models.SerializableCookie;
import ru.dalbeza.project1.util.FileUtils;

/**
 * Controller для куки
 */

public class CookieController {
    private static CookieController mInstance;
    /**
     * Set as the JVM default CookieHandler, so java.net URL connections use this store
     * automatically.
     */
    private static CookieManager mCookieManager;
    /**
     * Stays null if APP_URL cannot be parsed, and the cookies are then stored and looked up with a
     * null URI.
     */
    private URI uri = null;

    /**
     * Приватный конструктор
     * Уставливает глобальный cookiemanager и создает на его основе кукисстор
     * на основе serialized куки
     */
    private CookieController(){
        // A null store argument makes CookieManager use its default in-memory store.
        mCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieManager.setDefault(mCookieManager);

        try {
            uri = new URI(ApiManager.APP_URL);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // readCookies returns null when the file is missing or unreadable; the check covers that
        // case and an empty list.
        List<HttpCookie> cookies = readCookies();
        if (cookies != null && cookies.size() != 0) {
            for (HttpCookie httpCookie: cookies) {
                mCookieManager.getCookieStore().add(uri, httpCookie);
            }
        }
    }

    /**
     * @return инстанс
     */
    public static CookieController getInstance(){
        if(mInstance == null) {
            mInstance = new CookieController();
        }

        return mInstance;
    }

    /**
     * Записывает куки в файл
     */
    public void writeCookies(){
        // Only cookies associated with the API URI are saved.
        List<HttpCookie> cookies = mCookieManager.getCookieStore().get(uri);

        // With nothing to save, the method returns early and any earlier file is left untouched.
        if (cookies == null || cookies.size() == 0) {
            return;
        }

        FileOutputStream fileOut = null;
        ObjectOutputStream objectOut = null;

        try {
            // This is the same path that readCookies and deleteCookies use.
            fileOut = new FileOutputStream(FileUtils.getAppDir() + "/cookies");
            objectOut = new ObjectOutputStream(fileOut);
            // HttpCookie is not Serializable, so the cookies are converted to SerializableCookie
            // before writing.
            objectOut.writeObject(httpCookiesToSerializableCookies(cookies));
            objectOut.flush();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // Errors while closing the streams are ignored.
            try {
                if (fileOut != null)
                    fileOut.close();

                if (objectOut != null)
                    objectOut.close();

            } catch(Exception e) {}
        }
    }

    /**
     * Читает куки из памяти
     *
     * @return List<HttpCookie>
     */
    public List<HttpCookie> readCookies() {
        FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;

        try {
            fileIn = new FileInputStream(FileUtils.getAppDir() + "/cookies");
            objectIn = new ObjectInputStream(fileIn);
            // This is an unchecked cast. A file holding another type throws ClassCastException,
            // which the catch below turns into a null return.
            return serializableCookiesToHttpCookies((List<SerializableCookie>) objectIn.readObject());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (fileIn != null)
                    fileIn.close();

                if (objectIn != null)
                    objectIn.close();

            } catch (Exception e) {}
        }

        // Reached on any failure, including a missing file on the first run.
        return null;
    }

    /**
     * Удаление файла с куки
     */
    public void deleteCookies() {
        File file = new File(FileUtils.getAppDir() + "/cookies");
        // The boolean result is ignored, so a missing file is not treated as an error.
        file.delete();
    }

    /**
     * Сериализатор
     *
     * @param httpCookies
     * @return List<SerializableCookie>
     */
    private List<SerializableCookie> httpCookiesToSerializableCookies(List<HttpCookie> httpCookies) {
        List<SerializableCookie> result;
        // A null input gives an empty list, so the writer never serializes null.
        if (httpCookies == null) {
            result = new ArrayList<SerializableCookie>(0);
        } else {
            result = new ArrayList<SerializableCookie>(httpCookies.size());
            for (HttpCookie cookie : httpCookies) {
                result.add(new SerializableCookie(cookie));
            }
        }
        return result;
    }

    /**
     * Десериализатор
     *
     * @param serializableCookies
     * @return List<HttpCookie>
     */
    private List<HttpCookie> serializableCookiesToHttpCookies(List<SerializableCookie> serializableCookies) {
        List<HttpCookie> result;
        if (serializableCookies == null) {
            result = new ArrayList<HttpCookie>(0);
        } else {
            result = new ArrayList<HttpCookie>(serializableCookies.size());
            for (SerializableCookie serializableCookie : serializableCookies) {

                // Only the name, value, path and domain are restored. Any other attributes, such
                // as the expiry, keep the HttpCookie defaults.
                HttpCookie cookie = new HttpCookie(serializableCookie.getName(), serializableCookie.getValue());
                if (serializableCookie.getPath() != null) {
                    cookie.setPath(serializableCookie.getPath());
                }
                if (serializableCookie.getDomain() != null) {
                    cookie.setDomain(serializableCookie.getDomain());
                }

                // Version 0 is the original Netscape cookie format.
                cookie.setVersion(0);

                result.add(cookie);
            }
        }
        return result;
    }
}
