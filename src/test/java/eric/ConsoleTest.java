package eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** Runs each job through a real console window; needs a display (Xvfb). */
public class ConsoleTest {

    Console.innerConsole C;

    /** Opens a console as Console.main does; its window is the newest frame. */
    Console.innerConsole open() {
        new Console();
        return C = newest();
    }

    static Console.innerConsole newest() {
        Frame[] F = Frame.getFrames();
        return (Console.innerConsole) F[F.length - 1];
    }

    /** Lets the test JVM end: a console's shutdown hook waits unless allowExit is set. */
    @After
    public void close() {
        if (C != null) {
            C.allowExit = true;
            C.dispose();
        }
    }

    static void waitFor(BooleanSupplier B) {
        long end = System.currentTimeMillis() + 10000;
        while (!B.getAsBoolean() && System.currentTimeMillis() < end) LockSupport.parkNanos(20000000);
        assertTrue(B.getAsBoolean());
    }

    @Test
    public void startOpensTheWindowTitledAfterTheOutermostCallerAndShowsOutput() {
        open();
        StackTraceElement[] S = new Throwable().getStackTrace();
        assertTrue(C.isShowing());
        assertEquals(S[S.length - 1].getClassName(), C.getTitle());
        System.out.println("Hello World");
        waitFor(() -> C.textArea.getText().equals("Hello World\n"));
    }
}
