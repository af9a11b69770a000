// Stand-in for Firebase Realtime Database's DatabaseError (the in-process tree never cancels a read).
package com.google.firebase.database;

public class DatabaseError {
}
