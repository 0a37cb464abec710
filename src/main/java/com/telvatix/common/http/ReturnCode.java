/*
 * Integer result codes that the HTTP tasks compare with the retCode field of server replies. Codes
 * from 100001 up cover the ecp service and parameter errors. network_error, server_inner_error and
 * receive_timeout are also produced locally by AbstractTask when no usable reply is parsed.
 * isNormalResp decides which codes still carry a body worth converting.
 */
package com.telvatix.common.http;

public class ReturnCode {
	public static final int success = 0;

	public static final int network_error = 1;
	public static final int server_inner_error = 2;
	public static final int not_login = 3;
	public static final int username_pass_error = 4;

	public static final int username_exist = 5;
	public static final int mobile_exist = 6;
	public static final int email_exist = 7;
	public static final int token_error = 8;

	public static final int object_not_exist = 9;
	public static final int capacity_not_enough = 10;

	public static final int detect_file_unfinished = 11;
	public static final int user_not_active = 12;

	public static final int user_actived = 13;
	public static final int not_valid_oper = 14;
	public static final int user_forbidden = 15;

	// ====================ecp==============================
	public static final int not_open_ecp_service = 100001;
	public static final int not_have_permission = 100002;
	public static final int ecp_service_closed = 100003;

	// ====================parameters==============================
	public static final int parameters_error = 101000;
	public static final int parameters_cannot_be_null = 101001;
	public static final int parameters_not_illegal = 101002;

	// ==================================================
	public static final int receive_timeout = 108;
	public static final int mobileornewpwdisempty = 20;
	public static final int sendcode = 23;

	/**
	 * True for success and for eight non-zero codes whose replies AbstractTask still passes to
	 * convertJson. For example, token_error (8) counts as normal but not_login (3) does not, so a
	 * not_login reply leaves the result unset and leads to re-login in execute.
	 */
	public static boolean isNormalResp(int retcode) {
		return retcode == success || retcode == detect_file_unfinished
				|| retcode == capacity_not_enough || retcode == token_error
				|| retcode == not_open_ecp_service
				|| retcode == not_have_permission
				|| retcode == ecp_service_closed
				|| retcode == mobileornewpwdisempty || retcode == sendcode;
	}
}
