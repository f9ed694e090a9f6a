// Stand-in for the host platform's thread pools: runs the task at once on the calling thread.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
