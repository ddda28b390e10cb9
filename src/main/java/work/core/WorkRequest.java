/*
 * Base for work requests holding an id, a spec and a tag set. The Builder seeds a random UUID, a
 * WorkSpec keyed by that id and the worker class name, and a tag set holding the class name.
 */
package work.core;

import androidx.work.ListenableWorker;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import model.WorkSpec;

public abstract class WorkRequest {

  public UUID mId;
  public WorkSpec mWorkSpec;
  public Set<String> mTags;

  public WorkRequest(UUID id, WorkSpec workSpec, Set<String> tags) {
    mId = id;
    mWorkSpec = workSpec;
    mTags = tags;
  }

  public String getStringId() {
    return mId.toString();
  }

  public abstract static class Builder<B extends Builder, W extends WorkRequest> {

    public UUID mId;
    public WorkSpec mWorkSpec;
    public Set<String> mTags = new HashSet<>();


    public Builder(Class<? extends ListenableWorker> workerClass) {
      mId = UUID.randomUUID();
      mWorkSpec = new WorkSpec(mId.toString(), workerClass.getName());
      mTags.add(workerClass.getName());
    }

    // Only one-time requests are built; a fresh id and a copied spec are prepared for the next build.
    @SuppressWarnings("unchecked")
    public final W build() {
      // This cast requires the builder to be a OneTimeWorkRequest.Builder; any other subclass
      // throws ClassCastException.
      OneTimeWorkRequest.Builder builder = (OneTimeWorkRequest.Builder) this;
      OneTimeWorkRequest workRequest = new OneTimeWorkRequest(builder);

      mId = UUID.randomUUID();
      // The built request keeps the old spec object. The tag set is not replaced, so every request
      // built from one builder shares it with the builder.
      mWorkSpec = new WorkSpec(mWorkSpec);
      mWorkSpec.id = mId.toString();

      return (W) workRequest;
    }

  }
}
