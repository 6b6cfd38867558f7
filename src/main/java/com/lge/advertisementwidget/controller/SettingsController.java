/*
 * Holds only the action string that marks settings requests.
 */
package com.lge.advertisementwidget.controller;

public class SettingsController {
	public static final String SETTINGS_ACTION = "SETTINGS_ACTION";
}
