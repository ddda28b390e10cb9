/*
 * Runs the screen for one match: a retained view model owns the Game, builds an opponent
 * controller from the "opponent" argument and keeps all match state, so a recreated view can
 * redraw from it. The fragment joins the Game's listeners in onViewCreated and leaves them in
 * onDestroyView. Game callbacks (antagonist joined, turn started, piece placed, match ended) write
 * to the view model, then refresh the status text, board and piece trays. Player input goes from
 * the piece tray to a board square to Game.placePiece, and then stays off until the next turn. The
 * turn countdown, ads and review info also live in the view model, so they outlast view
 * recreation.
 */
package io.github.solvania.tictactoe2.scene

import android.graphics.drawable.Animatable
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import io.github.solvania.tictactoe2.R
import io.github.solvania.tictactoe2.databinding.MatchSceneBinding
import io.github.solvania.tictactoe2.model.Game
import io.github.solvania.tictactoe2.model.Piece
import io.github.solvania.tictactoe2.model.Player
import java.util.concurrent.TimeUnit
import online.priravia.AiAntagonistController
import online.priravia.OnlineAntagonistController
import online.priravia.SheepAntagonistController

class MatchScene : Fragment(), Game.Listener {

  /**
   * Created once by the factory from the fragment arguments and kept across configuration changes,
   * so the Game and its controller are not rebuilt when the view is recreated.
   */
  private val viewModel by viewModels<MatchViewModel> {
    MatchViewModel.MatchViewModelFactory(arguments)
  }

