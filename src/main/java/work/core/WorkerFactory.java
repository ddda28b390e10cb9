package work.core;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

public abstract class WorkerFactory {

  public static final String TAG = WorkLogger.tag("WorkerFactory");

  /**
   * Creates a {@link ListenableWorker} by reflection from its fully qualified class name.
   *
   * @param appContext The application {@link Context}
   * @param workerClassName The fully qualified name of the {@link ListenableWorker} class
   * @param workerParameters Parameters for the worker
   * @return An instance of {@link ListenableWorker}, or null if the class is missing or cannot be instantiated
   */
  public final ListenableWorker createWorker(
          Context appContext,
          String workerClassName,
          WorkerParameters workerParameters) {
    // Loaded with Class.forName, so the class is initialized on first use.
    Class<? extends ListenableWorker> clazz;
    try {
      clazz = Class.forName(workerClassName).asSubclass(ListenableWorker.class);
    } catch (ClassNotFoundException e) {
      // Unknown class names give null rather than an exception.
      WorkLogger.get().error(TAG, "Class not found: " + workerClassName);
      return null;
    }

    try {
      // The worker must declare a (Context, WorkerParameters) constructor. If it is missing,
      // inaccessible or throws, the error is logged and null returned.
      return clazz.getDeclaredConstructor(Context.class, WorkerParameters.class)
              .newInstance(appContext, workerParameters);
    } catch (Exception exception) {
      WorkLogger.get().error(TAG, "Could not instantiate " + workerClassName, exception);
      return null;
    }
  }
}
