package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

public class LongUnboxerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void unboxesLongsForAStream() {
        assertEquals(42L, Arrays.asList(40L, 2L).stream().mapToLong(new LongUnboxer()).sum());
        assertThrows(ClassCastException.class, () -> new LongUnboxer().applyAsLong(7));
    }
}
