// Stand-in for the task library's completion listener (short name d_2): a(task) is called
// when the task is done.
package e2;

public interface d_2 {
    void a(i_2 task);
}
