package com.ixdaria.ani.util;

import java.io.PipedOutputStream;

/**
 * The stream WindowsUtil.readEncryptFile writes a file's raw encrypted data into.
 */
public class FastPipedOutputStream extends PipedOutputStream {
}
