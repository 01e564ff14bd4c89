// Stand-in for the web-view vendor core's logger: only the members the web-view bridge calls.
package ea;

public interface d_2 {
    /** info */
    void a(String message);

    /** error */
    void b(String message);

    /** error with its cause */
    void c(String message, Throwable cause);

    /** debug */
    void f(String message);

    /** warning */
    void g(String message);
}
