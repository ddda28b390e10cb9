/*
 * Plays the remote side of a game through a Firestore room document. On construction it signs in
 * anonymously if needed, then searches for an open room up to three times before creating one.
 * Either way, observeRoom records the room, starts a 90-second matchmaking timeout and a snapshot
 * listener, and writes a join message. Moves and forfeits from the local game are appended to the
 * room's message list and the whole document is overwritten, while onRoomSnapshot replays the
 * peer's new messages into the game. Firestore work launched here runs one coroutine at a time on
 * a single-thread IO dispatcher, and onFinished stops the listener, deletes the owner's room and
 * cancels the scope.
 */
package online.priravia

import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.internal.AnonymousSignInRequest
import com.google.firebase.auth.internal.SignInCallback
import com.google.firebase.auth.internal.SignInRequest
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.DocumentSnapshotListener
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirestoreMultiDbComponent
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.core.AsyncEventListener
import com.google.firebase.firestore.core.DatabaseInfo
import com.google.firebase.firestore.core.EventManager
import com.google.firebase.firestore.core.FieldFilter
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.core.ListenTask
import com.google.firebase.firestore.core.ListenerRegistrationImpl
import com.google.firebase.firestore.core.QueryListener
import com.google.firebase.firestore.model.ResourcePath
import com.google.firebase.firestore.model.mutation.DeleteMutation
import com.google.firebase.firestore.model.mutation.Precondition
import com.google.firebase.firestore.util.AsyncQueue
import com.google.firebase.firestore.util.Executors
import com.google.firebase.firestore.util.Util
import io.github.solvania.tictactoe2.model.Game
import io.github.solvania.tictactoe2.model.Move
import io.github.solvania.tictactoe2.model.Player
import io.github.solvania.tictactoe2.model.RoomInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import auth.util.AuthUtils
import androidx.core.os.HandlerCompat
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Tasks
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

  /**
   * SupervisorJob keeps one failed coroutine from cancelling its siblings; the scope lives until
   * onFinished cancels it.
   */
  private val scope = AuthUtils.createScope(SupervisorJob() + CoroutineName("OnlineAntagonistController"))
  /**
   * Set only after sign-in completes on IO. sendMessage returns early while room is null, and room
   * is set only after this, so no message is built before it exists.
   */
  private lateinit var protagonistID: String

  private val roomsCollection: CollectionReference
  /**
   * Set by observeRoom; room is the local copy, replaced by each sendMessage before its write and
   * by newer snapshots, and null while no room has been joined.
   */
  private var roomID: String? = null
  private var room: RoomInfo? = null
  private var roomListener: ListenerRegistration? = null
  private var finished = false
  /**
   * Count of room messages already handled by onRoomSnapshot, this player's own included; it never
   * decreases.
   */
  private var readMessages = 0

  /**
   * Runs the matchmaking timeout, which is posted with TIMEOUT_ACTION_ID as its token so it can be
   * removed.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  private var retryCount = 0
  /**
   * Decremented before each search: starting from 3, three queries run and the fourth call creates
   * a room.
   */
  private var searchAttemptsLeft = 3

  companion object {
    private val TAG = OnlineAntagonistController::class.simpleName

    /**
     * 90 000 ms, used both as the matchmaking timeout and as the age limit for rooms that
     * searchRoom will join.
     */
    private val MATCHMAKING_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(90)
    private val TIMEOUT_ACTION_ID = "$TAG.matchmaking_timeout"

    // One IO thread at a time, in launch order: a last move or forfeit is written before
    // onFinished deletes the room and cancels the scope.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val IO = Dispatchers.IO.limitedParallelism(1)
  }

  init {
    // obtain the default Firestore instance from the app's component registry
    val app = FirebaseApp.getInstance()
    app.checkNotDeleted()
    val component = app.components.get(FirestoreMultiDbComponent::class.java)
    Preconditions.checkNotNull(component, "Firestore component is not present.")
    val firebaseFirestore = synchronized(component) {
      // Reuses the instance cached under "(default)", creating and caching one only under the
      // component's lock.
      component.instances["(default)"] ?: FirebaseFirestore.newInstance(
        component.context, component.app, component.authProvider, "(default)", component,
        component.metadataProvider
      ).also {
        component.instances["(default)"] = it
      }
    }

    // make sure the Firestore client has been created
    if (firebaseFirestore.client == null) {
      synchronized(firebaseFirestore.databaseId) {
        // Checked again under the lock so that two threads passing the first check do not both
        // build a client.
        if (firebaseFirestore.client == null) {
          val settings = firebaseFirestore.settings
          val databaseInfo = DatabaseInfo(
            firebaseFirestore.databaseId, firebaseFirestore.persistenceKey, settings.host,
            settings.sslEnabled
          )
          firebaseFirestore.client = FirestoreClient(
            firebaseFirestore.context, databaseInfo, settings,
            firebaseFirestore.authProvider, firebaseFirestore.metadataProvider,
            firebaseFirestore.instanceRegistry
          )
        }
      }
    }

    // Every room read, write and listener goes through this collection reference over the shared
    // instance.
    roomsCollection = CollectionReference(ResourcePath.fromString(RoomInfo.COLLECTION_PATH), firebaseFirestore)
    // Sign-in and the search run off the main thread on the serial IO dispatcher.
    AuthUtils.launch(scope, IO) {
      if (AuthUtils.getFirebaseAuth(Firebase).currentUser == null) {
        // anonymous sign-in
        val auth = AuthUtils.getFirebaseAuth(Firebase)
        val user = auth.currentUser
        // An existing anonymous user is reused as an already-finished result; otherwise an
        // anonymous sign-in request is executed and awaited.
        val task = if (user != null && user.isAnonymous) {
          user.isNewUser = false
          Tasks.forResult(AuthResult(user))
        } else {
          val api = auth.api
          val authApp = auth.app
          val callback = SignInCallback(auth)
          val tenantID = auth.tenantId
          val request: SignInRequest = AnonymousSignInRequest(tenantID)
          request.app = authApp
          request.callback = callback
          api.execute(request)
        }
        task.await()
      }

      // requireNotNull throws if sign-in left no user, which ends this coroutine before any search
      // runs.
      protagonistID = requireNotNull(AuthUtils.getFirebaseAuth(Firebase).currentUser).uid
      searchRoom()
    }
  }

  override fun onStart() {}

  override fun onFinished() {
    // Set first and on the caller's thread, so snapshots arriving after this are ignored at once.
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
          val document = roomsCollection.document(it)
          // Writes a single unconditional delete, and the await holds back the scope cancellation
          // below until the write completes.
          document.firestore.client.write(
            Collections.singletonList(DeleteMutation(document.key, Precondition.NONE)))
            .continueWith(Executors.DIRECT_EXECUTOR, Util.VOID_ERROR_TRANSFORMER)
            .await()
        }
      }

      AuthUtils.cancelScope(scope, null, 0)
    }
  }

  private suspend fun createNewRoom() {
    // The new room is created with this player's ID, and add assigns it a generated document ID.
    val room = RoomInfo(protagonistID)
    try {
      val roomDoc = roomsCollection.add(room).await()
      Log.d(TAG, "created a new room: id=${roomDoc.id}")
      observeRoom(roomDoc.id, room)
    } catch (e: FirebaseFirestoreException) {
      Log.w(TAG, "failed to create a new match", e)
      // A failed creation ends the game as cancelled, on the main dispatcher.
      AuthUtils.launch(scope, Dispatchers.Main) {
        game.end(Game.EndReason.CANCELLED, null)
      }
    }
  }

  private fun observeRoom(id: String, initialState: RoomInfo) {
    Log.d(TAG, "observeRoom(): roomID=$id, room=$initialState")
    // Sets the owner's side as current: PROTAGONIST on the owner's device, ANTAGONIST on the
    // joiner's.
    game.setCurrentPlayer(
      if (initialState.ownerID == protagonistID) Player.PROTAGONIST else Player.ANTAGONIST)

    // Ends the game as cancelled after MATCHMAKING_TIMEOUT_MILLIS unless this callback, keyed by
    // TIMEOUT_ACTION_ID, is removed first: when the peer joins, or when the game ends.
    HandlerCompat.postDelayed(mainHandler, {
      game.end(Game.EndReason.CANCELLED, null)
    }, TIMEOUT_ACTION_ID, MATCHMAKING_TIMEOUT_MILLIS)

    // Appends this player's ID to the participants and makes participantCount match; searches only
    // match a count of 1, so the count written with the join message decides whether others can
    // still find the room.
    val participantIDs = (initialState.participantIDs?.toMutableList() ?: ArrayList()).run {
      add(protagonistID)
      this
    }

    roomID = id
    room = initialState.copy(participantIDs = participantIDs, participantCount = participantIDs.size)

    // register a snapshot listener on the room document
    val document = roomsCollection.document(id)
    val listener = RoomSnapshotListener(this)
    val executor = Executors.DEFAULT_CALLBACK_EXECUTOR
    Preconditions.checkNotNull(executor, "Provided executor must not be null.")
    val options = EventManager.ListenOptions()
    options.includeDocumentMetadataChanges = false
    options.includeQueryMetadataChanges = false
    options.waitForSyncWhenOnline = false
    // Listens to the single room document with metadata-only changes excluded and without waiting
    // for sync; snapshots reach RoomSnapshotListener on the default callback executor.
    val asyncListener = AsyncEventListener(executor, DocumentSnapshotListener(document, listener))
    val query = com.google.firebase.firestore.core.Query.atPath(document.key.path)
    val client = document.firestore.client
    client.verifyNotTerminated()
    val queryListener = QueryListener(query, options, asyncListener)
    // The listen task runs on the client's async queue, and the registration kept in roomListener
    // is what onFinished removes.
    client.asyncQueue.enqueueAndForget(AsyncQueue.QueuedTask(ListenTask(client, queryListener)))
    roomListener = ListenerRegistrationImpl(client, queryListener, asyncListener)

    // Join message, type 0, written together with the updated participant list; when the peer
    // receives it, their timeout is removed and game.join is called.
    sendMessage(0)
  }

  private suspend fun searchRoom() {
    if (--searchAttemptsLeft < 0) {
      Log.d(TAG, "exhausted search attempts, creating a new room.")
      createNewRoom()
      return
    }

    try {
      // Rooms created more than 90 s ago are left out: at t = 200 000 ms, only rooms with
      // createdAt at or after 110 000 ms match.
      val expirationTimestamp =
        Date(System.currentTimeMillis() - MATCHMAKING_TIMEOUT_MILLIS)

      // Oldest room with one participant, a recent createdAt and appVersion equal to 7, at most
      // one result.
      val rooms =
        roomsCollection
          .where(FieldPath.of("participantCount"), FieldFilter.Operator.EQUAL, 1)
          .where(FieldPath.of("createdAt"),
            FieldFilter.Operator.GREATER_THAN_OR_EQUAL, expirationTimestamp)
          .where(FieldPath.of("appVersion"), FieldFilter.Operator.EQUAL, 7)
          .orderBy(
            "createdAt",
            Query.Direction.ASCENDING)
          .limit(1)
          .get()
          .await()

      if (rooms.snapshot.documents.sortedDocuments.isNotEmpty()) {
        // With limit(1), more than one document breaks the query's contract, so check throws.
        check(rooms.snapshot.documents.size() == 1) {
          "queried for a single room, got ${rooms.snapshot.documents.size()}"
        }
        Log.d(TAG, "found a room")
        val documents = ArrayList<DocumentSnapshot>(rooms.snapshot.documents.size())
        for (document in rooms.snapshot.documents) {
          documents.add(rooms.convertDocument(document))
        }

        val doc = documents[0]
        // The room ID is the last segment of the document path; a document that cannot map to
        // RoomInfo makes requireNotNull throw.
        observeRoom(doc.key.path.lastSegment(), requireNotNull(doc.toObject(RoomInfo::class.java)))
        return
      }

      Log.d(TAG, "no rooms available")
      // Another attempt, each call using one of searchAttemptsLeft until a room is created.
      searchRoom()
    } catch (e: FirebaseFirestoreException) {
      Log.w(TAG, "failed to find a room", e)
      // A failed query also uses up an attempt, so repeated failures still end in createNewRoom.
      searchRoom()
    }
  }

  override fun makeMove(row: Int, col: Int, move: Move) {
    // Move messages carry "row:col:move", which onRoomSnapshot splits back apart.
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
  fun onRoomSnapshot(snapshot: DocumentSnapshot) {
    if (finished) return
    val current = snapshot.toObject(RoomInfo::class.java)
    // A null mapping means the document is gone, and the only delete here is the owner's in
    // onFinished.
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
    // Only messages past readMessages are handled, and this player's own are skipped. With
    // readMessages 1 and messages [owner join, joiner join, owner move], the joiner skips its own
    // join and places the owner's move.
    for (message in messages.drop(readMessages)) {
      if (message.participantID == protagonistID) continue
      when (message.type) {
        0 -> {
          // The peer has joined, so the pending matchmaking timeout is removed.
          mainHandler.removeCallbacksAndMessages(TIMEOUT_ACTION_ID)
          game.join()
        }
        1 -> {
          // Fewer than three fields fail the destructuring, and a non-number or an unknown Move
          // name also throws.
          val (row, col, piece) = requireNotNull(message.data).split(":")
          game.placePiece(row.toInt(), col.toInt(), enumValueOf<Move>(piece), Player.ANTAGONIST)
        }
        2 -> {
          game.end(Game.EndReason.FORFEITED, Player.ANTAGONIST)
        }
      }
    }
    // maxOf keeps the count from falling when an older snapshot with fewer messages arrives after
    // a newer one.
    readMessages = maxOf(readMessages, messages.size)
  }

  private fun sendMessage(type: Int, data: String? = null) {
    // Builds a copy with the message appended; with no room yet, the message is dropped.
    val msg = room?.let { current ->
      current.copy(messages = (current.messages?.toMutableList() ?: ArrayList()).also {
        it.add(RoomInfo.Message(protagonistID, type, data = data))
      })
    } ?: return

    Log.d(TAG, "sending message: type=$type data=$data")
    // The local copy is updated before the write, so the next message builds on it and snapshots
    // that lack it are not taken as newer.
    room = msg
    AuthUtils.launch(scope, IO) {
      try {
        // OVERWRITE replaces the whole document with the local copy, participant fields included.
        roomsCollection.document(requireNotNull(roomID)).set(msg, SetOptions.OVERWRITE).await()
      } catch (e: FirebaseFirestoreException) {
        Log.w(TAG, "failed to send the message", e)

        // A failed write ends the game as abandoned, on the main dispatcher.
        AuthUtils.launch(this, Dispatchers.Main) {
          game.end(Game.EndReason.ABANDONED, Player.ANTAGONIST)
        }
      }
    }
  }
}
