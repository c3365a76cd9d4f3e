// A plain stand-in for the Realtime Database error type, written for this app; not the real SDK.
// The local database never fails, so nothing creates one.
package com.google.firebase.database;

/**
 * Empty, unlike the SDK class, which carries a code and a message.
 */
public class DatabaseError {
}
