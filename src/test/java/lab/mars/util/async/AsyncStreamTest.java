/*
 * Tests how AsyncStream chains steps. A step that returns a stream has its values passed on, and
 * the next step waits for that stream to finish. A step without a value yields only what it
 * returns. loop takes values emitted after it is bound until its predicate gives false. whenAsync
 * finishes once every given stream has. The values helper collects every value reaching the end of
 * a chain, so each test checks order and timing by reading that list between emits and finishes.
 */
package lab.mars.util.async;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import lab.mars.util.async.action.ThenAction;
import lab.mars.util.async.action.ThenFunction;
import lab.mars.util.async.action.ThenOnEventAction;
import lab.mars.util.async.action.ThenOnEventFunction;

class AsyncStreamTest {
    private static List<Object> values(AsyncStream stream) {
        List<Object> values = new ArrayList<>();
        // The list grows as values reach the chain's end, so it can be read between emits.
        stream.then((ThenOnEventAction) values::add).end();
        return values;
    }

    @Test
    void returnedStreamIsFlattenedAndAwaited() {
        AsyncStream inner = new AsyncStream();
        // The null value makes the step return inner, whose values then flow on in place of the
        // step's own.
        List<Object> got = values(AsyncStream.instantAsync(null)
                .then((ThenOnEventFunction) v -> v == null ? inner : "not null")
                .then((ThenFunction) () -> "after"));
        inner.emit("a");
        // "a" passes through before inner finishes, while the next step still waits.
        assertEquals(List.of("a"), got);
        inner.finish();
        assertEquals(List.of("a", "after"), got);
    }

    @Test
    void stepWithoutValueYieldsOnlyItsOwn() {
        // instantAsync with no value only starts the chain; the function's 5 is the sole value.
        assertEquals(List.of(5), values(AsyncStream.instantAsync().then((ThenFunction) () -> 5)));
        // An action consumes the 1 and emits nothing.
        assertEquals(List.of(), values(AsyncStream.instantAsync(1).then((ThenOnEventAction) v -> {
        })));
    }

    @Test
    void loopTakesOnlyValuesAfterBindUntilFalse() {
        AsyncStream port = new AsyncStream();
        // The port is finished before binding, yet the loop below still takes its later emits.
        port.finish();
        int[] acted = {0};
        List<Object> taken = new ArrayList<>();
        List<Object> got = values(port.then((ThenAction) () -> acted[0]++)
                .loop(v -> taken.add(v) && taken.size() < 2)
                .then((ThenFunction) () -> "done"));
        // The action ran once, at binding, not once per value.
        assertEquals(1, acted[0]);
        assertEquals(List.of(), got);
        port.emit("m1");
        port.emit("m2");
        port.emit("m3");
        assertEquals(List.of("m1", "m2"), taken);
        assertEquals(List.of("done"), got);
    }

    @Test
    void whenAsyncIsDoneOnceEveryStreamIs() {
        AsyncStream a = new AsyncStream();
        AsyncStream b = new AsyncStream();
        // Values from the joined streams are not passed on; only the step's "all" reaches the
        // list.
        List<Object> got = values(AsyncStream.whenAsync(List.of(a, b)).then((ThenFunction) () -> "all"));
        a.emit(1);
        a.finish();
        assertEquals(List.of(), got);
        b.finish();
        assertEquals(List.of("all"), got);
    }
}
