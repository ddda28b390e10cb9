package work.core;

/**
 * SUCCESS and IN_PROGRESS are shared single instances. Failures are built per error.
 */
public interface WorkResult {
  State.Success SUCCESS = new State.Success();
  State.InProgress IN_PROGRESS = new State.InProgress();
  /**
   * This class represents the states assigned to the work.
   */
  @SuppressWarnings("unused")
  static abstract class State {

    /**
     * A work state to represent work that is in progress.
     */
    public static final class InProgress extends State {

      /**
       * Package-private constructor.
       */
      InProgress() {
      }

      @Override
      @SuppressWarnings("RestrictTo")
      public String toString() {
        return "IN_PROGRESS";
      }
    }

    /**
     * A work state to represent work that has succeeded.
     */
    public static final class Success extends State {

      public Success() {
      }

      @Override
      @SuppressWarnings("RestrictTo")
      public String toString() {
        return "SUCCESS";
      }
    }

    /**
     * A work state to represent work that has failed.
     */
    public static final class Failure extends State {
      public final Throwable cause;

      /**
       * Failed State
       */
      public Failure(Throwable cause) {
        // Kept so callers can read why the work failed. toString reads its message.
        this.cause = cause;
      }

      @Override
      public String toString() {
        return String.format("FAILURE (%s)", cause.getMessage());
      }
    }
  }

}
