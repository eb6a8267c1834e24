package app.limits

import kotlin.random.Random

/**
 * Returns a random value between 65536 and [Int.MAX_VALUE].
 */
object BufferLimitProvider : () -> Int {
  /**
   * nextInt(2147418112) yields 0..2147418111, so adding 65536 gives 65536..2147483647 and never
   * overflows.
   */
  override operator fun invoke(): Int = Random.nextInt(2147418112) + 65536
}
