/*
 * Declares an empty final class with no fields or methods.
 */
package io.galmefen.vpnclient.sdk;

public final class EmptyHolder {
}
