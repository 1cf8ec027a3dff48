/*
 * Only the key, the old coordinates and the three task fields can be changed from outside; the
 * user type is fixed at construction, and the current coordinates keep their defaults here. The
 * task fields are strings, and clearV2Status resets all three to null together.
 */
package com.symeza.symeza.cn_cd_10010.model;

/**
 * The signed-in user: the key the socket logs in with, the user type, the position and the
 * state of the current task.
 */
public class UserModel {

	/**
	 * The tests see this emptied to "" on an invalid-key answer while the same object can stay in
	 * use.
	 */
	private String key;

	/** 2 is a driver; the server receives it as the login's signType. */
	private int userType;

	private double myLatitude;

	private double myLongitude;

	private double myOldLatitude;

	private double myOldLongitude;

	private String v2TaskID;

	private String v2TaskType;

	/**
	 * A string code: the tests read "1" after a TASK_STARTED push and "5" after TASK_FINISHED.
	 */
	private String v2TaskStatus;

	/**
	 * Coordinates start at 0.0 and the task fields at null.
	 */
	public UserModel(String key, int userType) {
		this.key = key;
		this.userType = userType;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getUserType() {
		return userType;
	}

	public double getMyLatitude() {
		return myLatitude;
	}

	public double getMyLongitude() {
		return myLongitude;
	}

	public double getMyOldLatitude() {
		return myOldLatitude;
	}

	public void setMyOldLatitude(double myOldLatitude) {
		this.myOldLatitude = myOldLatitude;
	}

	public void setMyOldLongitude(double myOldLongitude) {
		this.myOldLongitude = myOldLongitude;
	}

	public String getV2TaskID() {
		return v2TaskID;
	}

	public void setV2TaskID(String v2TaskID) {
		this.v2TaskID = v2TaskID;
	}

	public String getV2TaskType() {
		return v2TaskType;
	}

	public void setV2TaskType(String v2TaskType) {
		this.v2TaskType = v2TaskType;
	}

	public String getV2TaskStatus() {
		return v2TaskStatus;
	}

	public void setV2TaskStatus(String v2TaskStatus) {
		this.v2TaskStatus = v2TaskStatus;
	}

	/**
	 * Empties the current task's id, type and status.
	 */
	public void clearV2Status() {
		// Back to null, as in a fresh model, not to empty strings.
		v2TaskID = null;
		v2TaskType = null;
		v2TaskStatus = null;
	}
}
