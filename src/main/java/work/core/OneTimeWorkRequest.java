package work.core;

import androidx.work.ListenableWorker;
import androidx.work.OverwritingInputMerger;

/**
 * A request built once from its builder's id, spec and tags.
 */
public final class OneTimeWorkRequest extends WorkRequest {

  /**
   * Builder for {@link OneTimeWorkRequest}s.
   */
  public static final class Builder extends WorkRequest.Builder<Builder, OneTimeWorkRequest> {

    /**
     * Creates a {@link Builder} for the specified {@link ListenableWorker} class.
     *
     * @param workerClass The {@link ListenableWorker} class to be used in the built {@link
     *                    WorkRequest}
     */
    public Builder(Class<? extends ListenableWorker> workerClass) {
      super(workerClass);
      // Inputs from several prerequisites are combined with the overwriting merger.
      mWorkSpec.inputMergerClassName = OverwritingInputMerger.class.getName();
    }
  }

  public OneTimeWorkRequest(Builder builder) {
    // Takes the builder's current id, spec and tag set by reference.
    super(builder.mId, builder.mWorkSpec, builder.mTags);
  }
}
