/*
 * Declares an empty final class with no fields or methods.
 */
package com.brarovex.qshare.client.network;

public final class NetworkHelper {
}
