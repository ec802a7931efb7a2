/*
 * Carries a numeric error code, capped above by Max_Err, and an optional detail string. getMessage
 * joins the table text for the code with that detail, and WTEZSupport uses the code as the process
 * exit status.
 */
package com.obroren.pm.respush;

/**
 * Exception class for WTEZSupport.
 *
 */
class WTEZSupportException extends Exception{
	public static final int Err_Unknown = 1;
	public static final int Err_SetSwitchTime_Failed = 2;
	public static final int Err_SetHBAZone_Failed = 3;
	public static final int Err_SetPushLoc_Failed = 4;
	public static final int Err_SetBasicUser_Failed = 5;
	public static final int Err_Login_Failed = 6;
	public static final int Err_GenerateURL_Failed = 7;
	public static final int Err_ReachSwitchIP_Failed = 8;
	public static final int Err_DisableOutOfBox_Failed = 9;

	/**
	 * Must equal the highest code so that the constructor's upper bound matches the message table.
	 */
	public static final int Max_Err = Err_DisableOutOfBox_Failed;

	/**
	 * Indexed directly by error code, so entry 0 is empty and each constant from 1 up finds its
	 * text at its own position.
	 */
	public static final String[] ErrMessages = {"",
		                                         "Unknown error",
		                                         "Setting switch time failed" ,
		                                         "Setting HBA Zone failed",
		                                         "Pushing localization resource failed",
		                                         "Enabling basic user failed",
		                                         "Login failed",
		                                         "Generating URL failed",
		                                         "Invalid switch ip, cannot reach it",
		                                         "Cannot disable switch from out of box"
	                                         };

	private int errCode = 0;
	private String errMsg = null;

	public WTEZSupportException(int errCode){
		this(errCode, null);
	}

	public WTEZSupportException(int errCode, String errMsg){
		if(errCode > Max_Err){
			throw new IllegalArgumentException("Invalid error code");
		}
		this.errCode = errCode;
		this.errMsg = errMsg;
	}

	/**
	 * For example, code 2 with detail x gives Setting switch time failed:x, and without a detail
	 * only the table text is returned.
	 */
	public String getMessage(){
		return ErrMessages[errCode]+(errMsg==null? "":":"+errMsg);
	}

	public int getErrorCode(){
		return errCode;
	}

}
