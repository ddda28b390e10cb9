package io.github.solvania.tictactoe2.model

import androidx.annotation.Keep
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

/**
 * Data class holding the info of a room.
 *
 * @property ownerID ID of the user who created the room
 * @property participantIDs List of user IDs in the room
 * @property participantCount NO. of participants in the room
 * @property createdAt The time at which this room was created
 * @property messages List of messages sent in the room
 * @property appVersion Version of the room data structure
 */
@Keep
data class RoomInfo(
    val ownerID: String? = null,
    val participantIDs: List<String>? = emptyList(),
    val participantCount: Int? = 0,
    @ServerTimestamp
    val createdAt: Date? = Date(System.currentTimeMillis()),
    val messages: List<Message>? = emptyList(),
    val appVersion: Int? = 7,
) {

    @Keep
    data class Message(
        val participantID: String? = null,
        val type: Int? = -1,
        val data: String? = null,
    )

    companion object {
        const val COLLECTION_PATH = "rooms"
    }
}
