// Stand-in for the web-view vendor core's tagged logger over android.util.Log: only the members the web-view bridge calls.
package ea;

import android.util.Log;

public class e_2 implements d_2 {
    private final String tag;

    public e_2(String tag) {
        this.tag = tag;
    }

    @Override
    public void a(String message) {
        Log.i(tag, message);
    }

    @Override
    public void b(String message) {
        Log.e(tag, message);
    }

    @Override
    public void c(String message, Throwable cause) {
        Log.e(tag, message, cause);
    }

    @Override
    public void f(String message) {
        Log.d(tag, message);
    }

    @Override
    public void g(String message) {
        Log.w(tag, message);
    }
}
