/*
 * Robolectric tests for support code: once-only sequences, one-time work request building, the
 * default worker factory and result strings, combined coroutine contexts, and AuthUtils token,
 * binary and string helpers. NoopWorker gives the work tests a real worker class that succeeds
 * without doing anything.
 */
package helpers

import android.content.Context
import androidx.work.Data
import androidx.work.OverwritingInputMerger
import androidx.work.Worker
import androidx.work.WorkerParameters
import auth.util.AuthUtils
import android.util.Base64
import java.nio.ByteBuffer
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import m5.CombinedContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.sequences.SequenceIterable
import util.sequences.SequencesKt
import work.core.Configuration
import work.core.DefaultWorkerFactory
import work.core.OneTimeWorkRequest
import work.core.WorkResult

class NoopWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
  override fun doWork() = Result.success()
}

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

  @Test
  fun sequencesAreConsumedOnce() {
    // The sequence wraps one iterator, so after toList drains it, the test expects a second
    // iterator() call to throw IllegalStateException.
    val sequence = SequencesKt.asSequence(listOf(1, 2, 3).iterator())
    val list = SequencesKt.toList(sequence)
    assertEquals(listOf(1, 2, 3), list)
    assertThrows(UnsupportedOperationException::class.java) { (list as MutableList<Int>).add(4) }
    assertThrows(IllegalStateException::class.java) { sequence.iterator() }
    assertEquals(listOf("a"), SequenceIterable(SequencesKt.asSequence(listOf("a").iterator())).toList())
  }

  @Test
  fun eachBuildIsItsOwnRequest() {
    val builder = OneTimeWorkRequest.Builder(NoopWorker::class.java)
    // Two builds from one builder must give distinct ids, each equal to its own spec's id, while
    // sharing the worker class, OverwritingInputMerger and a tag of the worker class name.
    val first = builder.build()
    val second = builder.build()
    assertEquals(NoopWorker::class.java.name, first.mWorkSpec.workerClassName)
    assertEquals(OverwritingInputMerger::class.java.name, second.mWorkSpec.inputMergerClassName)
    assertNotEquals(first.stringId, second.stringId)
    assertEquals(second.stringId, second.mWorkSpec.id)
    assertEquals(first.stringId, first.mWorkSpec.id)
    assertEquals(setOf(NoopWorker::class.java.name), second.mTags)
  }

  @Test
  fun workerFactoryMakesKnownWorkersOnly() {
    val context = RuntimeEnvironment.getApplication()
    // Builds parameters around a random id, empty input and an executor that runs each task on the
    // calling thread.
    val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
      0, 0, Executor { it.run() }, null, null, null, null)
    val factory = Configuration(Configuration.Builder()).workerFactory
    assertTrue(factory is DefaultWorkerFactory)
    assertTrue(factory.createWorker(context, NoopWorker::class.java.name, params) is NoopWorker)
    assertNull(factory.createWorker(context, "no.such.Worker", params))
    // Failure's string form is expected to append the exception message in parentheses.
    assertEquals("FAILURE (boom)", WorkResult.State.Failure(RuntimeException("boom")).toString())
    assertEquals("SUCCESS", WorkResult.SUCCESS.toString())
  }

  @Test
  fun combinedContextKeepsTheInterceptorLast() {
    val job = Job()
    val context = CombinedContext(CoroutineName("a"), job)
    // Expects b to replace a, three elements to remain, and Default to sit in the outermost node.
    val combined = context + Dispatchers.Default + CoroutineName("b")
    assertEquals("b", combined[CoroutineName]?.name)
    assertSame(Dispatchers.Default, (combined as CombinedContext).element)
    assertEquals(3, combined.size())
    // Equality ignores order: [a, job] must equal [job, a].
    assertEquals(CombinedContext(job, CoroutineName("a")), context)
    // Removing the name leaves only job, expected as the bare element rather than a new node.
    assertSame(context.element, context.minusKey(CoroutineName))
  }

  @Test
  fun tokenLifetimeIsExpiryLessIssue() {
    // Builds a three-part token whose middle segment is the Base64 of the claims JSON; the
    // expected lifetime is exp minus iat, 1700003600 - 1700000000 = 3600.
    val claims = Base64.encodeToString("""{"iat":1700000000,"exp":1700003600}""".toByteArray(), 11)
    assertEquals(3600L, AuthUtils.getTokenLifetime("h.$claims.s"))
    assertThrows(RuntimeException::class.java) { AuthUtils.getTokenLifetime("no-segments") }
    assertThrows(IllegalArgumentException::class.java) { AuthUtils.getTokenLifetime("") }
  }

  @Test
  fun binaryReadersAreBigEndian() {
    // Four readers share one buffer, so each expected value relies on the earlier reads consuming
    // exactly their own bytes.
    val buffer = ByteBuffer.wrap(byteArrayOf(1, 2, -1, -1, -1, -1, 0x40, 0, 0, 0, -1, -1, 0, 0))
    assertEquals(258, AuthUtils.readUInt16(buffer))
    assertEquals(4294967295L, AuthUtils.readUInt32(buffer))
    assertEquals(1.0, AuthUtils.readFixed2Dot30(buffer), 0.0)
    assertEquals(-1.0, AuthUtils.readFixed16Dot16(buffer), 0.0)
    assertEquals(0x100000002L, AuthUtils.readUInt64(ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0, 0, 0, 2))))
    // All-ones input exceeds the signed 64-bit range, and the reader is expected to throw rather
    // than wrap.
    assertThrows(RuntimeException::class.java) { AuthUtils.readUInt64(ByteBuffer.wrap(ByteArray(8) { -1 })) }
    assertEquals(Date(0), AuthUtils.convertAppleTimestamp(2082844800L))
  }

  @Test
  fun smallHelpers() {
    // The expected locale names depend on this default, which must be listed before en-US.
    Locale.setDefault(Locale.FRANCE)
    assertEquals("fr-FR, en-US", AuthUtils.getLocaleNames())
    assertEquals("a:null", AuthUtils.joinWithColon("a", null))
    assertEquals("a:b:c", AuthUtils.joinThreeWithColon("a", "b", "c"))
    // Expects the created scope to carry a Job even though only a name was given.
    assertNotNull(AuthUtils.createScope(CoroutineName("x")).coroutineContext[Job])
    val method = String::class.java.getMethod("substring", Int::class.java)
    // A reflective substring(2) on abc gives c, and an out-of-range index must surface as a
    // RuntimeException.
    assertEquals("c", AuthUtils.invokeReflective(method, "abc", 2))
    assertThrows(RuntimeException::class.java) { AuthUtils.invokeReflective(method, "abc", 9) }
  }
}
