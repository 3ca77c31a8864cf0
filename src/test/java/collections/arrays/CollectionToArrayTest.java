/*
 * Checks the helpers that copy a list into an array, both with and without an array supplied by
 * the caller.
 */
package collections.arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** A collection to an array. */
public class CollectionToArrayTest {
  private final List<String> list = new ArrayList<>(Arrays.asList("a", "b", "c"));

  @Test
  public void toArrayKeepsTheOrder() {
    assertArrayEquals(new Object[] {"a", "b", "c"}, CollectionToArrayKt.toArray(list));
    assertArrayEquals(new Object[0], CollectionToArrayKt.toArray(new ArrayList<>()));
  }

  @Test
  public void toArrayReusesAnArrayThatFits() {
    String[] room = {"x", "x", "x", "x", "x"};
    assertSame(room, CollectionToArrayKt.toArray(list, room));
    // This is the Collection.toArray(T[]) rule. Five slots and three elements give a, b and c,
    // then null in slot 3 to mark the end, and slot 4 keeps its old x.
    assertArrayEquals(new String[] {"a", "b", "c", null, "x"}, room);
    String[] small = new String[1];
    String[] made = CollectionToArrayKt.toArray(list, small);
    // An array too small to hold the list is not used: a new array of exactly the list's size is
    // returned instead.
    assertNotSame(small, made);
    assertArrayEquals(new String[] {"a", "b", "c"}, made);
    String[] empty = {"x"};
    CollectionToArrayKt.toArray(new ArrayList<String>(), empty);
    // With an empty list, the end marker falls in slot 0, so even a one-slot array gets written.
    assertNull(empty[0]);
  }
}
