// Stand-in for the web-view vendor core's one-argument callback: only the member the web-view bridge calls.
package da;

public interface c_2<T> {
    void accept(T value);
}
