/*
 * Lets a holder expose its shared ApiServiceConnection.
 */
package ru.dalbeza.project1.controller.api;

public interface ApiContainer {
	public ApiServiceConnection getApi();
}
