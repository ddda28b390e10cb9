package online.priravia;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.b_2;
import com.google.firebase.firestore.c_2;

public final class RoomSnapshotListener implements EventListener<b_2> {

  public final OnlineAntagonistController controller;

  /** Hands each snapshot of the room to the controller; a failed listen leaves the room as it was. */
  @Override
  public final void onEvent(b_2 snapshot, c_2 error) {
    if (snapshot != null) {
      controller.onRoomSnapshot(snapshot);
    }
  }

  public RoomSnapshotListener(OnlineAntagonistController controller) {
    this.controller = controller;
  }
}
