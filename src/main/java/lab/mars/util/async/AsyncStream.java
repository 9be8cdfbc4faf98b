package lab.mars.util.async;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lab.mars.util.async.action.ThenAction;
import lab.mars.util.async.action.ThenFunction;
import lab.mars.util.async.action.ThenOnEventAction;
import lab.mars.util.async.action.ThenOnEventFunction;

/**
 * A stream of values, one after another, passed through a chain of steps. Besides its values a
 * stream tells once that it is done: its own work has run, though values may still follow, as on
 * a bound port. A step taking no value runs when the stream before it is done and lets that
 * stream's values pass. Signals given before the next step is attached are held for it.
 */
public class AsyncStream {
    private static final Object DONE = new Object();

    private final List<Object> held = new ArrayList<>();
    private Consumer<Object> next;
    private boolean finished;

    public static AsyncStream instantAsync() {
        AsyncStream stream = new AsyncStream();
        stream.finish();
        return stream;
    }

    public static AsyncStream instantAsync(Object value) {
        AsyncStream stream = new AsyncStream();
        stream.emit(value);
        stream.finish();
        return stream;
    }

    /**
     * Done, holding no value, once every listed stream is done.
     */
    public static AsyncStream whenAsync(List<AsyncStream> streams) {
        AsyncStream all = new AsyncStream();
        int[] left = {streams.size()};
        if (left[0] == 0) all.finish();
        for (AsyncStream stream : streams)
            stream.on(signal -> {
                if (signal == DONE && --left[0] == 0) all.finish();
            });
        return all;
    }

    /**
     * Gives the next value of this stream.
     */
    public void emit(Object value) {
        signal(value);
    }

    /**
     * Tells that this stream is done; later calls are ignored.
     */
    public void finish() {
        if (finished) return;
        finished = true;
        signal(DONE);
    }

    public AsyncStream then(ThenOnEventFunction function) {
        AsyncStream out = new AsyncStream();
        // the stream before and each returned stream still running
        int[] running = {1};
        Runnable settled = () -> {
            if (--running[0] == 0) out.finish();
        };
        on(signal -> {
            if (signal == DONE) settled.run();
            else {
                running[0]++;
                out.pour(function.apply(signal), settled);
            }
        });
        return out;
    }

    public AsyncStream then(ThenFunction function) {
        AsyncStream out = new AsyncStream();
        on(signal -> {
            if (signal == DONE) out.pour(function.apply(), out::finish);
            else out.emit(signal);
        });
        return out;
    }

    public AsyncStream then(ThenOnEventAction action) {
        AsyncStream out = new AsyncStream();
        on(signal -> {
            if (signal == DONE) out.finish();
            else action.act(signal);
        });
        return out;
    }

    public AsyncStream then(ThenAction action) {
        AsyncStream out = new AsyncStream();
        on(signal -> {
            if (signal == DONE) {
                action.act();
                out.finish();
            } else out.emit(signal);
        });
        return out;
    }

    /**
     * Takes the values one at a time while the function answers true; done once it answers false.
     */
    public AsyncStream loop(Predicate<Object> function) {
        AsyncStream out = new AsyncStream();
        boolean[] over = {false};
        on(signal -> {
            if (signal != DONE && !over[0] && !function.test(signal)) {
                over[0] = true;
                out.finish();
            }
        });
        return out;
    }

    /**
     * Closes a chain that nobody waits for.
     */
    public void end() {
        on(signal -> {
        });
    }

    /**
     * Gives the result of a step: the values of a returned stream, or the result itself.
     */
    private void pour(Object result, Runnable settled) {
        if (result instanceof AsyncStream)
            ((AsyncStream) result).on(signal -> {
                if (signal == DONE) settled.run();
                else emit(signal);
            });
        else {
            emit(result);
            settled.run();
        }
    }

    private void signal(Object signal) {
        if (next == null) held.add(signal);
        else next.accept(signal);
    }

    private void on(Consumer<Object> next) {
        this.next = next;
        for (Object signal : new ArrayList<>(held))
            next.accept(signal);
        held.clear();
    }
}
