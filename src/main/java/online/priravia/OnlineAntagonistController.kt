package online.priravia

import b4.o_2
import b4.u_2
import com.google.firebase.firestore.FirebaseFirestore
import d4.l_2
import io.github.solvania.tictactoe2.model.Game
import io.github.solvania.tictactoe2.model.Move
import io.github.solvania.tictactoe2.model.Player
import io.github.solvania.tictactoe2.model.RoomInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import auth.util.tv0
import auth.util.AuthUtils
import androidx.core.os.HandlerCompat
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Tasks
import s3.p0_2
import u3.a0_2
import u3.f0_2
import w2.hd
import w2.yb
import z3.r_2
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.tasks.await

class OnlineAntagonistController internal constructor(private val game: Game) :
  AntagonistController(game) {

  private val scope = AuthUtils.createScope(SupervisorJob() + CoroutineName("OnlineAntagonistController"))
  private lateinit var protagonistID: String

  private val roomsCollection: z3.c_2
  private var roomID: String? = null
  private var room: RoomInfo? = null
  private var roomListener: z3.m_2? = null
  private var finished = false
  private var readMessages = 0

  private val mainHandler = Handler(Looper.getMainLooper())

  private var retryCount = 0
  private var searchAttemptsLeft = 3

  companion object {
    private val TAG = OnlineAntagonistController::class.simpleName

    private val MATCHMAKING_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(90)
    private val TIMEOUT_ACTION_ID = "$TAG.matchmaking_timeout"

    // One IO thread at a time, in launch order: a last move or forfeit is written before
    // onFinished deletes the room and cancels the scope.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val IO = Dispatchers.IO.limitedParallelism(1)
  }

  init {
    // obtain the default Firestore instance from the app's component registry
    val app = r3.b_2.c()
    app.a()
    val component = app.d.a(com.google.firebase.firestore.e_2::class.java)
    Preconditions.checkNotNull(component, "Firestore component is not present.")
    // Locking the component makes all callers share a single "(default)" instance.
    val firebaseFirestore = synchronized(component) {
      component.a["(default)"] ?: FirebaseFirestore.a(
        component.c, component.b, component.d, "(default)", component, component.e
      ).also {
        component.a["(default)"] = it
      }
    }

    // make sure the Firestore client has been created
    if (firebaseFirestore.h == null) {
      // The second null check under the lock ensures concurrent callers create only one client.
      synchronized(firebaseFirestore.b) {
        if (firebaseFirestore.h == null) {
          val config = firebaseFirestore.g
          val clientInfo = tv0(firebaseFirestore.b, firebaseFirestore.c, config.a, config.b)
          firebaseFirestore.h = o_2(
            firebaseFirestore.a, clientInfo, config,
            firebaseFirestore.d, firebaseFirestore.e, firebaseFirestore.i
          )
        }
      }
    }

    roomsCollection = z3.c_2(l_2.v("rooms"), firebaseFirestore)
    AuthUtils.launch(scope, IO) {
      if (AuthUtils.getFirebaseAuth(m4.a_2.a).f == null) {
        // anonymous sign-in
        val auth = AuthUtils.getFirebaseAuth(m4.a_2.a)
        val user = auth.f
        val task = if (user != null && user.i()) {
          val anonymousUser = auth.f as f0_2
          anonymousUser.t = false
          Tasks.forResult(a0_2(anonymousUser))
        } else {
          val api = auth.e
          val authApp = auth.a
          val callback = p0_2(auth)
          val tenantID = auth.i
          val request: hd = yb(tenantID)
          request.e(authApp)
          request.c(callback)
          api.a(request)
        }
        task.await()
      }

      // Throws if sign-in left no current user.
      protagonistID = requireNotNull(AuthUtils.getFirebaseAuth(m4.a_2.a).f).h()
      searchRoom()
    }
  }

  override fun onStart() {}

  override fun onFinished() {
    finished = true
    // On IO, after a search that is still running has observed its room, or was cancelled with
    // the scope below.
    AuthUtils.launch(scope, IO) {
      roomListener?.remove()
      mainHandler.removeCallbacksAndMessages(TIMEOUT_ACTION_ID)
      // Only the owner deletes the room document; a joiner leaves it in place. With no room yet,
      // sign-in may not have set protagonistID.
      if (room != null && protagonistID == room?.ownerID) {
        roomID?.let {
          // delete the room document
          val document = roomsCollection.j(it)
          document.b.h.c(Collections.singletonList(e4.b_2(document.a, e4.j_2.c)))
            .continueWith(h4.h_2.b, h4.m_2.c)
            .await()
        }
      }

      AuthUtils.cancelScope(scope, null, 0)
    }
  }

  private suspend fun createNewRoom() {
    val room = RoomInfo(protagonistID)
    try {
      val roomDoc = roomsCollection.i(room).await()
      Log.d(TAG, "created a new room: id=${roomDoc.a()}")
      observeRoom(roomDoc.a(), room)
    } catch (e: com.google.firebase.firestore.c_2) {
      Log.w(TAG, "failed to create a new match", e)
      AuthUtils.launch(scope, Dispatchers.Main) {
        game.end(Game.EndReason.CANCELLED, null)
      }
    }
  }

  private fun observeRoom(id: String, initialState: RoomInfo) {
    Log.d(TAG, "observeRoom(): roomID=$id, room=$initialState")
    // The room owner plays as the protagonist; a player who joins someone else's room starts on
    // the antagonist's turn.
    game.setCurrentPlayer(
      if (initialState.ownerID == protagonistID) Player.PROTAGONIST else Player.ANTAGONIST)

    // Ends the game as cancelled after MATCHMAKING_TIMEOUT_MILLIS unless this callback, keyed by
    // TIMEOUT_ACTION_ID, is removed first: when the peer joins, or when the game ends.
    HandlerCompat.postDelayed(mainHandler, {
      game.end(Game.EndReason.CANCELLED, null)
    }, TIMEOUT_ACTION_ID, MATCHMAKING_TIMEOUT_MILLIS)

    // Appending our own ID gives a joined room a count of 2 (owner plus joiner), which drops it
    // out of the participantCount == 1 search.
    val participantIDs = (initialState.participantIDs?.toMutableList() ?: ArrayList()).run {
      add(protagonistID)
      this
    }

    // room must be set before sendMessage(0) below, which returns without sending while room is
    // null.
    roomID = id
    room = initialState.copy(participantIDs = participantIDs, participantCount = participantIDs.size)

    // register a snapshot listener on the room document
    val document = roomsCollection.j(id)
    val listener = RoomSnapshotListener(this)
    val executor = h4.h_2.a
    Preconditions.checkNotNull(executor, "Provided executor must not be null.")
    val options = b4.j_2.a_2()
    options.a = false
    options.b = false
    options.c = false
    val asyncListener = b4.e_2(executor, z3.e_2(document, listener))
    val query = b4.z_2.a(document.a.k)
    val client = document.b.h
    client.b()
    val queryListener = b4.a0_2(query, options, asyncListener)
    client.c.a(g4.p_2(v3.j_2(client, queryListener)))
    roomListener = u_2(document.b.h, queryListener, asyncListener)

    sendMessage(0)
  }

  private suspend fun searchRoom() {
    // searchAttemptsLeft starts at 3 and is decremented before the test, so the values 2, 1 and 0
    // allow three queries; the fourth call goes negative and creates a room instead.
    if (--searchAttemptsLeft < 0) {
      Log.d(TAG, "exhausted search attempts, creating a new room.")
      createNewRoom()
      return
    }

    try {
      // Rooms older than the 90 s matchmaking window are skipped. That window is the same span
      // after which a waiting player's own game is cancelled.
      val expirationTimestamp =
        Date(System.currentTimeMillis() - MATCHMAKING_TIMEOUT_MILLIS)

      val room =
        roomsCollection
          .h(z3.h_2.a("participantCount"), b4.l_2.a_2.EQUAL, 1)
          .h(z3.h_2.a("createdAt"),
            b4.l_2.a_2.GREATER_THAN_OR_EQUAL, expirationTimestamp)
          .h(z3.h_2.a("appVersion"), b4.l_2.a_2.EQUAL, 7)
          .c(
            "createdAt",
            com.google.firebase.firestore.f_2.a_2.ASCENDING)
          .b(1)
          .a()
          .await()

      if (room.l.b.k.isNotEmpty()) {
        // An ascending createdAt order with a limit of 1 picks the oldest open room, so more than
        // one result breaks that assumption.
        check(room.l.b.size() == 1) { "queried for a single room, got ${room.l.b.size()}" }
        Log.d(TAG, "found a room")
        val documents = ArrayList<com.google.firebase.firestore.b_2>(room.l.b.size())
        for (document in room.l.b) {
          documents.add(room.q(document))
        }

        val doc = documents[0]
        // Fails if the document cannot be mapped to RoomInfo.
        observeRoom(doc.b.k.k(), requireNotNull(doc.b(RoomInfo::class.java)))
        return
      }

      Log.d(TAG, "no rooms available")
      searchRoom()
    } catch (e: com.google.firebase.firestore.c_2) {
      Log.w(TAG, "failed to find a room", e)
      searchRoom()
    }
  }

  override fun makeMove(row: Int, col: Int, move: Move) {
    // For example, row 1 and col 2 give "1:2:" followed by the move's string form.
    sendMessage(1, "$row:$col:$move")
  }

  override fun forfeit() {
    sendMessage(2)
  }

  override fun isFinished(): Boolean = finished

  /**
   * Takes each snapshot of the room: the copy of the room follows it, and the peer's new messages
   * are played into the game. A room that is gone counts as the peer's forfeit.
   */
  fun onRoomSnapshot(snapshot: com.google.firebase.firestore.b_2) {
    if (finished) return
    val current = snapshot.b(RoomInfo::class.java)
    if (current == null) {
      game.end(Game.EndReason.FORFEITED, Player.ANTAGONIST)
      return
    }
    val messages = current.messages.orEmpty()
    // The messages only grow: a snapshot with no more of them than the local copy is not newer,
    // as the first snapshots, taken before this side's own join message was written, are not.
    if (messages.size > room?.messages.orEmpty().size) {
      room = current
    }
    for (message in messages.drop(readMessages)) {
      if (message.participantID == protagonistID) continue
      when (message.type) {
        0 -> {
          mainHandler.removeCallbacksAndMessages(TIMEOUT_ACTION_ID)
          game.join()
        }
        1 -> {
          val (row, col, piece) = requireNotNull(message.data).split(":")
          game.placePiece(row.toInt(), col.toInt(), enumValueOf<Move>(piece), Player.ANTAGONIST)
        }
        2 -> {
          game.end(Game.EndReason.FORFEITED, Player.ANTAGONIST)
        }
      }
    }
    readMessages = maxOf(readMessages, messages.size)
  }

  private fun sendMessage(type: Int, data: String? = null) {
    // With no observed room the message is dropped silently.
    val msg = room?.let { current ->
      current.copy(messages = (current.messages?.toMutableList() ?: ArrayList()).also {
        it.add(RoomInfo.Message(protagonistID, type, data = data))
      })
    } ?: return

    Log.d(TAG, "sending message: type=$type data=$data")
    // The local copy is updated before the write, so a message sent right after this one is
    // appended to it rather than replacing it.
    room = msg
    AuthUtils.launch(scope, IO) {
      try {
        roomsCollection.j(requireNotNull(roomID)).b(msg, r_2.d).await()
      } catch (e: com.google.firebase.firestore.c_2) {
        Log.w(TAG, "failed to send the message", e)

        AuthUtils.launch(this, Dispatchers.Main) {
          game.end(Game.EndReason.ABANDONED, Player.ANTAGONIST)
        }
      }
    }
  }
}
