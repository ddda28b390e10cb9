/*
 * Bridges Firestore document snapshot events to the online antagonist controller it was built
 * with, through its onRoomSnapshot method.
 */
package online.priravia;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;

public final class RoomSnapshotListener implements EventListener<DocumentSnapshot> {

  public final OnlineAntagonistController controller;

  /** Hands each snapshot of the room to the controller; a failed listen leaves the room as it was. */
  @Override
  public final void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException error) {
    // Firestore delivers a null snapshot together with an error, so this check is what skips
    // failed events.
    if (snapshot != null) {
      controller.onRoomSnapshot(snapshot);
    }
  }

  public RoomSnapshotListener(OnlineAntagonistController controller) {
    this.controller = controller;
  }
}
