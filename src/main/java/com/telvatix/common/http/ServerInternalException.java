package com.telvatix.common.http;

import java.io.IOException;

/**
 * The server answered with a status other than 200.
 */
public class ServerInternalException extends IOException {
}
