/*
 * Declares an empty final class that has no fields or methods.
 */
package com.lorvavex.mybuskaki.nfc;

public final class ReadCardAsyncTask$$ExternalSyntheticBackport0 {
}
