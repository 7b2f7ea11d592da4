package play.games.internal;

public class CapacityHelper {

  // Grows by about half, or to the next power of two when that is still too small.
  static int newCapacity(int count, int capacity) {
    if (capacity < 0) {
      throw new IllegalArgumentException("cannot store more than Integer.MAX_VALUE elements");
    } else if (capacity <= count) {
      return count;
    } else {
      // E.g. count 4, capacity 5 gives 4 + 2 + 1 = 7; count 4, capacity 20 gives highestOneBit(19)
      // << 1 = 32.
      int newCapacity = count + (count >> 1) + 1;
      if (newCapacity < capacity) {
        newCapacity = Integer.highestOneBit(capacity - 1) << 1;
      }
      // A negative result means int overflow, so the size is capped at Integer.MAX_VALUE.
      return newCapacity < 0 ? Integer.MAX_VALUE : newCapacity;
    }
  }

  CapacityHelper() {

  }
}
