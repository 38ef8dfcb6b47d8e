// Stand-in for the task library's Task (short name i_2), already complete: b(listener) adds a
// completion listener, m() is success, i() the result, h() the failure.
package e2;

public class i_2 {
    private final Object result;
    private final Exception exception;

    public i_2(Object result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public i_2 b(d_2 listener) {
        listener.a(this);
        return this;
    }

    public boolean m() {
        return exception == null;
    }

    public Object i() {
        return result;
    }

    public Exception h() {
        return exception;
    }
}
