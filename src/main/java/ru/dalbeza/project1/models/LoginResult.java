/*
 * Holds a login response, made of a result code string plus operator id, vehicle id, SIM id and
 * rights, with helpers that classify the code.
 */
package ru.dalbeza.project1.models;

import java.util.ArrayList;

public class LoginResult {
	public static final String RESULT_SUCCESS = "Success";
	public static final String RESULT_ERROR = "Error";
	public static final String RESULT_NOT_CONNECTED = "CannotConnectToServer";
	public static final String RESULT_SESSION_EXISTS = "SessionAlreadyExists";
	public static final String RESULT_WAIT = "Wait";
	public static final String RESULT_NO_VEHICLES = "NoAvailableVehicles";
	public static final String RESULT_WRONG_PASSWORD = "WrongPassword";
	public static final String RESULT_INVALID_CONFIRMATION_KEY = "InvalidConfirmationKey";

	public static final String USER_NOT_FOUND = "UserNotFound";

	public Integer operatorId;
	public String result;
	public ArrayList<String> rights;
	public String simId;
	public Integer vehicleId;

	/**
	 * Builds a result that carries only the generic Error code, which isServerError reports as
	 * true.
	 */
	public static LoginResult createError() {
		LoginResult result = new LoginResult();
		result.result = RESULT_ERROR;
		return result;
	}

	/**
	 * Calling equals on the constant makes a null result return false instead of throwing.
	 */
	public boolean isSuccess() {
		return RESULT_SUCCESS.equals(result);
	}

	public boolean isWait() {
		return RESULT_WAIT.equals(result);
	}

	public boolean isWrongPassword() {
		return RESULT_WRONG_PASSWORD.equals(result);
	}

	/**
	 * Treats five codes as server-side failures; WrongPassword, Wait, UserNotFound, Success and a
	 * null result all return false here.
	 */
	public boolean isServerError() {
		return RESULT_SESSION_EXISTS.equals(result) || RESULT_NOT_CONNECTED.equals(result) || RESULT_NO_VEHICLES.equals(result) || RESULT_ERROR.equals(result) || RESULT_INVALID_CONFIRMATION_KEY.equals(result);
	}

	public Integer getOperatorId() {
		return operatorId;
	}

	public String getResult() {
		return result;
	}

	public ArrayList<String> getRights() {
		return rights;
	}

	public String getSimId() {
		return simId;
	}

	public Integer getVehicleId() {
		return vehicleId;
	}
}
