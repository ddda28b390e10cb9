// Stand-in for the Firebase entry point (not served) through which FirebaseAuth is reached.
package com.google.firebase

object Firebase
