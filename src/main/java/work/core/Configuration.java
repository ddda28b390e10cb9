/*
 * Holds work-scheduling settings with fixed values, and the builder argument is unused. It keeps
 * two thread pools, a default worker factory, a job scheduler id range of 4 to Integer.MAX_VALUE,
 * and a cap of 20 content URI triggers.
 */
package work.core;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class Configuration {
   /**
    * Each executor field calls createDefaultExecutor on its own, so the two are separate pools.
    */
   public final Executor taskExecutor = this.createDefaultExecutor();
   public final Executor backgroundExecutor = this.createDefaultExecutor();
   public final WorkerFactory workerFactory;
   public final int minJobSchedulerId;
   public final int maxJobSchedulerId;
   public final int maxContentUriTriggers;

   public Configuration(Configuration.Builder builder) {
      this.workerFactory = new DefaultWorkerFactory();

      this.minJobSchedulerId = 4;
      this.maxJobSchedulerId = Integer.MAX_VALUE;
      this.maxContentUriTriggers = 20;
   }

   public final Executor createDefaultExecutor() {
      // With 8 processors, min(7, 4) gives 4 threads; with 2, min(1, 4) is 1, which is raised to
      // the floor of 2.
      int cpuCount = Math.min(Runtime.getRuntime().availableProcessors() - 1, 4);
      return Executors.newFixedThreadPool(Math.max(2, cpuCount));
   }

   public interface Provider {
      Configuration getConfiguration();
   }

   public static final class Builder {
   }
}
