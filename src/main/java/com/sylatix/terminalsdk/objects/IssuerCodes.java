/*
 * Declares an empty final class with no fields or methods.
 */
package com.sylatix.terminalsdk.objects;

public final class IssuerCodes {
}
