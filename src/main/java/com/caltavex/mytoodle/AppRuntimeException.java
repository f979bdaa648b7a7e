/*
 * Unchecked exception type that adds no fields or constructors of its own.
 */
package com.caltavex.mytoodle;

public class AppRuntimeException extends RuntimeException {
}
