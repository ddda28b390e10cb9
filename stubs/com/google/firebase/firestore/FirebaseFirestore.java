// Stand-in for Firebase Firestore (not served): the instance that the component hands out. All of its
// clients share one in-memory store per process (MemoryStore).
package com.google.firebase.firestore;

import com.google.firebase.firestore.core.FirestoreClient;

public final class FirebaseFirestore {
  /** What the client is set up with. */
  public static final class Settings {
    /**
     * Fixed here; Firestore's defaults point at its hosted service with SSL on.
     */
    public final String host = "in-memory";
    public final boolean sslEnabled = false;
  }

  public final Object context;
  /** The database id; also the lock under which the client is made. */
  public final Object databaseId;
  public final Object persistenceKey;
  public final Object authProvider;
  public final Object metadataProvider;
  public final Object instanceRegistry;
  public final Settings settings = new Settings();
  public FirestoreClient client;

  private FirebaseFirestore(Object context, Object databaseId, Object persistenceKey, Object authProvider, Object metadataProvider, Object instanceRegistry) {
    this.context = context;
    this.databaseId = databaseId;
    this.persistenceKey = persistenceKey;
    this.authProvider = authProvider;
    this.metadataProvider = metadataProvider;
    this.instanceRegistry = instanceRegistry;
  }

  public static FirebaseFirestore newInstance(Object context, Object app, Object authProvider, String databaseId, FirestoreMultiDbComponent instanceRegistry, Object metadataProvider) {
    return new FirebaseFirestore(context, databaseId, app, authProvider, metadataProvider, instanceRegistry);
  }
}