  private lateinit var reviewManager: ReviewManager
  private lateinit var viewBinding: MatchSceneBinding

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    viewBinding = MatchSceneBinding.inflate(inflater, container, false)
    return viewBinding.root
  }

  override fun onDestroyView() {
    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // The interstitial is shown only when the view of a finished match is torn down, and only if
    // loading had already succeeded by then.
    if (viewModel.matchOver) {
      viewModel.interstitialAd?.show(requireActivity())
    }
    // Stops Game callbacks from reaching a binding that is about to be destroyed.
    viewModel.game.listeners.remove(this)
    // A recreated view starts the turn timer again.
    viewModel.timer?.cancel()
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // setup board and available pieces
    viewBinding.antagonistAvailablePieces.apply {
      set(viewModel.game.piecesOf(Player.ANTAGONIST))
      setPieceSelectionEnabled(false)
    }
    viewBinding.protagonistAvailablePieces.apply {
      set(viewModel.game.piecesOf(Player.PROTAGONIST))
      setPieceSelectionEnabled(viewModel.currentPlayer === Player.PROTAGONIST)
      // A null selection resets selectedPiece to EMPTY and locks the squares, so a square can be
      // tapped only while a piece is chosen.
      setOnPieceSelectedListener {
        viewModel.selectedPiece = it ?: Piece.EMPTY
        viewBinding.board.setSquareSelectionEnabled(it != null)
      }
    }
    refreshBoard()
    // placePiece returns false for an illegal move, and input stays enabled so the player can try
    // again. On success only input is locked here; the board redraw comes through the
    // onPiecePlaced callback.
    viewBinding.board.setOnSquareSelectedListener { row, column ->
      val hasPlacedSuccessfully =
        viewModel.game.placePiece(row, column, viewModel.selectedPiece, Player.PROTAGONIST)
      if (hasPlacedSuccessfully) {
        disableInput()
      } else {
        viewBinding.status.error.setText(R.string.status_illegal_move_error)
      }
    }

    // antagonistJoined is set by onAntagonistJoined, so a recreated view resumes the turn timer.
    // Otherwise it shows the waiting state and a banner ad that stays until the antagonist joins.
    if (viewModel.antagonistJoined) {
      startTurnTimer()
    } else {
      viewBinding.status.main.setText(R.string.status_waiting_for_antagonist)
      disableInput()

      // Shown only in the waiting state; onAntagonistJoined hides it again.
      viewBinding.ad.ad.visibility = View.VISIBLE
      viewBinding.ad.ad.loadAd(AdRequest.Builder().build())
    }

    // if the match has already ended, render the result and return early before registering any
    // one-time operations.
    if (viewModel.matchOver) {
      showResult()
      return
    }

    // The listener is registered before startTurn, so any callback that startTurn raises reaches
    // this fragment.
    viewModel.game.listeners.add(this)
    viewModel.game.startTurn(Player.PROTAGONIST)

    val context = requireContext()
    // Uses the application context when there is one and falls back to the fragment's context
    // otherwise.
    reviewManager = ReviewManagerFactory.create(context.applicationContext ?: context)

    // Review info is requested once per view model and kept only from a successful task; it is not
    // launched here.
    if (viewModel.reviewInfo == null) {
      reviewManager.requestReviewFlow()
        .addOnCompleteListener { task ->
          if (task.isSuccessful) {
            viewModel.reviewInfo = task.result
          }
        }
        .addOnFailureListener { Log.w(TAG, "failed to request review flow", it) }
    }

    // Loaded only while no ad is held; after a failure the field stays null, so the next view
    // creation tries again.
    if (viewModel.interstitialAd == null) {
      InterstitialAd.load(requireContext(),
        "ca-app-pub-0000000000000000/0000000000",
        AdRequest.Builder().build(),
        object : InterstitialAdLoadCallback() {
          override fun onAdFailedToLoad(adError: LoadAdError) {
            Log.w(TAG, "failed to load the add: ${adError.message}")
            viewModel.interstitialAd = null
          }

          override fun onAdLoaded(ad: InterstitialAd) {
            viewModel.interstitialAd = ad
          }
        })
    }
  }

  /**
   * The result is stored in the view model before it is shown, so a recreated view can redraw it
   * through the matchOver branch of onViewCreated.
   */
  override fun onMatchEnded(reason: Game.EndReason, winner: Player?) {
    viewModel.matchOver = true
    viewModel.endReason = reason
    viewModel.winner = winner
    viewModel.timer?.cancel()
    showResult()
  }

  /**
   * clearStatus also cancels the countdown. Without an endReason the status stays blank. For WON,
   * a winner of PROTAGONIST gives the protagonist-win text, and any other winner, null included,
   * gives the antagonist-win text. STALEMATE leaves the error line empty, and ABANDONED and
   * CANCELLED share the matchmaking-timed-out text.
   */
  private fun showResult() {
    clearStatus()
    disableInput()

    val endReason = viewModel.endReason ?: return
    val wonPlayer = viewModel.winner
    val hasProtagonistWon = wonPlayer == Player.PROTAGONIST
    when (endReason) {
      Game.EndReason.WON -> {
        if (hasProtagonistWon) {
          viewBinding.status.main.setText(R.string.status_protagonist_win)
        } else {
          viewBinding.status.main.setText(R.string.status_antagonist_win)
        }
      }
      Game.EndReason.FORFEITED -> {
        if (hasProtagonistWon) {
          viewBinding.status.main.setText(R.string.status_antagonist_win)
          viewBinding.status.error.setText(R.string.status_protagonist_forfeited)
        } else {
          viewBinding.status.main.setText(R.string.status_protagonist_win)
          viewBinding.status.error.setText(R.string.status_antagonist_forfeited)
        }
      }
      Game.EndReason.TIMED_OUT -> {
        if (hasProtagonistWon) {
          viewBinding.status.main.setText(R.string.status_antagonist_win)
          viewBinding.status.error.setText(R.string.status_protagonist_move_timeout)
        } else {
          viewBinding.status.main.setText(R.string.status_protagonist_win)
          viewBinding.status.error.setText(R.string.status_antagonist_move_timeout)
        }
      }
      Game.EndReason.STALEMATE -> {
        viewBinding.status.main.setText(R.string.status_stalemate)
      }
      Game.EndReason.ABANDONED, Game.EndReason.CANCELLED -> {
        viewBinding.status.main.setText(R.string.status_cancelled)
        viewBinding.status.error.setText(R.string.status_matchmaking_timed_out)
      }
    }
  }

  override fun onAntagonistJoined() {
    // This flag lets a recreated view skip the waiting state and the banner.
    viewModel.antagonistJoined = true

    // hide the ad
    viewBinding.ad.ad.visibility = View.GONE
  }

  override fun onTurnStarted(player: Player, deadline: Long) {
    viewModel.currentPlayer = player
    // deadline is in epoch milliseconds, because startTurnTimer subtracts System.currentTimeMillis
    // from it.
    viewModel.deadline = deadline
    startTurnTimer()
  }

  override fun onPiecePlaced(row: Int, column: Int, piece: Piece, player: Player) {
    // Input stays locked after any placement; only a later onTurnStarted for the protagonist opens
    // the tray again.
    clearStatus()
    disableInput()
    refreshBoard()

    val availablePieces = if (player === Player.PROTAGONIST) {
      viewBinding.protagonistAvailablePieces
    } else {
      viewBinding.antagonistAvailablePieces
    }

    // Removes the placed piece from the tray of whoever placed it.
    availablePieces.takePiece(piece)
  }

  /**
   * Empty cells return null from cellAt and are skipped, so their squares keep their current
   * image. The piece on show is kept in square.tag, and only changed cells animate. For example,
   * an untagged square whose cell now holds piece P gets the drawable from P.drawableFrom(EMPTY),
   * which is started if it is Animatable.
   */
  private fun refreshBoard() {
    for (row in 0..2) {
      for (column in 0..2) {
        val (player, piece) = viewModel.game.cellAt(row, column) ?: continue
        val board = viewBinding.board
        // Squares are indexed row by row with rowCount as the stride; on the 3x3 board row 1,
        // column 2 gives 3*1+2 = 5.
        val square = board.squares[board.grid.rowCount * row + column]
        square.imageTintList = board.playerTints[player]
        val previousPiece = square.tag as Piece? ?: Piece.EMPTY
        if (piece != previousPiece) {
          // animate the transition from the previously shown piece
          square.setImageResource(piece.drawableFrom(previousPiece))
          if (square.drawable is Animatable) {
            (square.drawable as Animatable).start()
          }
        }
        square.tag = piece
      }
    }
  }

  /**
   * The antagonist tray is never enabled here, so only the protagonist tray and the board need
   * locking.
   */
  private fun disableInput() {
    viewBinding.protagonistAvailablePieces.setPieceSelectionEnabled(false)
    viewBinding.board.setSquareSelectionEnabled(false)
  }

  /**
   * Cancelling the timer here means that every status reset also stops the countdown.
   */
  private fun clearStatus() {
    viewModel.timer?.cancel()
    viewBinding.status.main.text = ""
    viewBinding.status.timer.text = ""
    viewBinding.status.error.text = ""
  }

  /**
   * On the protagonist's turn the status uses the foreground colour, shows the move help and opens
   * the tray. The squares stay locked until a piece is chosen. On the antagonist's turn the status
   * is red and input stays as it was.
   */
  private fun startTurnTimer() {
    clearStatus()

    val color = if (viewModel.currentPlayer === Player.PROTAGONIST) {
      viewBinding.status.main.setText(R.string.status_protagonist_ply)
      viewBinding.status.error.setText(R.string.status_move_help)
      viewBinding.protagonistAvailablePieces.setPieceSelectionEnabled(true)
      // The getColor overload that takes a theme exists only from API 23 (M).
      if (SDK_INT < Build.VERSION_CODES.M) {
        @Suppress("DEPRECATION")
        resources.getColor(R.color.foreground)
      } else {
        resources.getColor(R.color.foreground, context?.theme)
      }
    } else {
      viewBinding.status.main.setText(R.string.status_antagonist_ply)
      if (SDK_INT < Build.VERSION_CODES.M) {
        @Suppress("DEPRECATION")
        resources.getColor(R.color.red)
      } else {
        resources.getColor(R.color.red, context?.theme)
      }
    }
    viewBinding.status.main.setTextColor(color)

    viewModel.timer?.cancel()
    // With a deadline still at its initial 0 the value is negative, so no countdown starts. A
    // deadline 90 s ahead starts the timer at about 90000 ms.
    val millisRemaining = viewModel.deadline - System.currentTimeMillis()
    if (millisRemaining < 0L) { // deadline has already passed
      return
    }

    // The 250 ms interval keeps the shown seconds close to real time. In onTick, toSeconds
    // truncates, so 75400 ms becomes 75 s and is shown as "01:15".
    viewModel.timer = object : CountDownTimer(millisRemaining, 250L) {
      override fun onFinish() {
        viewBinding.status.timer.text = "00:00"
      }

      override fun onTick(millisUntilFinished: Long) {
        val secondsUntilFinished = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
        val minutes = (secondsUntilFinished / 60L).toString().padStart(2, '0')
        val seconds = (secondsUntilFinished % 60L).toString().padStart(2, '0')
        viewBinding.status.timer.text = "$minutes:$seconds"
      }
    }.apply { start() }
  }

  /**
   * Holds all match state apart from the view; the fragment's Game callbacks write these fields
   * and a new view reads them back.
   */
  class MatchViewModel(args: Bundle?) : ViewModel() {
    val game = Game()
    var antagonistJoined: Boolean = false
    var matchOver = false
    var endReason: Game.EndReason? = null
    var winner: Player? = null
    var deadline: Long = 0
    var currentPlayer: Player? = null
    var timer: CountDownTimer? = null
    var interstitialAd: InterstitialAd? = null
    var selectedPiece: Piece = Piece.EMPTY
    var reviewInfo: ReviewInfo? = null

    init {
      // Each controller is built around the shared game, and this class keeps no reference to it.
      when (args?.getString("opponent")) {
        "human" -> {
          OnlineAntagonistController(game)
        }
        "ai" -> {
          AiAntagonistController(game)
        }
        "sheep" -> {
          SheepAntagonistController(game)
        }
        else -> TODO(args?.getString("opponent") ?: "TODO")
      }
    }

    /**
     * Clearing the view model while the match is still running ends the game as ABANDONED, with
     * PROTAGONIST as the player argument.
     */
    override fun onCleared() {
      if (!matchOver) {
        game.end(Game.EndReason.ABANDONED, Player.PROTAGONIST)
      }
    }

    /**
     * Builds a MatchViewModel whatever modelClass asks for, so the cast is unchecked.
     */
    class MatchViewModelFactory(private val bundle: Bundle?) :
      ViewModelProvider.Factory {
      @Suppress("UNCHECKED_CAST")
      override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return MatchViewModel(bundle) as T
      }
    }
  }

  companion object {
    private val TAG = MatchScene::class.java.simpleName
  }
}
