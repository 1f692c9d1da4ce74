/*
 * Stand-in for sun.reflect.Reflection, which Java 9 and later no longer have: only the member
 * that eric.Console calls. It is compiled on its own and patched into the module jdk.unsupported
 * (see the README).
 */
package sun.reflect;

public class Reflection {

    /**
     * The class of the frame depth steps up the calling thread's stack: 0 is Reflection itself,
     * 1 its caller, and so on. Null past the top of the stack.
     */
    public static Class<?> getCallerClass(int depth) {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
            .walk(s -> s.skip(depth).findFirst())
            .map(StackWalker.StackFrame::getDeclaringClass).orElse(null);
    }
}
