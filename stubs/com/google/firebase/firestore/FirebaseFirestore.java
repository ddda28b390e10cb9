// Stand-in for Firebase Firestore (not served): the instance that the component hands out. All of its
// clients share one in-memory store per process (b4.j_2).
package com.google.firebase.firestore;

import b4.o_2;

public final class FirebaseFirestore {
  /** What the client is set up with. */
  public static final class Settings {
    public final String a = "in-memory";
    public final boolean b = false;
  }

  public final Object a;
  /** The database id; also the lock under which the client is made. */
  public final Object b;
  public final Object c;
  public final Object d;
  public final Object e;
  public final Object i;
  public final Settings g = new Settings();
  public o_2 h;

  private FirebaseFirestore(Object context, Object database, Object app, Object auth, Object metadata, Object component) {
    a = context;
    b = database;
    c = app;
    d = auth;
    e = metadata;
    i = component;
  }

  public static FirebaseFirestore a(Object context, Object app, Object auth, String database, e_2 component, Object metadata) {
    return new FirebaseFirestore(context, database, app, auth, metadata, component);
  }
}
