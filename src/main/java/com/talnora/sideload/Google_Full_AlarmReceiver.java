/*
 * Inherits CMAlarmReceiver's behavior unchanged, under a separate class name.
 */
package com.talnora.sideload;

public class Google_Full_AlarmReceiver extends CMAlarmReceiver {}
