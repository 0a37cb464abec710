package com.telvatix.common.http;

/**
 * A request to the server: execute() sends it and returns the server's return code.
 */
public interface Task {
	int execute();
}
