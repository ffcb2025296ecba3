/*
 * Wraps an HTTP request description (method, URL, action and nested parameters) in a Bundle so a
 * call can travel inside Message data between client and service. Subclasses build that Bundle
 * with makeGet or makePost and pass it to the constructor, which rejects bundles missing any of
 * the four keys. saveTo writes the concrete class name beside the Bundle, and loadFrom rebuilds
 * the same subclass reflectively through its single-Bundle constructor. isSimilarTo matches calls
 * of one class by Bundle contents, and the response type is set by subclasses and read by whoever
 * parses the result.
 */
package ru.dalbeza.project1.controller.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.Set;

public abstract class ApiCall {
	/**
	 * The call's whole state: getters read from it and toBundle hands out this same object, so
	 * later edits to it change the call.
	 */
	private final Bundle _bundle;
	private static final String KEY_HTTP_METHOD = "method";
	private static final String KEY_URL = "url";
	private static final String KEY_ACTION = "action";
	private static final String KEY_PARAMETERS = "parameters";
	/**
	 * Stays null until a subclass calls isResponseType or setResponseType.
	 */
	private Type _responseType;
	
	private static final String[] _mandatoryParameters = new String[] { KEY_HTTP_METHOD, KEY_URL, KEY_ACTION, KEY_PARAMETERS };

	public static final String HTTP_METHOD_GET = "GET";
	public static final String HTTP_METHOD_POST = "POST";
	
	private static final String EXTRA_API_CALL = "apiCall";
	private static final String EXTRA_API_CALL_CLASS = "apiCallType";
	
	/**
	 * Only the presence of each key is checked, so a key mapped to null still passes.
	 */
	public ApiCall(Bundle bundle) {
		Set<String> keys = bundle.keySet();
		for(String key: _mandatoryParameters) {
			if(!keys.contains(key)) {
				throw new IllegalArgumentException("Mandatory key missing: " + key);
			}
		}
		
		_bundle = bundle;
	}
	
	/**
	 * The two builders differ only in the method string; both put all four mandatory keys, so
	 * their output always passes the constructor check, even with null parameters.
	 */
	protected static Bundle makeGet(String url, String action, Bundle parameters) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_HTTP_METHOD, HTTP_METHOD_GET);
		bundle.putString(KEY_URL, url);
		bundle.putString(KEY_ACTION, action);
		bundle.putBundle(KEY_PARAMETERS, parameters);
		return bundle;
	}

	protected static Bundle makePost(String url, String action, Bundle parameters) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_HTTP_METHOD, HTTP_METHOD_POST);
		bundle.putString(KEY_URL, url);
		bundle.putString(KEY_ACTION, action);
		bundle.putBundle(KEY_PARAMETERS, parameters);
		return bundle;
	}
	
	public String getHttpMethod() {
		return _bundle.getString(KEY_HTTP_METHOD);
	}

	public String getUrl() {
		return _bundle.getString(KEY_URL);
	}

	public String getAction() {
		return _bundle.getString(KEY_ACTION);
	}
	
	public Bundle getParameters() {
		return _bundle.getBundle(KEY_PARAMETERS);
	}
	
	public Bundle toBundle() {
		return _bundle;
	}
	
	/**
	 * The subclass named here must declare a constructor taking only a Bundle, or loadFrom cannot
	 * rebuild it.
	 */
	public void saveTo(Message message) {
		message.getData().putString(EXTRA_API_CALL_CLASS, getClass().getName());
		message.getData().putBundle(EXTRA_API_CALL, toBundle());
	}
	
	/**
	 * Yields null when no class name is stored, the class or its Bundle constructor is not found,
	 * the constructor is inaccessible, or it throws, such as the missing-key
	 * IllegalArgumentException wrapped in InvocationTargetException.
	 */
	public static ApiCall loadFrom(Message message) {
		try {
			String className = message.getData().getString(EXTRA_API_CALL_CLASS);
			if(className == null) return null;
			Class<?> cls = Class.forName(className);
			Constructor<?> ctor = cls.getDeclaredConstructor(Bundle.class);
			return (ApiCall) ctor.newInstance(message.getData().getBundle(EXTRA_API_CALL));
		} catch (ClassNotFoundException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		} catch (InstantiationException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		} catch (InvocationTargetException e) {
			return null;
		}
	}
	
	public boolean isSimilarTo(ApiCall other) {
		// A null call counts as similar to every call.
		if(other == null) return true;
		
		// Quick check: different class instance mean different type
		if(other.getClass() != getClass())
			return false;
		
		return areSimilar(_bundle, other._bundle);
	}

	/**
	 * One-way check: every key of two must appear in one with an equal value, but extra keys in
	 * one are ignored, so one {url:u, x:1} and two {url:u} give true, while swapping them gives
	 * false. Nested Bundles are compared recursively by content.
	 */
	private static boolean areSimilar(Bundle one, Bundle two) {
		for(String key: two.keySet()) {
			if(!one.containsKey(key)) return false;
			
			Object object = two.get(key);
			Object objectOne = one.get(key);
			if(object == null) {
				if(objectOne != null) return false;
			} else {
				if(objectOne == null) return false;
				
				if(objectOne.getClass() == Bundle.class) {
					if(object.getClass() != Bundle.class) return false;
					if(!areSimilar((Bundle) objectOne, (Bundle) object)) return false;
				} else {
					if(!object.equals(objectOne)) return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * A TypeToken keeps the full generic type, such as a parameterized list, which a plain Class
	 * cannot carry.
	 */
	protected final <T> void isResponseType(TypeToken<T> responseType) {
		setResponseType( responseType.getType() );
	}
	
	public final Type getResponseType() {
		return _responseType;
	}
	
	public void onPostExecute(Context context, Object result) { }

	protected final void setResponseType(Type responseType) {
		_responseType = responseType;
	}
}
