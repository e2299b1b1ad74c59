// Stand-in for Firebase Firestore, which no registry here serves: the app only declares fields of
// this type and never uses them.
package com.google.firebase.firestore;

public class FirebaseFirestore {
}
